package kd.taxc.tcvat.formplugin.zlb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.devhost.HostRunner;

/**
 * The general taxpayer's summary table is step 3 of the draft wizard, which reads its org and period from the
 * wizard; the way there passes the licence check, which refuses here, so the table is not shown.
 */
public class TcvatZlbYbnsrPluginTest {

    @Test
    public void summaryTableStaysBehindTheLicenceCheck() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/draft/draft.json");
        r.act("open", "tcvat_draft_page", "orgid=1", "draftpurpose=nssb");
        // February's draft has its steps done: its step 3 button is offered
        assertTrue(r.act("set", "skssqq", "2024-02-01").contains("step3=true"));
        String step3 = r.act("click", "step3");
        assertTrue(step3, step3.contains("error: 请确保组织的“许可状态”正确且组织的“统一社会信用代码”与授权一致。"));
        assertFalse(step3, step3.contains("tcvat_zlb_ybnsr"));
    }
}
