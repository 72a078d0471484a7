package kd.taxc.tcvat.opplugin.declare;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.devhost.HostRunner;

/** Deleting a VAT return is refused while a jzjt refund calculation draft uses it. */
public class DeclareDeleteOpTest {

    @Test
    public void returnUsedByARefundDraftIsKeptOthersAreDeleted() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/declaredel/returns.json");
        // deleted on the return list: the return entity registers the plugin for delete
        runner.act("open", "tcvat_zzs_declare_list");
        runner.act("select", "billlistap", "11");
        String used = runner.act("do", "delete");
        assertTrue(used, used.contains("validation error: 删除失败。当前申报表已单据编码“TSJS-001 ”即征即退退税计算底稿引用"));
        assertFalse(used, used.contains("deleted"));

        runner.act("select", "billlistap", "12");
        String free = runner.act("do", "delete");
        assertFalse(free, free.contains("validation error"));
        assertTrue(free, free.contains("deleted tcvat_nsrxx 12"));
    }
}
