/*
 * Drives six rule forms on the forms.json fixture: deduct, reduction, roll-out, jjdj, jzjt
 * input-tax and agricultural product rules. Tests check org and taxpayer guards, what pickers
 * offer, how changing a type clears grids, and save refusals. Row rates are set on the
 * advanced-config page each rule form opens: advancedConfig makes that page current, confirms a
 * rate and makes the rule form current again, and value() and later acts read whichever view is
 * current, so that switch back must follow. lastForm reads the parameters of the most recently
 * shown form.
 */
package kd.taxc.tcvat.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The deduct, reduction, roll-out, jjdj, jzjt input-tax and NCP product rule forms, on rules/forms.json. */
public class RuleFormsTest {
    /**
     * Rebuilt from forms.json before each test.
     */
    private HostRunner r;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/rules/forms.json");
    }

    /**
     * Reads a header field from the current view's model.
     */
    private Object value(String field) {
        return r.getView().getModel().getValue(field);
    }

    /**
     * Reads a field of the given zero-based entry row.
     */
    private Object value(String field, int row) {
        return r.getView().getModel().getValue(field, row);
    }

    /** The rate confirmed on the advanced-config page the rule form opened; the rule form is current again after. */
    private void advancedConfig(String ruleForm, String rate) throws Exception {
        // Requires the config page to be open already, which a preceding "do" on the rule form's
        // config button does.
        r.act("view", "tcvat_advance_config");
        r.act("set", "vatrate", rate);
        // OK returns the rate to the row that opened the page.
        r.act("click", "btnok");
        // Without this, later acts and value() calls would still go to the config page.
        r.act("view", ruleForm);
    }

    /**
     * Gathers the id of each row, keeping the rows' order.
     */
    private static List<Long> ids(List<DynamicObject> rows) {
        List<Long> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    private FormShowParameter lastForm() {
        List<FormShowParameter> forms = r.getView().getShownForms();
        // Last element is the latest form shown; with none shown, get(-1) throws
        // IndexOutOfBoundsException.
        return forms.get(forms.size() - 1);
    }

    @Test
    public void deductRuleKeepsOnlyGeneralTaxpayersAndTakesItsAdvancedConfig() throws Exception {
        r.act("open", "tcvat_rule_deduct", "createorg=11");
        r.act("set", "ruletype", "private");
        String printed = r.act("set", "org", "12");
        // Org 12 is not a general taxpayer, so setting it is refused and the field is left empty.
        assertTrue(printed, printed.contains("error: 当前税务组织非一般纳税人，不适用进项抵扣规则，无法执行当前操作。"));
        assertNull(value("org"));

        r.act("set", "org", "11");
        r.act("set", "name", "Input");
        // the type picker offers the types of this deduction purpose
        printed = r.act("f7", "deducttype", "from=tpo_tcvat_bizdef", "601");
        assertTrue(printed, printed.contains("f7 deducttype offers: [601, 602]"));
        r.act("do", "newentry");
        assertEquals("Input", value("bizname", 0));
        r.act("set", "table", "701", "0");
        r.act("set", "datatype", "zjqs", "0");
        // Row 0 fetches directly (zjqs), so the row's config button only gives a tip.
        printed = r.act("do", "entryentity");
        assertTrue(printed, printed.contains("tip: 当前规则行的取数方式等于”直接取数“，无需操作”高级配置“。"));
        r.act("set", "datatype", "hsjhsse", "0");
        printed = r.act("do", "entryentity");
        assertTrue(printed, printed.contains("form: tcvat_advance_config"));
        advancedConfig("tcvat_rule_deduct", "0.13");
        // After rate 0.13 is confirmed, the row records its config kind "rate" and the JSON value
        // "0.13".
        assertEquals("rate", value("entryentityconf", 0));
        assertEquals("0.13", String.valueOf(value("entryentityconfjson", 0)));
        printed = r.act("do", "save");
        assertTrue(printed, printed.contains("saved tcvat_rule_deduct"));

        // the "other certified" type fetches nothing by rows: they are dropped
        r.act("set", "deducttype", "602");
        assertEquals(0, r.getView().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void reductionRuleTakesTheReductionTypeOfThePolicyAndRefusesZeroRateConversion() throws Exception {
        r.act("open", "tcvat_rule_deduction", "createorg=12");
        // Create org 12 makes the form small-scale (xgmnsr), hiding jzjt and locking the reduction
        // type.
        assertEquals("xgmnsr", value("taxpayertype"));
        assertEquals(Boolean.FALSE, r.getView().getVisible().get("jzjt"));
        assertEquals(Boolean.FALSE, r.getView().getEnabled().get("reductiontype"));

        // This policy's declaration logic is preset, so it is refused and cleared.
        String printed = r.act("set", "deductiontype", "790468283538082818");
        assertTrue(printed, printed.contains("tip: 减免政策代码“01011608”的申报逻辑已预置在申报表中，无需为该代码配置取数规则。"));
        assertNull(value("deductiontype"));
        // Picking 801 sets the reduction type to jz from the policy.
        printed = r.act("f7", "deductiontype", "from=tpo_taxdeduction", "801");
        assertTrue(printed, printed.contains("f7 deductiontype offers: [801, 790468283538082818]"));
        assertEquals("jz", value("reductiontype"));

        r.act("do", "newentry");
        r.act("set", "datatype", "bhsjhsse", "0");
        // A converting row (bhsjhsse) with rate 0 is refused on save until the advanced config
        // sets 0.03.
        r.act("set", "vatrate", "0", "0");
        printed = r.act("do", "save");
        assertTrue(printed, printed.contains("error: 规则的第1行的“取数方式”等于“含税价换算税额”时，“高级配置”中的“增值税税率/征收率”须>0."));
        assertTrue(printed.contains("operation save cancelled"));
        printed = r.act("do", "entryentity");
        assertTrue(printed, printed.contains("form: tcvat_advance_config"));
        advancedConfig("tcvat_rule_deduction", "0.03");
        printed = r.act("do", "save");
        assertTrue(printed, printed.contains("saved tcvat_rule_deduction"));
    }

    @Test
    public void rolloutRuleOffersTheSourcesOfItsTypeAndRefusesSmallScaleOrgs() throws Exception {
        r.act("open", "tcvat_rule_rollout", "createorg=11");
        r.act("set", "ruletype", "private");
        String printed = r.act("set", "org", "12");
        assertTrue(printed, printed.contains("error: 当前税务组织不是一般纳税人，不适用进项转出规则，无法执行当前操作。"));
        assertNull(value("org"));

        r.act("set", "org", "11");
        r.act("set", "rollouttype", "631");
        // the picker lists the sources of the type's rule code and of the default code
        printed = r.act("f7", "table", "from=tctb_datasource_pkrules");
        // Sources 701 and 702 are offered: those of rollout type 631's rule code and of the
        // default code.
        assertTrue(printed, printed.contains("f7 table offers: [701, 702]"));

        // a row converted by rate takes the rate its advanced config returns
        r.act("do", "newentry");
        r.act("set", "table", "701", "0");
        r.act("set", "datatype", "jsflqs", "0");
        r.act("set", "vatrate", "0.09", "0");
        // The page opens modal and receives the row's current rate, 0.09.
        assertTrue(r.act("do", "entryentity").contains("form: tcvat_advance_config (Modal) {vatrate=0.09}"));
        advancedConfig("tcvat_rule_rollout", "0.13");
        // The value is rebuilt from its string because its numeric type is not fixed; 0.13
        // replaced 0.09.
        assertEquals(0, new java.math.BigDecimal("0.13").compareTo(new java.math.BigDecimal(value("vatrate", 0).toString())));
        // a second row fetching the same is refused by the entity's save check
        r.act("do", "newentry");
        r.act("set", "table", "701", "1");
        r.act("set", "datatype", "jsflqs", "1");
        // Row 2 repeats row 1's source and method, which the entity's save check refuses.
        assertTrue(r.act("do", "save").contains("validation error: entryentity第1行与第2行的取数配置相同，请勿重复配置。"));
    }

    @Test
    public void jjdjRuleOpensAdvancedConfigOnlyForFetchedRowsAndEnablesTheLinkedLedgerRule() throws Exception {
        r.act("open", "tcvat_rule_jjdj", "createorg=11");
        // A new jjdj rule defaults to private and ybnsr.
        assertEquals("private", value("ruletype"));
        assertEquals("ybnsr", value("taxpayertype"));
        r.act("do", "newentry1");
        String printed = r.act("do", "setadvancedconf1");
        assertTrue(printed, printed.contains("tip: 请先选择数据源。"));
        assertTrue(printed.contains("operation setadvancedconf1 cancelled"));
        r.act("set", "table1", "701", "0");
        r.act("set", "datatype1", "zjqs", "0");
        printed = r.act("do", "setadvancedconf1");
        assertTrue(printed, printed.contains("tip: 当前规则行的取数方式等于”直接取数“，无需配置”高级配置“。"));

        r.act("set", "datatype1", "bhsjhsse", "0");
        r.act("set", "amountfield1", "741", "0");
        r.act("set", "vatrate1", "0.09", "0");
        printed = r.act("do", "setadvancedconf1");
        assertTrue(printed, printed.contains("form: tcvat_advance_config"));
        // The config page receives the source's table, gl_balance, and the row rate as text
        // "0.09".
        assertEquals("gl_balance", lastForm().getCustomParam("tablenumber"));
        assertEquals("0.09", lastForm().getCustomParam("vatrate"));
        advancedConfig("tcvat_rule_jjdj", "0.13");
        // Here equals is scale-sensitive, so the stored value must be exactly 0.13 with scale 2.
        assertEquals(new BigDecimal("0.13"), value("vatrate1", 0));

        // taking the amounts from the roll-out sheet, or choosing the "1" split, drops the rows of the first grid only
        r.act("do", "newentry");
        r.act("set", "fromrollout", "true");
        // Setting fromrollout drops entryentity rows; wfhf "1" does the same while entryentity1
        // keeps its one row.
        assertEquals(0, r.getView().getModel().getEntryRowCount("entryentity"));
        r.act("do", "newentry");
        r.act("set", "wfhf", "1");
        assertEquals(0, r.getView().getModel().getEntryRowCount("entryentity"));
        assertEquals(1, r.getView().getModel().getEntryRowCount("entryentity1"));

        // the config type starts the rows over
        r.act("set", "configtype", "2");
        // Changing configtype empties entryentity1 as well.
        assertEquals(0, r.getView().getModel().getEntryRowCount("entryentity1"));

        r.act("open", "tcvat_rule_jjdj", "pkid=1001");
        // On a stored rule, confirming enable with Yes switches on the linked uninvoiced-income
        // rule 1011.
        printed = r.act("confirm", "enable", "Yes");
        assertTrue(printed, printed.contains("success: 未开票收入规则启用成功。"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(1011L, "tcvat_rule_wkpsr").getString("enable"));
    }

    @Test
    public void jzjtInputTaxRuleShowsTheGridOfItsTypeAndSetsRatesBeforeSave() throws Exception {
        r.act("open", "tcvat_rule_jzjt_jxse", "createorg=11");
        // The create org is copied into the rule's org.
        assertEquals(11L, ((DynamicObject) value("org")).getLong("id"));
        r.act("set", "name", "Refund input 2");
        r.act("set", "jzjtlx", "wfhf");
        // Type wfhf shows the advconap1 panel and hides advconap.
        assertEquals(Boolean.TRUE, r.getView().getVisible().get("advconap1"));
        assertEquals(Boolean.FALSE, r.getView().getVisible().get("advconap"));
        r.act("do", "newentry1");
        assertEquals("Refund input 2", value("bizname1", 0));
        r.act("set", "table1", "703", "0");
        r.act("set", "datatype1", "bhsjhsse", "0");
        // a row converting by rate with no rate yet (0, as a new row's rate starts) is refused on save
        assertTrue(r.act("do", "save").contains("validation error: 规则明细第1行的“增值税税率”需大于0。"));
        r.act("set", "vatrate1", "0.1", "0");
        // The config page gets the row rate as "0.1" and returns 0.06.
        String printed = r.act("do", "setadvancedconf1");
        assertTrue(printed, printed.contains("form: tcvat_advance_config"));
        assertEquals("0.1", lastForm().getCustomParam("vatrate"));
        advancedConfig("tcvat_rule_jzjt_jxse", "0.06");
        assertEquals(new BigDecimal("0.06"), value("vatrate1", 0));

        // a direct-fetch row takes no rate: it is zeroed before the rule is saved
        r.act("do", "newentry1");
        r.act("set", "table1", "703", "1");
        r.act("set", "datatype1", "zjqs", "1");
        r.act("set", "vatrate1", "0.06", "1");
        // The second row fetches directly, so its 0.06 is zeroed on save while row 1 keeps 0.06.
        printed = r.act("do", "save");
        assertTrue(printed, printed.contains("saved tcvat_rule_jzjt_jxse"));
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("tcvat_rule_jzjt_jxse", "id",
                new QFilter[]{new QFilter("name", "=", "Refund input 2")});
        assertEquals(0, new BigDecimal("0.06").compareTo(rule.getDynamicObjectCollection("entryentity1").get(0).getBigDecimal("vatrate1")));
        assertEquals(0, BigDecimal.ZERO.compareTo(rule.getDynamicObjectCollection("entryentity1").get(1).getBigDecimal("vatrate1")));

        // switching to the other type drops the rows of the grid that is hidden
        r.act("set", "jzjtlx", "jzjt");
        // Back to jzjt, the now-hidden grid entryentity1 is emptied.
        assertEquals(0, r.getView().getModel().getEntryRowCount("entryentity1"));
    }

    @Test
    public void productRuleTakesUnitAndRateFromTheDeductionStandard() throws Exception {
        String printed = r.act("open", "tcvat_ncp_product_rule", "createorg=13");
        // Org 13 has no agricultural deduction method configured, so the form opens without an
        // org.
        assertTrue(printed, printed.contains("error: 当前税务组织未配置农产品核定扣除方法"));
        assertNull(value("org"));
        printed = r.act("open", "tcvat_ncp_product_rule", "createorg=12");
        assertTrue(printed, printed.contains("error: 当前税务组织非一般纳税人，不适用产品项目规则，无法执行当前操作。"));

        r.act("open", "tcvat_ncp_product_rule", "createorg=11");
        assertEquals("private", value("ruletype"));
        r.act("f7", "cpmc", "911");
        // Product 911 brings unit 921 and the rate as text "9.00%"; picking 912 replaces both with
        // 922 and "10.00%".
        assertEquals(921L, ((DynamicObject) value("unit")).getLong("id"));
        assertEquals("9.00%", value("rate"));
        // another product picked replaces the first
        r.act("f7", "cpmc", "912");
        assertEquals(922L, ((DynamicObject) value("unit")).getLong("id"));
        assertEquals("10.00%", value("rate"));
        // a standard is in force on the last day it is valid
        DynamicObject standard = BusinessDataServiceHelper.loadSingle(901L, "tcvat_ncpkc_standard");
        // The standard's end date is set to today's date and saved before 911 is picked again.
        standard.set("enddate", java.sql.Date.valueOf(java.time.LocalDate.now()));
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{standard});
        r.act("f7", "cpmc", "911");
        // The rate is still found, so the end date itself counts as in force.
        assertEquals("9.00%", value("rate"));
    }
}
