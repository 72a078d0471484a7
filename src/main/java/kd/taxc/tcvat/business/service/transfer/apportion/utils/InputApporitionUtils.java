/*
 * Checks selected input-apportionment records before the apportionment-calculation or
 * undo-apportionment button acts, then opens the calculation form modally, asks for confirmation,
 * or shows a notification. calculate takes records grouped under "orgId,yyyy-MM" keys and looks
 * for a declared VAT filing for each group. It stops at the first blocked group, otherwise pools
 * the records and uses their ids for the next step. When confirmation is needed, confirmTips
 * carries the ids as JSON in the message box and uses the button key as callback id. The hosting
 * plugin must pass the closed event to confirmCallBack, which opens the same form with those ids.
 */
package kd.taxc.tcvat.business.service.transfer.apportion.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

/**
 * description 进项分摊-分摊计算校验
 */
public class InputApporitionUtils {
    /**
     * Splits each dataMap key into organisation id (first part) and tax period (second part).
     */
    private static final String FIELD_SEPARATER = ",";
    /**
     * 按钮标识：取消分摊
     */
    private static final String BUTTON_UNSIGN_KEY = "undoapportion";
    /**
     * 按钮标识：分摊计算
     */
    private static final String BUTTON_SIGN_KEY = "apportioncalculate";
    /**
     * 进项分摊计算表单标识
     */
    private static final String INPUT_INVOICE_ROLLOUT_FORM_ID = "tcvat_apportion_calculate";

