package kd.taxc.tcvat.business.service.transfer.apportion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.taxc.tcvat.business.service.transfer.apportion.task.ApportionRuleSettingTask;
import kd.taxc.tcvat.business.service.transfer.apportion.utils.InputApporitionUtils;

/**
 * The input-tax apportionment checks and rule amounts, called from the start as the input-apportionment list
 * calls them, on src/test/resources/apportion/apportion.json (org 1: March declared, April not; org 2: March not).
 */
public class ApportionChecksTest {
    private static final String UTILS = InputApporitionUtils.class.getName();
    private static final String LIST = "InputApportionListPlugin";

    private static String calculate(HostRunner r, String button, String rows) throws Exception {
        return r.act("call", UTILS + ".calculate", LIST, rows, button, "@view", "@plugin");
    }

    @Test
    public void aDeclaredPeriodIsRefusedOthersOpenTheCalculationOrAskFirst() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/apportion/apportion.json");
        r.act("open", "tcvat_input_apportion_list");
        String shown = calculate(r, "apportioncalculate",
                "{\"2,2024-03\": [{\"id\": 15, \"apportionstatus\": \"2\"}], \"1,2024-03\": [{\"id\": 11, \"apportionstatus\": \"2\"}]}");
        assertTrue(shown, shown.contains("error: 已选数据当中包含了已完成增值税申报的数据，已申报增值税的数据不允许操作分摊计算，请重新选择数据。"));
        assertFalse(shown, shown.contains("form: "));

        // nothing calculated yet: the calculation opens at once
        shown = calculate(r, "apportioncalculate",
                "{\"1,2024-04\": [{\"id\": 13, \"apportionstatus\": \"2\"}], \"2,2024-03\": [{\"id\": 15, \"apportionstatus\": \"2\"}]}");
        assertTrue(shown, shown.contains("form: tcvat_apportion_calculate (Modal) {source=apportioncalculate, idList=[13, 15]}"));
        // undoing what was never calculated
        shown = calculate(r, "undoapportion", "{\"1,2024-04\": [{\"id\": 13, \"apportionstatus\": \"2\"}]}");
        assertTrue(shown, shown.contains("tip: 已选数据未进行分摊计算，无需取消分摊。"));

        // a row calculated before: asked first, and Yes opens the calculation
        shown = calculate(r, "apportioncalculate",
                "{\"1,2024-04\": [{\"id\": 12, \"apportionstatus\": \"1\"}, {\"id\": 13, \"apportionstatus\": \"2\"}]}");
        assertTrue(shown, shown.contains("confirm: 已选数据当中包含了已完成分摊计算的数据，确定重新计算？ [apportioncalculate]"));
        assertFalse(shown, shown.contains("form: "));
        shown = r.act("call", UTILS + ".confirmCallBack", "Yes", "@view", "@plugin");
        assertTrue(shown, shown.contains("form: tcvat_apportion_calculate (Modal) {source=apportioncalculate, idList=[\"12\",\"13\"]}"));
    }

    /** The rule lines of a setting, each summing its source for the org and month given. */
    @Test
    public void eachRuleLineSumsItsSourceForTheMonthAndOrg() throws Exception {
        String line = "{\"table\": {\"id\": 900}, \"amountfield\": {\"id\": 90%d, \"fieldname\": \"amount\", \"fieldsubname\": \"items\"},"
                + " \"conditionjson\": \"%s\", \"datatype\": \"%s\", \"datadirection\": \"%s\", \"absolute\": false}";
        String goodsA = "{\\\"FilterRow\\\":[{\\\"FieldName\\\":\\\"items.goodscode\\\",\\\"CompareType\\\":\\\"105\\\",\\\"Value\\\":[{\\\"Value\\\":\\\"A\\\"}]}]}";
        String settings = "[" + String.format(line, 1, goodsA, "zjqs", "positive") + ", " + String.format(line, 2, "", "zjqs", "negative")
                + ", " + String.format(line, 3, "", "jsflqs", "positive") + "]";
        String shown = new HostRunner("src/test/resources/apportion/apportion.json").act("task", ApportionRuleSettingTask.class.getName(),
                settings, "{\"taxperiod\": \"2024-03\", \"org\": \"1\"}", "\"\"");
        // goods A of org 1 in March: 150; every line of March, taken negative: -180 (not April's, not org 2's);
        // a price-tax split with no rate set gives 0
        assertTrue(shown, shown.contains("task part 1: [{\"amount\":150},{\"amount\":-180},{\"amount\":0}]"));
    }
}
