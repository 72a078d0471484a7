package kd.taxc.tcvat.formplugin.account.wfrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;

/** The account-vs-invoice comparison result bill (output side). */
public class AccInvCompareResultPluginTest {

    /**
     * Opened from the write-off flow; saving after a header change is refused until the result is generated; the
     * generated grids and totals follow the write-off records (the save operation's checks: AccInvCompareResultOpTest).
     */
    @Test
    public void generateAndSave() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/account/acccomp.json");
        r.act("open", "tcvat_acc_inv_comp", "fromwf='1'", "orgid='100'", "wfscene='800'");
        r.act("set", "startdate", "2024-01-01");
        r.act("set", "enddate", "2024-01-31");
        r.act("set", "wfstartdate", "2024-01-01");
        r.act("set", "wfenddate", "2024-01-31");
        String shown = r.act("do", "save");
        assertTrue(shown, shown.contains("tip: 单据头字段有更改，请点击生成结果按钮后再保存。"));
        assertTrue(shown, shown.contains("operation save cancelled"));

        shown = r.act("do", "generate");
        assertTrue(shown, shown.contains("success: 操作成功。"));
        // the job's progress form closes after the click: the button is enabled again
        assertTrue(shown, shown.contains("enabled: bar_generate=true"));
        DynamicObject bill = r.getView().getModel().getDataEntity();
        // invoiced and booked this period: the written-off pair
        assertEquals(1, bill.getDynamicObjectCollection("entryentity").size());
        assertEquals(0, bill.getBigDecimal("bqkpbqqramtsum").compareTo(new BigDecimal("1000")));
        // booked, not invoiced: the voucher left unmatched
        assertEquals("JZ-002", bill.getDynamicObjectCollection("entryentity3").get(0).getString("kjpzh3"));
        assertEquals(0, bill.getBigDecimal("bqwkpbqqramtsum").compareTo(new BigDecimal("500")));
        // invoiced, not booked: the invoice line left unmatched
        assertEquals("00020002", bill.getDynamicObjectCollection("entryentity4").get(0).getString("invoiceno4"));
        assertEquals(0, bill.getBigDecimal("bqkpbqwqramtsum").compareTo(new BigDecimal("200")));

        shown = r.act("do", "save");
        assertTrue(shown, shown.contains("saved tcvat_acc_inv_comp"));
    }
}
