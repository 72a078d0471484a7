package kd.taxc.tcvat.business.service.declare.rulefetch;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The working and final copies of a draft's rule-fetch details and edits, as the declaration report calls the
 * service (here from the start) on edit, recalculation, re-fetch and save; on src/test/resources/draftengine/rulefetch.json (draft 800,
 * bill DG1; draft 801 / DG2 of another org).
 */
public class TcvatDraftRuleFetchServiceImplTest {
    private HostRunner runner;

    @Before
    public void load() throws Exception {
        runner = new HostRunner("src/test/resources/draftengine/rulefetch.json");
    }

    /** The service's method called from the start on the draft (its main id and bill number; no main id if null). */
    private void call(String method, String draftMainId, String billNo) throws Exception {
        runner.act("call", TcvatDraftRuleFetchServiceImpl.class.getName() + "." + method, "{'requestModel': {'billNo': '" + billNo
                + "', 'businessMap': {'draftpurpose': 'nssb', 'taxpayertype': 'zzsybnsr'"
                + (draftMainId == null ? "" : ", 'draftmainid': '" + draftMainId + "'") + "}}}");
    }

    /** Count of rows by "datastatus/amount" of the entity's rows passing the filter. */
    private static Map<String, Integer> rows(String entity, String amountField, QFilter filter) {
        Map<String, Integer> rows = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "datastatus," + amountField, new QFilter[]{filter})) {
            rows.merge(row.getString("datastatus") + "/" + row.getBigDecimal(amountField).stripTrailingZeros().toPlainString(), 1, Integer::sum);
        }
        return rows;
    }

    private static Map<String, Integer> invoices(long sbbid) {
        return rows("tcvat_income_invoice", "invoiceamount", new QFilter("sbbid", "=", sbbid));
    }

    private static Map<String, Integer> edits(String billNo) {
        return rows("tcvat_draft_edit", "editamount", new QFilter("draftnumber", "=", billNo));
    }

    /** The user changes the working copy of an income invoice detail from one amount to another. */
    private static void changeWorkingInvoice(String from, String to) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("tcvat_income_invoice", new QFilter[]{new QFilter("datastatus", "=", "0"),
                new QFilter("invoiceamount", "=", new BigDecimal(from))});
        row.set("invoiceamount", new BigDecimal(to));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @Test
    public void editMakesWorkingCopiesAndSaveMakesThemFinal() throws Exception {
        call("editRuleFetchAdjustData", "800", "DG1");
        assertEquals("{0/1500=1, 0/2000=1, 1/1500=1, 1/2000=1}", invoices(800).toString());
        assertEquals("{0/116=1, 1/116=1}", rows("tcvat_deduct_detail_bill", "amount", new QFilter("sbbid", "=", 800L)).toString());
        assertEquals("{0/10=1, 1/10=1}", edits("DG1").toString());
        // a second edit without saving does not copy twice
        call("editRuleFetchAdjustData", "800", "DG1");
        assertEquals("{0/1500=1, 0/2000=1, 1/1500=1, 1/2000=1}", invoices(800).toString());

        changeWorkingInvoice("1500", "1600");
        call("saveRuleFetchAdjustData", "800", "DG1");
        assertEquals("{1/1600=1, 1/2000=1}", invoices(800).toString());
        assertEquals("{1/116=1}", rows("tcvat_deduct_detail_bill", "amount", new QFilter("sbbid", "=", 800L)).toString());
        assertEquals("{1/10=1}", edits("DG1").toString());
        // the other draft is left alone
        assertEquals("{1/700=1}", invoices(801).toString());
        assertEquals("{1/5=1}", edits("DG2").toString());
    }

    @Test
    public void recalcDropsTheWorkingCopiesAndReGetKeepsTheEdits() throws Exception {
        call("editRuleFetchAdjustData", "800", "DG1");
        changeWorkingInvoice("1500", "1600");
        call("reGetDataRuleFetchAdjustData", "800", "DG1");
        assertEquals("{1/1500=1, 1/2000=1}", invoices(800).toString());
        assertEquals("{0/10=1, 1/10=1}", edits("DG1").toString());

        call("editRuleFetchAdjustData", "800", "DG1");
        call("recalcRuleFetchAdjustData", "800", "DG1");
        assertEquals("{1/1500=1, 1/2000=1}", invoices(800).toString());
        assertEquals("{1/10=1}", edits("DG1").toString());
    }

    @Test
    public void aRequestWithoutDraftIdCopiesOnlyTheBillsEdits() throws Exception {
        call("editRuleFetchAdjustData", null, "DG1");
        assertEquals("{1/1500=1, 1/2000=1}", invoices(800).toString());
        assertEquals("{0/10=1, 1/10=1}", edits("DG1").toString());
    }
}
