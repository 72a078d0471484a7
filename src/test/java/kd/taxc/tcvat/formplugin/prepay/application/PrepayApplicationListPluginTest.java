package kd.taxc.tcvat.formplugin.prepay.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** J74: the prepay application list, whose return link stops at the tax org's licence check. */
public class PrepayApplicationListPluginTest {
    private static final String REFUSAL = "error: 请确保组织的“许可状态”正确且组织的“统一社会信用代码”与授权一致。";
    private HostRunner runner;

    @Before
    public void openList() throws Exception {
        runner = new HostRunner("src/test/resources/j76/prepay.json");
        runner.act("open", "tcvat_prepay_application_list");
    }

    private PrepayApplicationListPlugin plugin() {
        return (PrepayApplicationListPlugin) runner.getView().getPlugins().get(0);
    }

    private HyperLinkClickArgs link(String field, String applicationId) throws Exception {
        runner.act("select", "billlistap", applicationId);
        BillList list = runner.getView().getControl("billlistap");
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, field, 0, null));
        plugin().billListHyperLinkClick(args);
        return args;
    }

    @Test
    public void prepayReturnOpensOnce() throws Exception {
        runner.act("select", "billlistap", "81");
        String opened = runner.act("do", "prepaydeclare");
        // the return wizard (J76, PrepayDeclarationPluginTest) opens for the application
        assertTrue(opened, opened.contains("form: tcvat_prepay_declare_home"));

        runner.act("select", "billlistap", "82");
        String repeated = runner.act("do", "prepaydeclare");
        assertTrue(repeated, repeated.contains("confirm: 此预缴申请单已生成了预缴申报表“YJ-2”，请勿重复生成。"));
        assertFalse(repeated, repeated.contains("form:"));
    }

    @Test
    public void returnLinkIsCancelledByTheLicenceCheckInspectionLinkOpensTheReport() throws Exception {
        HyperLinkClickArgs declare = link("declarenumber", "82");
        assertTrue(declare.isCancel());
        assertEquals("[" + REFUSAL + "]", runner.getView().getShown().toString());
        runner.getView().getShown().clear();

        assertTrue(link("declarenumber", "81").isCancel());
        assertEquals("[error: 申报表未生成或已被删除, 请重新生成。]", runner.getView().getShown().toString());
        runner.getView().getShown().clear();

        link("crossnumber", "81");
        assertEquals(95L, HostRunner.openView("tcvat_cross_tax_report").getModel().getDataEntity().getPkValue());
        link("crossnumber", "82");
        assertTrue(runner.getView().getShown().contains("error: 跨区域涉税事项报告未生成或已被删除, 请重新生成。"));
    }

    @Test
    public void periodColumnShowsStartToEnd() {
        AbstractColumnDesc column = new AbstractColumnDesc("startdate");
        PackageDataEvent cell = new PackageDataEvent(column, BusinessDataServiceHelper.loadSingle(81L, "tcvat_prepay_application"), null);
        plugin().packageData(cell);
        assertEquals("2024-03-01~2024-03-31", cell.getFormatValue());
    }
}
