/*
 * Drives the declaration form for a surcharge distribution draft on the TSCOO1 multi-table model
 * by filling in the framework hooks of its base plugin. Custom parameters from the opening call
 * supply the org, period, draft number and draft purpose. getCustomOrg and initPeriod copy these
 * into the model and page cache, and later hooks read them back. The draft purpose defaults to
 * "nssb" and is resolved in one place, then fed into the request model, the draft unique key and
 * the main query filter so all three agree. The operation mode decides which controls init shows.
 */
package kd.taxc.tcvat.business.service.zlb;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 附加税费分配表插件
 */
public class FjsffpDeclarePlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {

    /**
     * Custom-parameter key that carries the draft number; initPeriod writes it into billno.
     */
    public static final String DRAFT_NUMBER = "draftnumber";

    @Override
    protected boolean isDefaultOrg() {
        return false;
    }

    @Override
    protected String getModelNumber() {
        return MultiTableEnum.TSCOO1.getModel();
    }

    @Override
    public String getTaxType() {
        return null;
    }

    @Override
    public String getTemplateType() {
        return "draft_zzsybnsr_ybhz_fjsffp";
    }

    @Override
    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        // Merges the business parameters into the request's extend params, creating a map when the
        // request has none. It marks "needremark" as "false" in both the extend params and the
        // business map, and fixes the template id here instead of looking it up.
        String operation = getOperation();
        Map<String, Object> extendParams = requestModel.getExtendParams();
        if (null == extendParams) {
            extendParams = new HashMap(1);
        }
        extendParams.putAll(getBizParams());
        extendParams.put("needremark", "false");
        requestModel.setTemplateId(2269687500349898752L);
        requestModel.setExtendParams(extendParams);
        requestModel.setOperation(operation);
        requestModel.getBusinessMap().put("needremark", "false");
        return requestModel;
    }

    private String getOperation() {
        // Resolves the view mode with rising priority: "read" by default, then the parent view's
        // "operation" custom parameter when a parent exists (a missing value falls back to
        // "read"), then a non-empty "operation" in this view's page cache. For example, a parent
        // set to "edit" with a cache set to "read" yields "read".
        String operation = "read";
        if (getView().getParentView() != null && getView().getParentView().getFormShowParameter() != null) {
            operation = (String) getView().getParentView().getFormShowParameter().getCustomParams().get("operation");
            operation = operation == null ? "read" : operation;
        }
        String operationFromThisView = getView().getPageCache().get("operation");
        if (StringUtils.isNotEmpty(operationFromThisView)) {
            operation = operationFromThisView;
        }
        return operation;
    }

    @Override
    protected String[] getTaxLimits() {
        // Period lengths this form accepts, from month to year.
        return new String[]{"month", "season", "halfyear", "year"};
    }

    @Override
    protected Long getCustomOrg(Map<String, Object> customParams) {
        //设置默认组织
        String paramOrg = (String) customParams.get("orgid");
        // The "orgid" parameter must be a decimal string, because Long.parseLong throws on null or
        // non-numeric text. The id is also cached, since getUniKey reads the org from the page
        // cache and not from the model.
        Long orgId = Long.parseLong(paramOrg);
        getModel().setValue("org", orgId);
        getPageCache().put("orgid", String.valueOf(orgId));
        return orgId;
    }

    /**
     * 暂存草稿状态唯一，组织+期间+模板+草稿用途唯一
     */
    @Override
    protected String getUniKey() {
        String draftpurpose = getDraftPurpose();
        String orgId = getPageCache().get("orgid");
        String skssq = DateUtils.format((Date) getModel().getValue("skssqq"));
        String skssz = DateUtils.format((Date) getModel().getValue("skssqz"));
        // Example: org 100 with purpose "nssb" gives
        // "100_<skssqq>_<skssqz>_draft_zzsybnsr_ybhz_fjsffp_nssb", with both dates formatted by
        // DateUtils. The same org and period can therefore hold one draft per purpose.
        return String.format("%s_%s_%s_%s_%s", orgId, skssq, skssz, getTemplateType(), draftpurpose);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void init() {
        //隐藏数据面板和附件面板
        getView().setVisible(false, "dataflex", "attachmentflex");
        //仅编辑态显示颜色标识、重新获取数据按钮
        getView().setVisible("edit".equals(getOperation()), "flexpanelap4", "regetdata");
    }

    @Override
    protected boolean viewDialog() {
        return Boolean.FALSE;
    }

    @Override
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {

    }

    @Override
    public void initPeriod(IDataModel dataModel, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        String draftNumber = (String) customParams.get(DRAFT_NUMBER);
        String draftpurpose = (String) customParams.get("draftpurpose");
        pageCache.put("draftpurpose", draftpurpose);

        // Both dates are parsed as yyyy-MM-dd, and the raw strings are cached alongside the parsed
        // model values.
        Date startDate = DateUtils.stringToDate2(skssqq, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate2(skssqz, "yyyy-MM-dd");

        getModel().setValue("skssqq", startDate);
        getPageCache().put("skssqq", skssqq);
        getModel().setValue("skssqz", endDate);
        getPageCache().put("skssqz", skssqz);
        getModel().setValue("billno", draftNumber);
        getPageCache().put("billno", draftNumber);
        // Clears the changed flag so that filling in these initial values does not count as a user
        // edit.
        getModel().setDataChanged(false);
    }

    @Override
    protected Map<String, String> getBizParams() {
        //返回业务参数
        Map<String, String> bizParam = new HashMap<>(1);
        bizParam.put("draftpurpose", getDraftPurpose());
        return bizParam;
    }

    @Override
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        String draftpurpose = getDraftPurpose();
        customParams.put("draftpurpose", draftpurpose);
        return customParams;
    }

    private String getDraftPurpose() {
        Map<String, Object> params = getView().getFormShowParameter() == null ? new HashMap<>() : getView().getFormShowParameter().getCustomParams();
        // Falls back to "nssb" when the form has no show parameter or no "draftpurpose" entry.
        return (String) params.getOrDefault("draftpurpose", "nssb");
    }

    @Override
    protected QFilter getDeclareMainQueryParams() {
        // Matches on the period end date and draft purpose only; the filter itself holds no org or
        // template condition.
        String draftPurpose = getDraftPurpose();
        return new QFilter("skssqz", "=", this.getModel().getValue("skssqz"))
                .and("draftpurpose", "=", draftPurpose);
    }
}
