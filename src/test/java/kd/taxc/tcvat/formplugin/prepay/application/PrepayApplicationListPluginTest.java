/*
 * Checks the prepay application list on prepay.json: the return wizard opens for an application
 * without a return and gives a confirm message, not a form, for one that already has one. The link
 * to a return is refused by the tax org's licence check or when no return exists, the inspection
 * link opens report 95 or says none exists, and the period column joins the start and end dates.
 */
package kd.taxc.tcvat.formplugin.prepay.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.HostRunner;

/** The prepay application list, whose return link stops at the tax org's licence check. */
public class PrepayApplicationListPluginTest {
    /**
     * This is the licence-check refusal that ends the return link for application 82.
     */
    private static final String REFUSAL = "error: 请确保组织的“许可状态”正确且组织的“统一社会信用代码”与授权一致。";
    private HostRunner runner;

    @Before
    public void openList() throws Exception {
        runner = new HostRunner("src/test/resources/prepay/prepay.json");
        runner.act("open", "tcvat_prepay_application_list");
    }

    private String link(String field, String applicationId) throws Exception {
        // Returns everything the link action printed, so callers can check its last lines.
        return runner.act("link", "billlistap", field, applicationId);
    }

    @Test
    public void prepayReturnOpensOnce() throws Exception {
        runner.act("select", "billlistap", "81");
        String opened = runner.act("do", "prepaydeclare");
        // the return wizard (PrepayDeclarationPluginTest) opens for the application
        assertTrue(opened, opened.contains("form: tcvat_prepay_declare_home"));

        runner.act("select", "billlistap", "82");
        String repeated = runner.act("do", "prepaydeclare");
        // Application 82 already produced return YJ-2, so only a confirm message appears.
        assertTrue(repeated, repeated.contains("confirm: 此预缴申请单已生成了预缴申报表“YJ-2”，请勿重复生成。"));
        assertFalse(repeated, repeated.contains("form:"));
    }

    @Test
    public void returnLinkIsCancelledByTheLicenceCheckInspectionLinkOpensTheReport() throws Exception {
        String declare = link("declarenumber", "82");
        // Application 82 has a return, but the licence check cancels the link before it opens.
        assertTrue(declare, declare.endsWith("link declarenumber cancelled\n" + REFUSAL + "\n"));

        String missing = link("declarenumber", "81");
        // Application 81 has no return to open.
        assertTrue(missing, missing.endsWith("link declarenumber cancelled\nerror: 申报表未生成或已被删除, 请重新生成。\n"));

        link("crossnumber", "81");
        // Application 81's inspection link opens report 95 in its own view.
        assertEquals(95L, HostRunner.openView("tcvat_cross_tax_report").getModel().getDataEntity().getPkValue());
        assertTrue(link("crossnumber", "82").contains("error: 跨区域涉税事项报告未生成或已被删除, 请重新生成。"));
    }

    @Test
    public void periodColumnShowsStartToEnd() throws Exception {
        String rows = runner.act("list", "billno", "startdate");
        // The period column joins the start and end dates with "~".
        assertTrue(rows, rows.contains("row 81: {billno=\"APP-1\", startdate=\"2024-03-01~2024-03-31\"}"));
    }
}
