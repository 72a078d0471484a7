/*
 * Drives the income (sales) fetch rule form through a HostRunner built from the income.json
 * fixture: each test opens the form with "open", then feeds it field sets, button "do" actions,
 * "f7" picks, confirmations and child-form closings, checking the text each act prints by
 * substring. Saved results are read back from the store by rule name. The view and model only
 * exist after "open", so every test starts with it, and "set" and "do" act on the rows addressed
 * by their last argument.
 */
package kd.taxc.tcvat.formplugin.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The income (sales) fetch rule form, driven as the host drives it, on src/test/resources/rules/income.json. */
public class IncomeRulePluginTest {
    /** The output-invoice data source, whose rows get a preset amount field and invoice filter. */
    private static final String SIM_VAT = "1163062995127970816";

    private HostRunner r;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/rules/income.json");
    }

    @Test
    public void ruleIsCreatedFilledAndSaved() throws Exception {
        // createorg=11 becomes the rule's org; the checks after the save show that it also yields
        // the private rule type and the ybnsr taxpayer type.
        r.act("open", "tcvat_rule_income", "createorg=11");
        r.act("set", "name", "Sales 13%");
        r.act("set", "taxation", "201");
        // Rate 113 is the 13% rate; it shows up as "税率 等于 13%" in the row filter text and as
        // "0.13" in the condition JSON.
        r.act("set", "taxrate", "113");
        r.act("do", "newentry1");
        // Picking the output-invoice source on row 0 fills that row's presets: fetch method zjqs,
        // amount field and a filter built from the header rate.
        r.act("set", "table1", SIM_VAT, "0");
        String printed = r.act("do", "save");

        assertTrue(printed, printed.contains("saved tcvat_rule_income"));
        // The rule is looked up by its name because the id it got on save is not known to the
        // test.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("tcvat_rule_income", "id",
                new QFilter[]{new QFilter("name", "=", "Sales 13%")});
        assertEquals(11L, rule.getDynamicObject("org").getLong("id"));
        assertEquals("private", rule.getString("ruletype"));
        assertEquals("ybnsr", rule.getString("taxpayertype"));
        DynamicObject row = rule.getDynamicObjectCollection("entryentity1").get(0);
        // The row's business name copies the header name "Sales 13%".
        assertEquals("Sales 13%", row.getString("bizname1"));
        // the fetch method the source sets goes to its row
        assertEquals("zjqs", row.getString("datatype1"));
        assertEquals(1163062995136359509L, row.getDynamicObject("amountfield1").getLong("id"));
        assertTrue(row.getString("filtercondition1"), row.getString("filtercondition1").contains("税率 等于 13%"));
        assertTrue(row.getString("conditionjson1").contains("\"Value\":\"0.13\""));
    }

    /** The taxation and rate pickers offer what the business types picked allow, none before one is picked. */
    @Test
    public void businessTypesPickedLimitTheTaxationsAndRates() throws Exception {
        r.act("open", "tcvat_rule_income", "createorg=11");
        // With no business type picked, the taxation picker is cancelled and an error follows;
        // endsWith checks that these are the last two printed lines.
        String printed = r.act("f7", "taxation");
        assertTrue(printed, printed.endsWith("f7 taxation cancelled\nerror: 请先选择税收业务分类。\n"));
        // A value given to f7 is taken as the pick; business type 601 sets taxationstr to YBJS.
        r.act("f7", "businesstype", "601");
        assertEquals("YBJS", r.getView().getModel().getValue("taxationstr"));
        // With a "from=" entity the act prints the ids the picker would offer instead of picking.
        assertTrue(r.act("f7", "taxation", "from=tpo_tcvat_taxation").contains("f7 taxation offers: [201]"));
        assertTrue(r.act("f7", "taxrate", "from=bd_taxrate").contains("f7 taxrate offers: [113]"));
        // a rate picked is no business type: the taxations offered stay
        r.act("f7", "taxrate", "113");
        assertTrue(r.act("f7", "taxation", "from=tpo_tcvat_taxation").contains("f7 taxation offers: [201]"));
    }

    @Test
    public void rowConvertingByRateTakesTheHeaderRateWhenSaved() throws Exception {
        r.act("open", "tcvat_rule_income", "createorg=11");
        r.act("set", "name", "Rent 9%");
        r.act("set", "taxation", "201");
        r.act("set", "taxrate", "109");
        // Two rows on the same source, one converting by rate (jsflqs) and one fetching directly
        // (zjqs), show that only the converting row takes the rate.
        r.act("do", "newentry1");
        r.act("set", "table1", "501", "0");
        r.act("set", "datatype1", "jsflqs", "0");
        r.act("do", "newentry1");
        r.act("set", "table1", "501", "1");
        r.act("set", "datatype1", "zjqs", "1");
        assertTrue(r.act("do", "save").contains("saved tcvat_rule_income"));

        DynamicObject rule = BusinessDataServiceHelper.loadSingle("tcvat_rule_income", "id", new QFilter[]{new QFilter("name", "=", "Rent 9%")});
        // compareTo is used because BigDecimal.equals also compares scale, so 0.09 and 0.0900
        // would differ; the header rate 109 arrives as 0.09.
        assertEquals(0, new java.math.BigDecimal("0.09").compareTo(rule.getDynamicObjectCollection("entryentity1").get(0).getBigDecimal("vatrate1")));
        // The direct-fetch row keeps no rate: its sign is 0.
        assertEquals(0, rule.getDynamicObjectCollection("entryentity1").get(1).getBigDecimal("vatrate1").signum());
    }

    /** A row converting by rate, with neither a header rate nor its own (0, as a new row's starts), is refused on save. */
    @Test
    public void rowConvertingByRateWithoutAnyRateIsRefused() throws Exception {
        r.act("open", "tcvat_rule_income", "createorg=11");
        r.act("set", "name", "Tax based");
        r.act("do", "newentry1");
        r.act("set", "table1", "501", "0");
        // Row 0 converts by rate while the header has no rate and the row's own is still 0, which
        // the save check reports as row 1 (one-based).
        r.act("set", "datatype1", "cysldsqs", "0");
        String printed = r.act("do", "save");
        assertTrue(printed, printed.contains("validation error: 其他发票不含税收入第1行的“增值税税率”需大于0。"));
    }

    @Test
    public void ruleWithoutRowsOrWithRateConversionAtZeroRateIsRefused() throws Exception {
        r.act("open", "tcvat_rule_income", "createorg=11");
        r.act("set", "name", "Exempt");
        // Saving with none of the three row grids filled is refused and the operation is
        // cancelled.
        String printed = r.act("do", "save");
        assertTrue(printed, printed.contains("error: 请至少配置一条增值税专用发票收入取数规则或其他发票不含税收入取数规则或未开票不含税收入取数规则。"));
        assertTrue(printed.contains("operation save cancelled"));

        // exempt taxation: the rate is fixed at 0% and locked
        r.act("set", "taxation", "202");
        assertEquals(101L, ((DynamicObject) r.getView().getModel().getValue("taxrate")).getLong("id"));
        assertEquals(Boolean.FALSE, r.getView().getEnabled().get("taxrate"));
        r.act("do", "newentry1");
        r.act("set", "table1", "501", "0");
        r.act("set", "datatype1", "jsflqs", "0");
        printed = r.act("do", "save");
        assertTrue(printed, printed.contains("tip: 税率为0%，“取数方式”不能选择“含税价换算不含税价”。"));
        assertTrue(printed.contains("operation save cancelled"));
        // The cancelled save never stored the rule, so no rule named Exempt exists.
        assertFalse(QueryServiceHelper.exists("tcvat_rule_income", new QFilter[]{new QFilter("name", "=", "Exempt")}));
    }

    @Test
    public void specialInvoiceRowOpensItsFilterSettingAndTakesItBack() throws Exception {
        // ruletype=private is passed as an open parameter alongside the create org.
        r.act("open", "tcvat_rule_income", "createorg=11", "ruletype=private");
        // the other-invoice and uninvoiced panels stay hidden until their ticks are set
        assertEquals(Boolean.FALSE, r.getView().getVisible().get("advconap11"));
        r.act("set", "taxrate", "113");
        r.act("do", "newinvoiceentry");
        // A new special-invoice row shows the header rate as the text "13%".
        assertEquals("13%", r.getView().getModel().getValue("invoicetaxrate", 0));
        // Opening the filter setting before the row has a source gives a tip and no form.
        String printed = r.act("do", "invoicesetting");
        assertTrue(printed, printed.contains("tip: 请先选择数据源。"));

        r.act("set", "table12", SIM_VAT, "0");
        String filter = (String) r.getView().getModel().getValue("invoicefiltercondition", 0);
        // Picking the source builds a default filter: the special electronic invoice types first,
        // then the 13% rate.
        assertTrue(filter, filter.startsWith("发票类型.名称 在……中 增值税电子专用发票") && filter.contains("税率 等于 13%"));
        printed = r.act("do", "invoicesetting");
        assertTrue(printed, printed.contains("form: bdtaxr_filtercondition"));
        // Index 0 is the first form shown in this test, the filter setting page; its custom params
        // carry the invoice entity, the special-only flag and org 11.
        FormShowParameter page = r.getView().getShownForms().get(0);
        assertEquals("sim_vatinvoice", page.getCustomParam("entityNumber"));
        assertEquals("true", page.getCustomParam("only_special"));
        assertEquals("11", page.getCustomParam("orgid"));

        // Simulates the filter page closing with its return JSON; only filterdescription is
        // written back to the row.
        r.act("closed", "invoicesetting", "{\"filterdescription\": \"发票状态 等于 正常\", \"filtervalue\": \"{}\"}");
        assertEquals("发票状态 等于 正常", r.getView().getModel().getValue("invoicefiltercondition", 0));

        // the other-invoice tax rows go when their tick is taken off
        r.act("set", "qtfpseqs", "true");
        r.act("do", "newentry11");
        // Clearing the other-invoice tick empties the rows of entryentity11 added while it was
        // set.
        r.act("set", "qtfpseqs", "false");
        assertEquals(0, r.getView().getModel().getEntryRowCount("entryentity11"));
    }

    @Test
    public void enablingOffersToEnableTheLinkedUninvoicedIncomeRule() throws Exception {
        // pkid opens a stored rule (301) rather than a new one.
        r.act("open", "tcvat_rule_income", "pkid=301");
        String printed = r.act("do", "enable");
        assertTrue(printed, printed.contains("confirm: 是否同时启用关联的未开票收入台账规则？ [enable]"));

        printed = r.act("confirm", "enable", "Yes");
        assertTrue(printed, printed.contains("success: 未开票收入规则启用成功。"));
        // Yes enabled the linked uninvoiced-income rule 401, stored with enable "1".
        assertEquals("1", BusinessDataServiceHelper.loadSingle(401L, "tcvat_rule_wkpsr").getString("enable"));
    }
}