    /**
     * itemKey selects calculation or undo; any other key never opens the form or a confirmation.
     * type "InputApportionListPlugin" changes how declared groups and undo refusals are reported.
     */
    public static void calculate(String type, Map<String, DynamicObjectCollection> dataMap,String itemKey, IFormView getView,IFormPlugin plugin) {
        //1.如果勾增值税纳税申报数据 纳税申报表状态已申报，提示：已选数据当中包含了已完成增值税申报的数据，已申报增值税的数据不允许操作分摊计算，请重新选择数据。
        //2.包含已分摊计算的数据时，提示：已选数据当中包含了已完成分摊计算的数据，确定重新计算？
        //3.提示：取消分摊后，已选数据的分摊过程数据以及标识记录数据将被清空，确认取消分摊吗？
        DynamicObjectCollection collections = new DynamicObjectCollection();
        // 组织-税款所属期
        for (Map.Entry<String, DynamicObjectCollection> entry : dataMap.entrySet()) {
            String value = entry.getKey();
            // For a key like "100,2021-02", orgId is "100", startDate is the 1st and endDate the
            // 28th. A key without a comma throws ArrayIndexOutOfBoundsException, and a non-numeric
            // org makes Long.parseLong throw below.
            String orgId = value.split(FIELD_SEPARATER)[0];
            String taxPeriod = value.split(FIELD_SEPARATER)[1];
            // 起始期
            String startDate = DateUtils.getFirstDateOfMonthStr(DateUtils.stringToDate(taxPeriod, "yyyy-MM"), "yyyy-MM-dd");
            // 结束期
            String endDate = DateUtils.getLastDateOfMonthStr(DateUtils.stringToDate(taxPeriod, "yyyy-MM"), "yyyy-MM-dd");
            QFilter orgidFilter = new QFilter("org", "=", Long.parseLong(orgId));
            QFilter typeFilter = new QFilter("type", "=", "zzsybnsr");
            // The filing start must equal the month's first day exactly, while the end only needs
            // to fall on or before its last day.
            QFilter startDateFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(startDate));
            QFilter endDateFilter = new QFilter("skssqz", "<=", DateUtils.stringToDate(endDate));
            QFilter declareStatus = new QFilter("declarestatus", "=", "declared");
            // Any returned row means this org and month already has a declared general-taxpayer
            // filing, so the group is blocked.
            DynamicObjectCollection collection = QueryServiceHelper.query("tcvat_nsrxx", "declarestatus,org,id",
                    new QFilter[]{orgidFilter,typeFilter,startDateFilter,endDateFilter,declareStatus});
            if (collection.size() > 0) {
                // For the list plugin the error wording depends on which button was pressed, and
                // either one ends the whole check at once.
                if ("InputApportionListPlugin".equals(type)) {
                    // 进项分摊清单
                    if (StringUtils.equals(itemKey,BUTTON_SIGN_KEY)) {
                        getView.showErrorNotification(ResManager.loadKDString("已选数据当中包含了已完成增值税申报的数据，已申报增值税的数据不允许操作分摊计算，请重新选择数据。", "InputApporitionUtils_0", "taxc-tcvat", new Object[0]));
                        return;
                    }else if (StringUtils.equals(itemKey,BUTTON_UNSIGN_KEY)) {
                        getView.showErrorNotification(ResManager.loadKDString("已选数据当中包含了已完成增值税申报的数据，已申报增值税的数据不允许操作取消分摊，请重新选择数据。", "InputApporitionUtils_1", "taxc-tcvat", new Object[0]));
                        return;
                    }
                    // With any other itemKey from the list plugin, a declared group is skipped
                    // silently: its records are left out and the loop moves on.
                    continue;
                }else{
                    // Every other caller type is blocked with the calculation message, whatever
                    // the button.
                    getView.showErrorNotification(ResManager.loadKDString("已选数据当中包含了已完成增值税申报的数据，已申报增值税的数据不允许操作分摊计算，请重新选择数据。", "InputApporitionUtils_0", "taxc-tcvat", new Object[0]));
                    return;
                }
            }
            // Only groups without a declared filing add their records to the pool.
            collections.addAll(entry.getValue());
        }
        Map<String, Object> customParams = new HashMap<>(16);
        List<String> idList = new ArrayList<>();
        // An empty pool, from an empty dataMap or all groups skipped, ends with no form, dialog or
        // message.
        if (collections.size() > 0) {
            for (DynamicObject object : collections) {
                idList.add(object.getString("id"));
            }
            if (StringUtils.equals(itemKey, BUTTON_SIGN_KEY)) {
                boolean flag = true;
                for (DynamicObject object : collections) {
                    // One record with status "1" is enough to ask before recalculating.
                    if ("1".equals(object.getString("apportionstatus"))) {
                        flag = false;
                        break;
                    }
                }
                // 全部未处理
                if (flag) {
                    // "source" tells the calculation form which button opened it. confirmCallBack
                    // fills the same two keys.
                    customParams.put("source", itemKey);
                    customParams.put("idList", idList);
                    PageShowCommon.showForm(ShowType.Modal, INPUT_INVOICE_ROLLOUT_FORM_ID, getView, customParams, plugin);
                }else{
                    // The ids travel as JSON text because the confirm dialog carries a single
                    // string value.
                    confirmTips(itemKey, JsonUtil.toJson(idList), getView, plugin);
                }
            }
            // 取消分摊
            if (StringUtils.equals(itemKey, BUTTON_UNSIGN_KEY)) {
                // 未进行分摊计算的数据无法进行取消分摊
                boolean flag = true;
                // Any record with status "2" clears flag. The loop does not stop early, but the
                // outcome is the same.
                for (DynamicObject object : collections) {
                    // 未分摊
                    if ("2".equals(object.getString("apportionstatus"))) {
                        flag = false;
                    }
                }
                // The list plugin gets a softer tip notification here, and other callers get an
                // error notification.
                if (!flag) {
                    // 包含未分摊的数据
                    if ("InputApportionListPlugin".equals(type)) {
                        // 进项分摊清单
                        getView.showTipNotification(ResManager.loadKDString("已选数据未进行分摊计算，无需取消分摊。", "InputApporitionUtils_2", "taxc-tcvat", new Object[0]));
                    }else{
                        getView.showErrorNotification(ResManager.loadKDString("已选数据未进行分摊计算，无需取消分摊。", "InputApporitionUtils_2", "taxc-tcvat", new Object[0]));
                    }
                }else{
                    // Undo always goes through confirmation, even when every record is eligible.
                    confirmTips(itemKey, JsonUtil.toJson(idList), getView, plugin);
                }
            }
        }
    }

    private static void confirmTips(String itemKey, String customValue, IFormView getView,IFormPlugin plugin) {
        // itemKey becomes the callback id. confirmCallBack reads it back through getCallBackId and
        // passes it on as "source".
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(itemKey, plugin);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // Only the Cancel and Yes results get custom captions, and confirmCallBack acts only on
        // Yes.
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "InputApporitionUtils_3", "taxc-tcvat", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "InputApporitionUtils_4", "taxc-tcvat", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        // msg stays empty for any other itemKey, but calculate calls this only with the two button
        // keys.
        String msg = "";
        if (StringUtils.equals(BUTTON_SIGN_KEY, itemKey)) {
            msg = ResManager.loadKDString("已选数据当中包含了已完成分摊计算的数据，确定重新计算？", "InputApporitionUtils_5", "taxc-tcvat", new Object[0]);
        }
        if (StringUtils.equals(BUTTON_UNSIGN_KEY, itemKey)) {
            msg = ResManager.loadKDString("取消分摊后，已选数据的分摊过程数据以及标识记录数据将被清空，确认取消分摊吗？", "InputApporitionUtils_6", "taxc-tcvat", new Object[0]);
        }
        // customValue is attached to the dialog so the id list returns with the closed event.
        getView.showConfirm(msg,"", options, ConfirmTypes.Save, confirmCallBacks,btnNameMaps, customValue);
    }

    public static void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent,IFormView getView,IFormPlugin plugin){
        // Any other result, such as Cancel, closes the dialog with no further action.
        if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            String customVaule = messageBoxClosedEvent.getCustomVaule();
            // Parses the JSON array built by JsonUtil.toJson in calculate, so the ids stay strings
            // inside the JSONArray.
            JSONArray idArray = JSONObject.parseArray(customVaule);
            Map<String, Object> customParams = new HashMap<>(16);
            customParams.put("source",messageBoxClosedEvent.getCallBackId());
            customParams.put("idList", idArray);
            PageShowCommon.showForm(ShowType.Modal, INPUT_INVOICE_ROLLOUT_FORM_ID, getView, customParams, plugin);
        }
    }
}
