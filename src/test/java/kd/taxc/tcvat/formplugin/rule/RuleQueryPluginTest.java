/*
 * Checks the rule query form on query.json. For a month with no declaration it shows org 11's
 * rules in force, with the details of the selected income rule, the disabled rules when asked, and
 * read-only advanced configs. For a declared month it shows the rules as frozen then, and for a
 * quarterly filer the whole quarter's frozen set. Each change to the org or month reloads the
 * cards, and the reload's printed output is what the later checks match.
 */
package kd.taxc.tcvat.formplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.form.FormShowParameter;

/** The query of the rules in force, or frozen at declaration, on rules/query.json. */
public class RuleQueryPluginTest {
    private HostRunner r;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/rules/query.json");
    }

    private List<String> column(String entry, String field) {
        List<String> values = new ArrayList<>();
        // Returns the field's values as strings, in row order; an empty entry gives an empty list.
        for (DynamicObject row : r.getView().getModel().getEntryEntity(entry)) {
            values.add(row.getString(field));
        }
        return values;
    }

    @Test
    public void rulesInForceOfTheOrgAreShownWithTheDetailsOfTheSelectedOne() throws Exception {
        r.act("open", "tcvat_n_rule_query");
        r.act("set", "org", "11");
        // March 2024 has no declaration, so the rules currently in force are shown.
        r.act("set", "searchmonth", "2024-03-01");
        assertEquals(Collections.singletonList("Sales 13%"), column("incomeentry", "incomerulename"));
        assertEquals(Collections.singletonList("Roll-out"), column("rolloutentry", "rolloutrulename"));
        // the first income rule is selected: its other-invoice rows are shown
        assertEquals(Collections.singletonList("Other invoices"), column("qtfpbhssrentryentity", "bizname1"));
        assertEquals(Collections.singletonList("Balance"), column("qtfpbhssrentryentity", "table1"));
        // The first income rule's sequence flag is loaded together with its detail rows.
        assertEquals(Boolean.TRUE, r.getView().getModel().getValue("qtfpseqs"));
        // a detail row clicked, its advanced config opens read-only for that row
        r.act("select", "qtfpbhssrentryentity", "0");
        // Triggered on the detail entry, this opens the advanced config for the row selected just
        // above.
        String printed = r.act("do", "qtfpbhssrentryentity");
        assertTrue(printed, printed.contains("form: tcvat_advance_config (Modal) {datatype=zjqs, vatrate=0.13"));

        printed = r.act("set", "showdisable", "true");
        // With disabled rules shown, a disabled one appears as the second income card.
        assertTrue(printed, printed.matches("(?s).*incomeentry\\[1\\]: [^\n]*incomerulename=Old sales.*"));

        // This selects the first roll-out card, which loads its detail rows and roll-out type.
        r.act("rows", "rolloutentry", "0");
        assertEquals(Collections.singletonList("Exempt input"), column("acctentryentity", "bizname"));
        // The roll-out type is read from the card's row 0.
        assertEquals("Exempt use", r.getView().getModel().getValue("rollouttype", 0));
        printed = r.act("do", "acctentryentity");
        assertTrue(printed, printed.contains("form: tcvat_advance_config"));
        List<FormShowParameter> forms = r.getView().getShownForms();
        // The advanced config opened from the query is passed the read-only type.
        assertEquals("read", forms.get(forms.size() - 1).getCustomParam("type"));
    }

    @Test
    public void declaredMonthShowsTheRulesAsFrozenAtDeclaration() throws Exception {
        r.act("open", "tcvat_n_rule_query");
        r.act("set", "org", "11");
        // February 2024 was declared, so the rules frozen at declaration replace those in force.
        String printed = r.act("set", "searchmonth", "2024-02-01");
        assertTrue(printed, printed.matches("(?s).*incomeentry\\[0\\]: [^\n]*incomerulename=Sales as declared.*"));
        assertTrue(printed, printed.contains("qtfpbhssrentryentity[0]: bizname1=Declared invoices"));
        // no roll-out rule was in force then: its card is gone
        assertTrue(printed, printed.contains("rolloutentry[0]: (removed)"));

        // a quarterly filer's declared quarter: a month of it (February here) shows the rules frozen for the quarter
        printed = r.act("set", "org", "13");
        assertTrue(printed, printed.matches("(?s).*incomeentry\\[0\\]: [^\n]*incomerulename=Q1 sales as declared.*"));
    }
}
