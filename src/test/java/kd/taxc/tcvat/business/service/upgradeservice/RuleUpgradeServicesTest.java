/*
 * Shared helpers and tests for the rule and permission upgrades. rows runs SQL on the "taxc" route
 * and returns each row as a map keyed by lower-case column label. assertAmount compares decimals
 * by value, and upgrade runs a service through HostRunner's "upgrade" action and asserts that the
 * output reports success. DraftTableUpgradeServicesTest imports all three helpers. The tests cover
 * permission items, splitting collection rows into cells, the income-rule check service and the
 * income-rule rate upgrade.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.HostRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Upgrades of rules and their permissions, run the way the host runs them. */
public class RuleUpgradeServicesTest {

    /** Rows of a query on the tax database, column names in lower case. */
    static List<Map<String, Object>> rows(String sql) {
        // The lambda reads the whole result set inside DB.query and returns the list it built.
        return DB.query(DBRoute.of("taxc"), sql, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                // LinkedHashMap keeps the columns in select order.
                Map<String, Object> row = new LinkedHashMap<>();
                // JDBC column indexes start at 1 and run up to the column count.
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // getColumnLabel honours aliases, and lower-casing lets tests use lower-case
                    // keys whatever case the database reports.
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
    }

    /**
     * Only values of the same BigDecimal type can be compared; a column of another type fails with
     * a ClassCastException.
     */
    static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so "5.5" matches 5.50, where equals would fail.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /** Loads src/test/resources/upgrade/DATA and runs the upgrade on it, as the host runs it; it must report success. */
    static String upgrade(String data, Class<?> service, String... after) throws Exception {
        // DATA is a file name relative to src/test/resources/upgrade/.
        return upgrade(new HostRunner("src/test/resources/upgrade/" + data), service, after);
    }

    /** Runs the upgrade on the runner's store, as the host runs it ("after" the script if asked); it must report success. */
    static String upgrade(HostRunner runner, Class<?> service, String... after) throws Exception {
        // Only after[0] is passed on; any further arguments are ignored, and with none the action
        // gets just the class name.
        String printed = runner.act("upgrade", after.length == 0 ? new String[]{service.getName()} : new String[]{service.getName(), after[0]});
        // The printed output is the assertion message, so a failure shows what the host printed.
        assertTrue(printed, printed.contains("upgrade: success=true"));
        return printed;
    }

    @Test
    public void permissionItemsAreAppendedOnceAfterTheScript() throws Exception {
        // The "after" argument runs the service after the script, as the test name says.
        upgrade("perm_items.json", AppendPermItemUpgradeService.class, "after");
        DynamicObjectCollection items = QueryServiceHelper.query("perm_formpermitem", "form,permitem", new QFilter[0]);
        // Forty form/permission-item rows in total after the append.
        assertEquals(40, items.size());
        // Seven of those rows belong to tcvat_jzjt_filing and one to tcvat_acc_inv_comp.
        assertEquals(7, QueryServiceHelper.query("perm_formpermitem", "id",
                new QFilter("form", "=", "tcvat_jzjt_filing").toArray()).size());
        assertEquals(1, QueryServiceHelper.query("perm_formpermitem", "id",
                new QFilter("form", "=", "tcvat_acc_inv_comp").toArray()).size());
    }

    @Test
    public void collectionRowsBecomeOneRowPerCellAndRuleFiltersUseCellkeys() throws Exception {
        // The runner is kept so that the rerun at the end uses the same store.
        HostRunner r = new HostRunner("src/test/resources/upgrade/declare_sjyt.json");
        upgrade(r, DeclareSjytDataUpgradeService.class);
        // Rows whose cell key is a single space are left out, so only rows with a real cell key
        // are counted.
        List<Map<String, Object>> cells = rows("select fcellkey, fvalue, forgid, fsbbid from t_tcvat_declare_sjyt"
                + " where fcellkey <> ' ' order by fcellkey");
        assertEquals(4, cells.size());
        // The keys sort as strings; each is made of a form id, a row number and a field joined by
        // "#".
        assertEquals("tcvat_sb_fjsf#1#mdse", cells.get(0).get("fcellkey"));
        assertAmount("7", cells.get(0).get("fvalue"));
        assertEquals("tcvat_ybnsr_fb2#2#fs", cells.get(1).get("fcellkey"));
        assertAmount("3", cells.get(1).get("fvalue"));
        assertEquals("tcvat_ybnsr_fb2#2#je", cells.get(2).get("fcellkey"));
        assertAmount("100", cells.get(2).get("fvalue"));
        assertEquals("tcvat_ybnsr_fb2#2#se", cells.get(3).get("fcellkey"));
        assertAmount("13", cells.get(3).get("fvalue"));
        // The cell rows carry their org and declaration ids.
        assertEquals(100L, ((Number) cells.get(3).get("forgid")).longValue());
        assertEquals(900L, ((Number) cells.get(3).get("fsbbid")).longValue());

        Map<String, Object> rule = rows("select famountfield, ffconditionjson from t_tcvat_rule_entry").get(0);
        assertEquals(2207481952586559513L, ((Number) rule.get("famountfield")).longValue());
        JSONObject filter = JSON.parseObject((String) rule.get("ffconditionjson")).getJSONArray("FilterRow").getJSONObject(0);
        // The rule's filter row now tests cellkey, and its value is the je cell's key.
        assertEquals("cellkey", filter.getString("FieldName"));
        assertEquals("tcvat_ybnsr_fb2#2#je", filter.getJSONArray("Value").getJSONObject(0).getString("Value"));

        // a second run finds cell rows already there and adds none
        upgrade(r, DeclareSjytDataUpgradeService.class);
        // Still four cell rows after the second run.
        assertEquals(4, rows("select fid from t_tcvat_declare_sjyt where fcellkey <> ' '").size());
    }

    @Test
    public void checkListsRulesWhoseTaxRateFollowsAnOrAndStopsForReview() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/upgrade/income_rule_check.json");
        // act is called directly, not through upgrade, because this check is expected to report
        // failure.
        String printed = r.act("upgrade", IncomeRuleEntrySimUpgradeCheckService.class.getName());

        assertTrue(printed, printed.contains("upgrade: success=false"));
        // One listed line per rule found, followed by a count and the rule numbers below it.
        assertTrue(printed, printed.contains("1,SR-001,专票收入,ZYFPBHSSR,11,专票\n"));
        assertTrue(printed, printed.contains("Rule size:1\nRule numbers:\nSR-001\n"));

        // the same check from its page's button shows the list
        r.act("open", "tcvat_rule_sim_upgrade_check");
        printed = r.act("click", "upatedata");
        assertTrue(printed, printed.contains("message: execute query sql:"));
        assertTrue(printed, printed.contains("Rule size:1\nRule numbers:\nSR-001\n"));
    }

