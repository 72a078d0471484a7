package kd.taxc.tcvat.business.declarereport.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.devhost.HostRunner;

/**
 * The cells recalculated after a dynamic-row cell of a declaration draft (nssb, on
 * src/test/resources/dynrow/draft.json) or an accrual draft (sjjt) is edited, called from the start as the report service calls it.
 */
public class DynamicRowCalculateTest {
    private static final String INCOME = "tcvat_account_summary";
    private static final String DEDUCTION = "tcvat_deduction_summary";
    private static final String NSSB = TcvatNssbDraftDeclareDynamicRowCalculateServiceImpl.class.getName() + ".dynamicRowCalculate";

    /** An income row as the draft shows it: cell key → text. */
    private static String incomeRow(int no, String rate, String special, String specialTax, String fixed) {
        String prefix = "'" + INCOME + "_1#" + no + "#" + INCOME + "_";
        return "{" + prefix + "ewblxh': '" + no + "', " + prefix + "taxperiod': '2024-03', " + prefix + "jzjt': '0', " + prefix
                + "taxrate': '" + rate + "', " + prefix + "buttonstatus': '" + fixed + "', " + prefix + "specialinvoiceamount': '"
                + special + "', " + prefix + "specialtaxamount': '" + specialTax + "'}";
    }

    /** The service's parameter (JSON) with the cell edited (none if null), and what the call printed it returns. */
    private static String edit(String cell, String value) throws Exception {
        String edited = cell == null ? "{}" : "{'" + cell + "': '" + value + "'}";
        String param = "{'requestModel': {'orgId': 61, 'skssqq': '2024-03-01', 'skssqz': '2024-03-31', 'billNo': 'DG1', 'extendParams': {}},"
                + " 'responseModel': {'dynRowList': [{'dynRowNo': '" + INCOME + "_1#1', 'rowList': [" + incomeRow(1, "13(%)", "6500", "845", "")
                + ", " + incomeRow(2, "6(%)", "500", "31", "specialtaxamount") + "]}, {'dynRowNo': '" + DEDUCTION + "_1#1', 'rowList': [{'"
                + DEDUCTION + "_1#1#" + DEDUCTION + "_taxperiod': '2024-03', '" + DEDUCTION + "_1#1#" + DEDUCTION + "_taxamount': '585'}]}]}, 'changeCellMap': " + edited + ", 'newData': " + edited + "}";
        String printed = new HostRunner("src/test/resources/dynrow/draft.json").act("call", NSSB, param);
        return printed.split("returned: ")[1].split("\n")[0];
    }

    private static Map<String, Object> changeCells(String returned) {
        return new TreeMap<>(JSON.parseObject(returned).getJSONObject("changeCells"));
    }

    @Test
    public void editingAnIncomeAmountRecomputesTheTaxOfEveryRowNotFixedByHand() throws Exception {
        Map<String, Object> changed = changeCells(edit(INCOME + "_1#1#" + INCOME + "_specialinvoiceamount", "7000"));
        String row1 = INCOME + "_1#1#" + INCOME + "_";
        String row2 = INCOME + "_1#2#" + INCOME + "_";
        assertEquals("910.00", changed.get(row1 + "specialtaxamount"));
        assertEquals("7000", changed.get(row1 + "taxamount"));
        assertEquals("7910.00", changed.get(row1 + "pricetaxamount"));
        // row 2's tax was set by hand: not changed, the totals follow it
        assertFalse(changed.containsKey(row2 + "specialtaxamount"));
        assertEquals("531", changed.get(row2 + "pricetaxamount"));
        // the additional-deduction sheet is recalculated with it, from the input tax shown (585 at 5%)
        assertEquals(0, new BigDecimal("29.25").compareTo(new BigDecimal((String) changed.get("tcvat_income_add_temp_1#1#tcvat_income_add_temp_currentamount"))));
        // the deduction summary's input tax edited (585 → 1000): 5% of it added to deduct on the general projects' row
        Object added = changeCells(edit(DEDUCTION + "_1#1#" + DEDUCTION + "_taxamount", "1000")).get("tcvat_income_add_temp_1#1#tcvat_income_add_temp_currentamount");
        assertEquals(0, new BigDecimal("50.00").compareTo(new BigDecimal((String) added)));

        // an edit of a sheet nothing depends on changes nothing; no edit gives no answer
        assertTrue(changeCells(edit("tcvat_perpre_summary_1#1#tcvat_perpre_summary_amount", "5")).isEmpty());
        assertEquals("null", edit(null, null));
    }

    @Test
    public void accrualDraftEditsGiveTheTaxAndTheCarriedOverAmountOfTheSameRow() throws Exception {
        String income = "tcvat_account_sum_sjjt_1#";
        String rollout = "tcvat_roll_out_sum_sjjt_1#";
        String changes = "{'" + income + "1#tcvat_account_sum_sjjt_specialinvoiceamount': '1000', '" + income
                + "2#tcvat_account_sum_sjjt_otherinvoiceamount': '0.5', '" + rollout + "1#tcvat_roll_out_sum_sjjt_accountingamount': '80', '"
                + rollout + "2#tcvat_roll_out_sum_sjjt_accountingamount': '90', '" + rollout + "3#tcvat_roll_out_sum_sjjt_accountingamount': '70'}";
        String old = "{'" + income + "1#tcvat_account_sum_sjjt_taxrate': '13%', '" + income + "2#tcvat_account_sum_sjjt_taxrate': '25', '"
                + rollout + "1#tcvat_roll_out_sum_sjjt_jzjt': '1', '" + rollout + "2#tcvat_roll_out_sum_sjjt_jzjt': '2', '" + rollout
                + "2#tcvat_roll_out_sum_sjjt_splitrate': '30%', '" + rollout + "3#tcvat_roll_out_sum_sjjt_jzjt': '2', '" + rollout
                + "3#tcvat_roll_out_sum_sjjt_splitrate': '0.3'}";
        String printed = new HostRunner(null).act("call", TcvatSjjsDraftDeclareDynamicRowCalculateServiceImpl.class.getName()
                + ".dynamicRowCalculate", changes, "{}", "{}", old, "{}");
        Map<String, Object> expected = new TreeMap<>();
        expected.put(income + "1#tcvat_account_sum_sjjt_specialtaxamount", "130.00");
        // 0.5 at 25%: 0.125, half up
        expected.put(income + "2#tcvat_account_sum_sjjt_othertaxamount", "0.13");
        expected.put(rollout + "1#tcvat_roll_out_sum_sjjt_jzjtrolloutamount", "80");
        expected.put(rollout + "2#tcvat_roll_out_sum_sjjt_jzjtrolloutamount", "90");
        // a split rate not given as a percentage: left alone
        assertEquals(expected, changeCells(printed.split("returned: ")[1].split("\n")[0]));
    }
}
