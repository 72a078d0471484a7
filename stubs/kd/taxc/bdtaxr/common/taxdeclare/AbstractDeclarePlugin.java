// Stand-in for the shared tax library's declaration wizard form plugin base (kd.taxc.bdtaxr): working replacement written from its subclass.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;

/**
 * A declaration wizard form: one page per step (the declare page map, "1".."n") shown in the
 * container "tabcontent", a status service telling how far the declaration got, a step bar
 * ("step1".."stepn") and the toolbar ("next", "submit", "unsubmit", "audit", "unaudit").
 */
public abstract class AbstractDeclarePlugin extends AbstractFormPlugin {
    private static final String CONTAINER = "tabcontent";

    private Map<String, DeclarePageType> declarePageMap = new LinkedHashMap<>();
    private Object statusService;

    public Map<String, DeclarePageType> getDeclarePageMap() {
        return declarePageMap;
    }

    public void setDeclarePageMap(Map<String, DeclarePageType> declarePageMap) {
        this.declarePageMap = declarePageMap == null ? new LinkedHashMap<>() : declarePageMap;
    }

    /** The service keeping the declaration's progress (steps done). */
    public Object getStatusService() {
        return statusService;
    }

    public void setStatusService(Object statusService) {
        this.statusService = statusService;
    }

    /** The template type of the declaration. */
    public abstract String getTemplateType();

    /** The form the declaration itself is edited in. */
    public String getDeclarePageEntity() {
        return "bdtaxr_declare_edit";
    }

    /** The opening parameters of a step page. */
    public abstract Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status,
            String focuspage);

    /** A check before moving to focusPage; false stops the move. */
    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
        return true;
    }

    /** Opens step focuspage for the org and the period in the page cache. */
    public boolean showInnerTbPage(String focuspage, String orgId) {
        if (!declarePageMap.containsKey(focuspage) || orgId == null) {
            return false;
        }
        String startdate = getPageCache().get("skssqq");
        String enddate = getPageCache().get("skssqz");
        String status = getPageCache().get("status") == null ? "0" : getPageCache().get("status");
        setButtonStyle(focuspage);
        FormShowParameter param = createShowParameter(focuspage, orgId, startdate, enddate, false);
        Map<String, Object> customParams = createCustomParams(orgId, startdate, enddate, status, focuspage);
        param.getCustomParams().putAll(customParams == null ? new HashMap<>() : customParams);
        getPageCache().put("declarepageid", param.getPageId());
        lightenForStatus(focuspage, status);
        getView().showForm(param);
        return true;
    }

    /**
     * The parameter of step focuspage's page: its form, shown in the container, with org, period,
     * template type, step and read-only flag.
     */
    protected FormShowParameter createShowParameter(String focuspage, String orgId, String startdate, String enddate, boolean readonly) {
        DeclarePageType pageType = declarePageMap.get(focuspage);
        FormShowParameter param = new FormShowParameter();
        param.setFormId(pageType == null ? getDeclarePageEntity() : pageType.getEntity());
        param.setParentPageId(getView().getPageId());
        param.setRootPageId(getView().getFormShowParameter().getRootPageId());
        param.setCustomParam("orgid", orgId);
        param.setCustomParam("skssqq", startdate);
        param.setCustomParam("skssqz", enddate);
        param.setCustomParam("templatetype", getTemplateType());
        param.setCustomParam("focuspage", focuspage);
        param.setCustomParam("readonly", readonly);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTAINER);
        return param;
    }

    /** Marks focuspage as the step shown and sets the toolbar for it. */
    protected void setButtonStyle(String focuspage) {
        getPageCache().put("focuspage", focuspage);
        setButtonVisible(focuspage);
    }

    /** Toolbar of a step: "next" before the last step, the workflow buttons on the last. */
    protected void setButtonVisible(String focuspage) {
        boolean last = focuspage.equals(String.valueOf(declarePageMap.size()));
        getView().setVisible(!last, "next");
        getView().setVisible(last, "submit", "unsubmit", "audit", "unaudit");
    }

    /** Shows the step bar at focuspage with status steps done. */
    protected void lightenForStatus(String focuspage, String status) {
        DeclareStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, getView());
    }

    /**
     * The declaration (tcvat_nsrxx) of the org, template type and period: "flag" whether there is
     * one, and its "id", "billstatus" and "declarestatus".
     */
    protected Map<String, Object> chooseDeclareFormByDataType(String orgId, String type, String startdate, String enddate) {
        Map<String, Object> result = new HashMap<>();
        result.put("flag", Boolean.FALSE);
        if (orgId == null || startdate == null || enddate == null) {
            return result;
        }
        DynamicObject declare = YbnsrService.queryYbnsr(orgId, type, startdate, enddate, null);
        if (declare != null) {
            result.put("flag", Boolean.TRUE);
            result.put("id", declare.getString("id"));
            result.put("billstatus", declare.getString("billstatus"));
            result.put("declarestatus", declare.getString("declarestatus"));
        }
        return result;
    }

    /** Opens the declaration of the type in its editing form (in the container) with the parameters. */
    protected void showDeclareEditingForm(String type, String formId, IFormView view, Map<String, Object> params) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getCustomParams().putAll(params);
        param.setCustomParam("type", type);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTAINER);
        getPageCache().put("declarepageid", param.getPageId());
        view.showForm(param);
    }

    /** The name of a declaration's state: declared, audited, submitted or saved. */
    protected String getStatusLocaleName(String declarestatus, String billstatus) {
        if ("declared".equals(declarestatus)) {
            return "申报";
        }
        if ("C".equals(billstatus)) {
            return "审核";
        }
        if ("B".equals(billstatus)) {
            return "提交";
        }
        return "保存";
    }

    /** Runs a workflow operation (submit, unsubmit, audit, unaudit) on the declaration. */
    public void submit(String key) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if (key == null) {
            return;
        }
        switch (key) {
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                submit(key);
                break;
            case "recalc":
                getView().showConfirm("重新计算将清空已生成的申报数据，确定要执行此操作？", MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("recalc", this));
                break;
            case "next": {
                String focus = getPageCache().get("focuspage") == null ? "1" : getPageCache().get("focuspage");
                String next = String.valueOf(Integer.parseInt(focus) + 1);
                String orgId = getPageCache().get("orgid");
                if (declarePageMap.containsKey(next) && orgId != null && checkBeforeNextStep(orgId, getPageCache().get("skssqq"),
                        getPageCache().get("skssqz"), getPageCache().get("status"), next)) {
                    showInnerTbPage(next, orgId);
                }
                break;
            }
            default:
                break;
        }
    }
}
