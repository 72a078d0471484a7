package kd.taxc.tcvat.formplugin.account.fdckf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** Batch-generate the land-price deduction of real-estate projects from their list. */
public class LandPriceDeductOutputListPluginTest {

    @Test
    public void batchGenerate() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/account/landprice.json");
        r.act("open", "tcvat_fdc_djdjxx_tz_list");
        DevFormView list = r.getView();
        r.act("filter", "org.id", "100");
        // the period column shows the record's period
        String shown = r.act("list", "billno", "skssqq");
        assertTrue(shown, shown.contains("row 160: {billno=\"TD202312\", skssqq=\"2023-12-01~2023-12-31\"}"));
        shown = r.act("do", "batchadd");
        // the period dialog opens with the list's orgs
        assertTrue(shown, shown.contains("form: tcvat_fdc_jsdjmxtc (Modal) {orgids=[100]}"));

        // the period is picked in the dialog; closing it returns the orgs and period to the list, which runs the batch
        r.act("view", "tcvat_fdc_jsdjmxtc");
        r.act("set", "taxperiod", "2024-01-01");
        shown = r.act("closed", "tcvat_fdc_jsdjmxtc");
        assertTrue(shown, shown.contains("[tcvat_fdc_djdjxx_tz_list] message: 批量生成完成：成功1条，失败0条。"));
        // January's record: 200 of 10,000 m2 sold takes 2% of the 5,000,000 land price
        DynamicObject january = MemoryStore.rows("tcvat_fdc_djdjxx_tz").get(1);
        assertEquals(0, january.getBigDecimal("dqyxkctdjk").compareTo(new BigDecimal("100000")));
        assertEquals(0, january.getBigDecimal("ljyxkctdjk").compareTo(new BigDecimal("600000")));
        assertTrue(shown, shown.matches("(?s).*saved bos_operationlog \\{appid=tcvat, bizobj=tcvat_fdc_djdjxx_tz, opname=批量生成, .*"));
    }
}
