/*
 * Checks that the rule-fetch detail of a template-draft cell opens as a modal form carrying the
 * cell's amount, the rule text and a unique key prefix. The runner loads declare.json and opens
 * the declare page. It then calls showDetailDialog by name with the cell key, the link JSON and
 * the "@view" and "@plugin" arguments. Each check reads the printed output of that call.
 */
package kd.taxc.tcvat.formplugin.draft.dynamicrow;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.devhost.HostRunner;

/** The rule-fetch detail of a template-draft cell opens as a modal dialog (src/test/resources/declare/declare.json). */
public class TcvatRuleFetchDetailFormPluginTest {

    /** The cell's hyperlink params as the template draft sends them (JSON). */
    private static String link(String entryname, String fieldname) {
        // Only entryname and fieldname vary. The rule id 301, description 341, bill number
        // VATDRAFT01 and period 2024-03 stay fixed, and the prefix assertions below rely on them.
        return "{'taxperiod': '2024-03', 'ruleid': '301', 'fieldname': '" + fieldname + "', 'entryname': '" + entryname + "',"
                + " 'cellvalue': '100.00', 'operation': 'edit', 'serialno': 'S1', 'description': '341',"
                + " 'declareRequestData': '{\"billNo\": \"VATDRAFT01\"}', 'businessParams': {'draftpurpose': 'nssb',"
                + " 'taxpayertype': 'zzsybnsr', 'orgid': '1', 'skssqq': '2024-03-01', 'skssqz': '2024-03-31'}}";
    }

    @Test
    public void cellDetailOpensWithTheRuleAndItsDetailTable() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/declare/declare.json");
        r.act("open", "tcvat_declare_page", "orgid='1'");
        String detail = TcvatRuleFetchDetailFormPlugin.class.getName() + ".showDetailDialog";

        // The income entry's cell opens tcvat_income_invoice_tab. Its parameters carry the cell
        // value 100.00 from the link as amount.
        String shown = r.act("call", detail, "tcvat_account_summary#1#specialinvoiceamount", link("income", "specialinvoiceamount"), "@view", "@plugin");
        assertTrue(shown, shown.contains("form: tcvat_income_invoice_tab (Modal) {"));
        assertTrue(shown, shown.contains("datastatus=0") && shown.contains("invoiceseqs=true") && shown.contains("amount=100.00"));
        // The prefix starts with the link's bill number and period and ends with the rule id 301.
        // The trailing "&" pins the end of the value, so a longer id would not match.
        assertTrue(shown, shown.contains("uniquekeyprefix=VATDRAFT01_1_2024-03_0_null_301&"));

        shown = r.act("call", detail, "tcvat_deduction_summary#1#amount", link("deduction", "amount"), "@view", "@plugin");
        assertTrue(shown, shown.contains("description=Special invoice deduction"));
        // For the deduction entry the prefix ends with 341, the link's description value, rather
        // than the rule id 301.
        assertTrue(shown, shown.contains("uniquekeyprefix=VATDRAFT01_1_2024-03_0_null_341&"));
    }
}
