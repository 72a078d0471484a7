package kd.taxc.tcvat.business.declarereport.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.taxc.bdtaxr.common.declare.model.param.DeclareDynamicRowCalculateServiceParam;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.DeclareDynamicRowCalculateServiceResult;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * J26: the cells recalculated after a dynamic-row cell of a declaration draft (nssb, on
 * src/test/resources/j26/draft.json) or an accrual draft (sjjt) is edited, as the report service asks.
 */
public class DynamicRowCalculateTest {
    private static final String INCOME = "tcvat_account_summary";

    /** An income row as the draft shows it: cell key → text. */
    private static Map<String, String> incomeRow(int no, String rate, String special, String specialTax, String fixed) {
        Map<String, String> row = new HashMap<>();
        String prefix = INCOME + "_1#" + no + "#" + INCOME + "_";
        row.put(prefix + "ewblxh", String.valueOf(no));
        row.put(prefix + "taxperiod", "2024-03");
        row.put(prefix + "jzjt", "0");
        row.put(prefix + "taxrate", rate);
        row.put(prefix + "buttonstatus", fixed);
        row.put(prefix + "specialinvoiceamount", special);
        row.put(prefix + "specialtaxamount", specialTax);
        return row;
    }

    private static DeclareDynamicRowCalculateServiceParam edit(String cell, String value) {
        List<Map<String, String>> rows = new ArrayList<>();
        rows.add(incomeRow(1, "13(%)", "1000", "130", ""));
        rows.add(incomeRow(2, "6(%)", "500", "31", "specialtaxamount"));
        DynamicRowModel dyn = new DynamicRowModel();
        dyn.setDynRowNo(INCOME + "_1#1");
        dyn.setRowList(rows);
        DeclareResponseModel response = new DeclareResponseModel();
        List<DynamicRowModel> dynRows = new ArrayList<>();
        dynRows.add(dyn);
        response.setDynRowList(dynRows);
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(61L);
        request.setSkssqq("2024-03-01");
        request.setSkssqz("2024-03-31");
        request.setBillNo("DG1");
        request.setExtendParams(new HashMap<>());
        DeclareDynamicRowCalculateServiceParam param = new DeclareDynamicRowCalculateServiceParam();
        param.setRequestModel(request);
        param.setResponseModel(response);
        if (cell != null) {
            param.getChangeCellMap().put(cell, value);
            param.getNewData().put(cell, value);
        }
        return param;
    }

    @Test
    public void editingAnIncomeAmountRecomputesTheTaxOfEveryRowNotFixedByHand() throws Exception {
        new HostRunner("src/test/resources/j26/draft.json");
        TcvatNssbDraftDeclareDynamicRowCalculateServiceImpl service = new TcvatNssbDraftDeclareDynamicRowCalculateServiceImpl();
        Map<String, String> changed = new TreeMap<>(service.dynamicRowCalculate(
                edit(INCOME + "_1#1#" + INCOME + "_specialinvoiceamount", "2000")).getChangeCells());
        String row1 = INCOME + "_1#1#" + INCOME + "_";
        String row2 = INCOME + "_1#2#" + INCOME + "_";
        assertEquals("260.00", changed.get(row1 + "specialtaxamount"));
        assertEquals("2000", changed.get(row1 + "taxamount"));
        assertEquals("2260.00", changed.get(row1 + "pricetaxamount"));
        // row 2's tax was set by hand: not changed, the totals follow it
        assertFalse(changed.containsKey(row2 + "specialtaxamount"));
        assertEquals("531", changed.get(row2 + "pricetaxamount"));
        // the additional-deduction sheet is recalculated with it
        assertTrue(changed.toString(), changed.containsKey("tcvat_income_add_temp_1#0#tcvat_income_add_temp_currentamount"));

        // an edit of a sheet nothing depends on changes nothing; no edit gives no answer
        assertTrue(service.dynamicRowCalculate(edit("tcvat_perpre_summary_1#1#tcvat_perpre_summary_amount", "5"))
                .getChangeCells().isEmpty());
        assertNull(service.dynamicRowCalculate(edit(null, null)));
    }

    @Test
    public void accrualDraftEditsGiveTheTaxAndTheCarriedOverAmountOfTheSameRow() {
        Map<String, String> changes = new HashMap<>();
        changes.put("tcvat_account_sum_sjjt_1#1#tcvat_account_sum_sjjt_specialinvoiceamount", "1000");
        changes.put("tcvat_account_sum_sjjt_1#2#tcvat_account_sum_sjjt_otherinvoiceamount", "0.5");
        changes.put("tcvat_roll_out_sum_sjjt_1#1#tcvat_roll_out_sum_sjjt_accountingamount", "80");
        changes.put("tcvat_roll_out_sum_sjjt_1#2#tcvat_roll_out_sum_sjjt_accountingamount", "90");
        changes.put("tcvat_roll_out_sum_sjjt_1#3#tcvat_roll_out_sum_sjjt_accountingamount", "70");
        Map<String, String> old = new HashMap<>();
        old.put("tcvat_account_sum_sjjt_1#1#tcvat_account_sum_sjjt_taxrate", "13%");
        old.put("tcvat_account_sum_sjjt_1#2#tcvat_account_sum_sjjt_taxrate", "25");
        old.put("tcvat_roll_out_sum_sjjt_1#1#tcvat_roll_out_sum_sjjt_jzjt", "1");
        old.put("tcvat_roll_out_sum_sjjt_1#2#tcvat_roll_out_sum_sjjt_jzjt", "2");
        old.put("tcvat_roll_out_sum_sjjt_1#2#tcvat_roll_out_sum_sjjt_splitrate", "30%");
        old.put("tcvat_roll_out_sum_sjjt_1#3#tcvat_roll_out_sum_sjjt_jzjt", "2");
        old.put("tcvat_roll_out_sum_sjjt_1#3#tcvat_roll_out_sum_sjjt_splitrate", "0.3");
        DeclareDynamicRowCalculateServiceResult result = new TcvatSjjsDraftDeclareDynamicRowCalculateServiceImpl()
                .dynamicRowCalculate(changes, new DeclareRequestModel(), new DeclareResponseModel(), old, new HashMap<>());
        Map<String, String> expected = new TreeMap<>();
        expected.put("tcvat_account_sum_sjjt_1#1#tcvat_account_sum_sjjt_specialtaxamount", "130.00");
        // 0.5 at 25%: 0.125, half up
        expected.put("tcvat_account_sum_sjjt_1#2#tcvat_account_sum_sjjt_othertaxamount", "0.13");
        expected.put("tcvat_roll_out_sum_sjjt_1#1#tcvat_roll_out_sum_sjjt_jzjtrolloutamount", "80");
        expected.put("tcvat_roll_out_sum_sjjt_1#2#tcvat_roll_out_sum_sjjt_jzjtrolloutamount", "90");
        // a split rate not given as a percentage: left alone
        assertEquals(expected, new TreeMap<>(result.getChangeCells()));
    }
}