    @Test
    public void incomeRuleEntriesGetTheHeaderTaxRateAsFilterAndRate() throws Exception {
        upgrade("income_rule_rates.json", IncomeRuleEntrySimUpgradeService.class);
        Map<String, Object> special = rows("select ffiltercondition, fconditionjson, fvatrate12 from t_tcvat_income_entry").get(0);
        // The header tax rates are appended to the filter text of the special-invoice entry.
        assertEquals("发票类型 等于 专票   并且 税率 在…中 13%；16%;17%   ", special.get("ffiltercondition"));
        JSONArray filterRows = JSON.parseObject((String) special.get("fconditionjson")).getJSONArray("FilterRow");
        assertEquals(2, filterRows.size());
        // The first filter row's Logic "0" joins it to the added tax-rate row.
        assertEquals("0", filterRows.getJSONObject(0).getString("Logic"));
        assertEquals("taxrate", filterRows.getJSONObject(1).getString("FieldName"));
        // The three values match the three rates 13%, 16% and 17% in the text.
        assertEquals(3, filterRows.getJSONObject(1).getJSONArray("Value").size());
        // The entry's rate field takes 0.13, the first of those rates.
        assertAmount("0.13", special.get("fvatrate12"));

        Map<String, Object> other = rows("select ffiltercondition, fconditionjson, fvatrate from t_tcvat_rule_inc_qtse").get(0);
        assertEquals(" 税率 等于 3%  ", other.get("ffiltercondition"));
        JSONObject rate = JSON.parseObject((String) other.get("fconditionjson")).getJSONArray("FilterRow").getJSONObject(0);
        assertEquals("105", rate.getString("CompareType"));
        // The entry in the other table gets the single rate 0.03, both as the filter value and as
        // fvatrate.
        assertEquals("0.03", rate.getJSONArray("Value").getJSONObject(0).getString("Value"));
        assertAmount("0.03", other.get("fvatrate"));
    }

    @Test
    public void incomeRuleEntryWhoseRateIsGoneIsLeftAndTheOthersUpgraded() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/upgrade/income_rule_rates.json");
        // One rate row is deleted before the upgrade runs.
        DB.execute(DBRoute.of("taxc"), "DELETE FROM t_tpo_tcvat_taxrates WHERE fid = 32", null);
        String printed = upgrade(r, IncomeRuleEntrySimUpgradeService.class);
        assertTrue(printed, printed.contains("upgrade: success=true"));
        // The entry shown is still upgraded, so the rate row that is gone does not stop the
        // others.
        assertEquals("发票类型 等于 专票   并且 税率 在…中 13%；16%;17%   ", rows("select ffiltercondition from t_tcvat_income_entry").get(0).get("ffiltercondition"));
    }

    @Test
    public void incomeRuleUpgradeSkipsWhenARateTableIsMissing() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/upgrade/income_rule_rates.json");
        DB.execute(DBRoute.of("taxc"), "DROP TABLE t_tpo_tcvat_taxrates", null);
        String printed = upgrade(r, IncomeRuleEntrySimUpgradeService.class);
        // With the rate table dropped the host prints an error, yet the upgrade still reports
        // success.
        assertTrue(printed, printed.contains("[ERROR] T_TPO_TCVAT_TAXRATES Table or Column not exist !"));
        // The filter text keeps its value from before the upgrade.
        assertEquals("发票类型 等于 专票", rows("select ffiltercondition from t_tcvat_income_entry").get(0).get("ffiltercondition"));
    }
}
