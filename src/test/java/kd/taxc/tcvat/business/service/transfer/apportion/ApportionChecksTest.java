package kd.taxc.tcvat.business.service.transfer.apportion;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.transfer.apportion.task.ApportionRuleSettingTask;
import kd.taxc.tcvat.business.service.transfer.apportion.utils.InputApporitionUtils;

/** J71: the input-tax apportionment checks and rule amounts, as a caller uses them, on src/test/resources/j71/apportion.json. */
public class ApportionChecksTest {
    private static final String LIST = "InputApportionListPlugin";

    private DevFormView view;
    private final AbstractFormPlugin plugin = new AbstractFormPlugin() {
    };

    @Before
    public void load() throws Exception {
        new HostRunner("src/test/resources/j71/apportion.json");
        view = new DevFormView(new FormShowParameter());
    }

    /** The selected apportion rows by "org,period". */
    private static Map<String, DynamicObjectCollection> selected(String... periods) {
        Map<String, DynamicObjectCollection> map = new LinkedHashMap<>();
        for (String period : periods) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            rows.addAll(QueryServiceHelper.query("tcvat_input_apportion", "id,apportionstatus",
                    new QFilter[]{new QFilter("taxperiod", "=", period)}));
            map.put("1," + period, rows);
        }
        return map;
    }

    @Test
    public void aDeclaredPeriodIsRefusedOthersOpenTheCalculationOrAskFirst() {
        InputApporitionUtils.calculate(LIST, selected("2024-04", "2024-03"), "apportioncalculate", view, plugin);
        assertEquals(Arrays.asList("error: 已选数据当中包含了已完成增值税申报的数据，已申报增值税的数据不允许操作分摊计算，请重新选择数据。"), view.getShown());
        view.getShown().clear();

        // nothing calculated yet: the calculation opens at once
        InputApporitionUtils.calculate(LIST, selected("2024-05"), "apportioncalculate", view, plugin);
        assertEquals("tcvat_apportion_calculate", view.getShownForms().get(0).getFormId());
        assertEquals(Arrays.asList("13", "14"), view.getShownForms().get(0).getCustomParam("idList"));
        // undoing what was never calculated
        InputApporitionUtils.calculate(LIST, selected("2024-05"), "undoapportion", view, plugin);
        assertEquals("tip: 已选数据未进行分摊计算，无需取消分摊。", view.getShown().get(1));

        // April was calculated before: asked first, and Yes opens the calculation
        InputApporitionUtils.calculate(LIST, selected("2024-04"), "apportioncalculate", view, plugin);
        assertEquals("confirm: 已选数据当中包含了已完成分摊计算的数据，确定重新计算？ [apportioncalculate]", view.getShown().get(2));
        ConfirmCallBackListener asked = view.getConfirms().get(0);
        InputApporitionUtils.confirmCallBack(new MessageBoxClosedEvent(view, asked.getCallBackId(), MessageBoxResult.Yes,
                asked.getCustomValue()), view, plugin);
        FormShowParameter opened = view.getShownForms().get(1);
        assertEquals("apportioncalculate", opened.getCustomParam("source"));
        assertEquals("[\"12\"]", String.valueOf(opened.getCustomParam("idList")));
    }

    @Test
    public void eachRuleLineSumsItsSourceForTheMonthAndOrg() {
        DynamicObjectCollection settings = BusinessDataServiceHelper.loadSingle(950L, "tcvat_rule_apportion")
                .getDynamicObjectCollection("entryentity");
        Map<String, Object> params = new HashMap<>();
        params.put("taxperiod", "2024-03");
        params.put("org", "1");
        ApportionRuleSettingTask task = new ApportionRuleSettingTask(settings, params, "");
        List<String> amounts = new ArrayList<>();
        for (List<DynamicObject> batch : task.getValue()) {
            for (DynamicObject line : task.executor(batch)) {
                amounts.add(((BigDecimal) line.get("amount")).stripTrailingZeros().toPlainString());
            }
        }
        // goods A in March: 150; every line, taken negative: -180; a price-tax split with no rate set gives 0
        assertEquals(Arrays.asList("150", "-180", "0"), amounts);
    }
}
