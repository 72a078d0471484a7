/*
 * Drives the RTA draft edit form through a runner on declare.json. Setting the period start loads
 * the embedded bdtaxr_declare_multi form for the whole month. The view buttons open lists filtered
 * to one linked bill. Save, submit, audit and unaudit store the draft and its cells, and setting
 * the same month again reloads it. The helper linked reads whatever list the last action showed.
 */
package kd.taxc.tcvat.formplugin.draft.rta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The VAT RTA draft (accrual vs return vs payment), its links and its save, on src/test/resources/declare/declare.json. */
public class VatRtaEditMultiPluginTest {

    /**
     * The last shown form must be a ListShowParameter, or the cast throws. linked prints its bill
     * form id and the value of its first QFilter, for example "tcvat_sjjt_draft_query [823]".
     */
    private static String linked(DevFormView view) {
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(view.getShownForms().size() - 1);
        return list.getBillFormId() + " " + list.getListFilterParameter().getQFilters().get(0).getValue();
    }

    @Test
    public void rtaDraftOpensForThePeriodAndLinksItsAccrualReturnAndPayment() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/declare/declare.json");
        r.act("open", "tcvat_rta_edit");
        // A date inside March is widened to the month: 2024-03-05 becomes skssqq 2024-03-01 and
        // skssqz 2024-03-31 in the embedded form's parameters.
        String period = r.act("set", "skssqq", "2024-03-05");
        assertTrue(period, period.contains("form: bdtaxr_declare_multi (InContainer)"));
        assertTrue(period, period.contains("\"skssqq\":\"2024-03-01\",\"skssqz\":\"2024-03-31\",\"taxationsys\":1,\"templateNumber\":\"VAT_RTA\""));
        DevFormView view = r.getView();

        // linked takes the most recently shown form, so each check must come straight after its
        // own button.
        r.act("do", "viewjtdraft");
        assertEquals("tcvat_sjjt_draft_query [823]", linked(view));
        r.act("do", "viewsbb");
        assertEquals("tcvat_zzs_declare_list [821]", linked(view));
        r.act("do", "viewsjjnd");
        assertEquals("bdtaxr_pay_record [822]", linked(view));

        // only general taxpayers are offered as the org
        String orgs = r.act("f7", "org", "from=bos_org");
        // The org F7 offers orgs 1, 2 and 5 only.
        assertTrue(orgs, orgs.contains("f7 org offers: [1, 2, 5]"));
    }

    @Test
    public void nothingToLinkSaysSo() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/declare/declare.json");
        r.act("open", "tcvat_rta_edit");
        r.act("set", "skssqq", "2024-02-01");
        // February has no linked declaration, so viewsbb prints the no-data error. The next line
        // checks that no list form was shown either.
        String none = r.act("do", "viewsbb");
        assertTrue(none, none.contains("error: 查无数据。"));
        assertTrue(r.getView().getShownForms().stream().noneMatch(f -> "bos_list".equals(f.getFormId())));
    }

    @Test
    public void saveStoresTheDraftShownWithItsCellsAndAReopenFindsIt() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/declare/declare.json");
        r.act("open", "tcvat_rta_edit");
        // 2024-02-05 gives the period end 2024-02-29, the leap-year month end checked after the
        // save.
        r.act("set", "skssqq", "2024-02-05");
        Object billno = r.getView().getModel().getValue("billno");
        // The cell is set in the embedded report view. The view then switches back so that save
        // runs on the edit form, which stores the cells too.
        r.act("view", "bdtaxr_declare_multi");
        r.act("cell", "tcvat_zlb_zzsybnsr#1#ybxm", "80");
        r.act("view", "tcvat_rta_edit");
        String saved = r.act("do", "save");

        DynamicObject main = QueryServiceHelper.queryOne("tcvat_rta_query", "id,org,templatetype,skssqz,billstatus,taxsystem",
                new QFilter[]{new QFilter("billno", "=", billno)});
        assertTrue(saved, main != null);
        // Straight after save the status is A. It becomes C after audit.
        assertEquals("1 VAT_RTA 2024-02-29 A", main.getString("org") + " " + main.getString("templatetype") + " "
                + new SimpleDateFormat("yyyy-MM-dd").format(main.getDate("skssqz")) + " " + main.getString("billstatus"));
        // in the request's tax system (mainland), which its provision bills take
        assertEquals(1L, main.getLong("taxsystem"));
        // After save the model holds the stored id, so the following submit, audit and unaudit act
        // on that same row.
        assertEquals(main.getString("id"), String.valueOf(r.getView().getModel().getValue("id")));
        DynamicObject cell = QueryServiceHelper.queryOne("tpo_declare_detail_tsd", "cellnumber,value", new QFilter[]{new QFilter("entryid", "=", main.get("id"))});
        assertEquals("tcvat_zlb_zzsybnsr#1#ybxm=80", cell.getString("cellnumber") + "=" + cell.getString("value"));
        // submitted and audited, the draft offers its provision bill
        r.act("do", "submit");
        String audited = r.act("do", "audit");
        // Audit makes the newjtd button visible.
        assertTrue(audited, audited.contains("visible: newjtd=true"));
        assertEquals("C", QueryServiceHelper.queryOne("tcvat_rta_query", "billstatus", new QFilter[]{new QFilter("billno", "=", billno)}).getString("billstatus"));

        r.act("open", "tcvat_rta_edit");
        r.act("set", "skssqq", "2024-02-05");
        // Reopening and setting a date in the same month finds the stored draft. It does not
        // create a new one, so billno and id match the first save.
        assertEquals(billno, r.getView().getModel().getValue("billno"));
        assertEquals(main.getString("id"), String.valueOf(r.getView().getModel().getValue("id")));
        // reopened audited (to read) and unaudited, the report opens to edit again: a cell edited is saved
        r.act("do", "unaudit");
        r.act("view", "bdtaxr_declare_multi");
        r.act("cell", "tcvat_zlb_zzsybnsr#1#ybxm", "90");
        r.act("view", "tcvat_rta_edit");
        r.act("do", "save");
        assertEquals("90", QueryServiceHelper.queryOne("tpo_declare_detail_tsd", "value", new QFilter[]{new QFilter("entryid", "=", main.get("id"))}).getString("value"));
        // a period with no draft: the form no longer holds February's, so its provision bill ops do not reach it
        r.act("set", "skssqq", "2024-01-05");
        // January has no stored draft, so the model's id becomes null.
        assertEquals(null, r.getView().getModel().getValue("id"));
    }
}
