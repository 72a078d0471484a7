/*
 * Runs a pop-up editor for one adjusted cell of a tax draft, with a rule adjustment row (card row
 * 0) and a manual adjustment row (card row 1). On creation, the subclass's queryRightList fills
 * the detail grid and returns the origin amount. queryAdjustAmount then loads the latest saved
 * adjustments into the page cache, and setCardContent builds both card rows from that cache. Edits
 * keep each row's adjustment, total and the header sum in step and set a dirty flag in the page
 * cache. Save either starts SaveFetchRuleTask in the background and polls it through client
 * callbacks, or, after the user confirms a negative total, calls SaveFetchRuleService.txUpdate
 * directly. Both save paths send the sums to the parent view, refresh the grandparent and close.
 * buildModelParam pairs the cached old values with the current card values, so it depends on that
 * row order and on queryAdjustAmount having run first.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.TzDialogValidHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.job.JobUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.SaveFetchRuleService;
import kd.taxc.tcvat.business.service.account.SaveFetchRuleTask;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.DraftFieldEnum;

/**
 * 调整入口 基础类 主要提供主表格数据bindData 已经设置相同初始化预设的公共方法 标准调整 和 手工调整的 初始化由 子类实现
 */
public abstract class AbstractEditPopFormPlugin extends AbstractFormPlugin implements EntryGridBindDataListener, HyperLinkClickListener {
    /**
     * Key of the card entry holding the two adjustment rows: index 0 is the rule row, index 1 the
     * manual row.
     */
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    /**
     * Optional flag on detail grid rows; hyperLinkClick passes it on only when the row's type has
     * this property.
     */
    protected static final String DIFFERENCE_INVOICE = "differenceinvoice";
    /**
     * Created on first use by getSaveFetchRuleService and bound to this form's id.
     */
    private SaveFetchRuleService saveFetchRuleService;
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The detail grid may be absent from a form layout, so the hyperlink listener is added
        // only when the control exists.
        EntryGrid entryGrid = this.getControl("entryentity");
        if(entryGrid!=null)
        {
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters here: queryRightList must return the origin amount before setCardContent
        // builds the rows, and setVisible must run after the rows exist because it loops over the
        // current card row count.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        BigDecimal detailAmountSum =  queryRightList(customParams);
        setCardContent(customParams,detailAmountSum);
        setVisible(customParams);
    }

    private void setVisible(Map<String, Object> customParams) {
        // A missing "operation" param counts as "edit"; any other value disables the five editable
        // card fields on every card row.
        String operation = (String) customParams.getOrDefault("operation","edit");
        if(!"edit".equals(operation)){
            CardEntry entry = this.getControl(ENTRYENTITY_CARD);
            int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY_CARD);
            for (int i = 0; i <rowCount ; i++) {
                entry.setChildEnable(Boolean.FALSE,i,new String[]{"carditemname","cardtaxorg","cardadjustamount","cardtotalamount","cardtzsm"});
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Selects the rule row as the active card. setCardContent has always created it by the
        // time data is bound.
        CardEntry entryentitycard =  this.getControl(ENTRYENTITY_CARD);
        entryentitycard.selectCard(0);
        entryentitycard.selectRowsChanged(Collections.singletonList(0),null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any property change marks the page dirty; the save operation closes without saving when
        // this flag is absent.
        this.getPageCache().put("isChanged","1");
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so the row index comes from that change.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // A change to otheradjustamount only refreshes the header sum; the two card fields also
        // recompute their counterpart first.
        if (DraftConstant.CARDADJUSTAMOUNT.equals(name) || DraftConstant.CARDTOTALAMOUNT.equals(name) || "otheradjustamount".equals(name)) {
            // Adjustment changed: total = origin + adjustment, e.g. origin 100 and adjustment 20
            // give total 120.
            if(DraftConstant.CARDADJUSTAMOUNT.equals(name)){
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount1 = (BigDecimal) getModel().getValue(DraftConstant.CARDORIGINAMOUNT, rowIndex);
                this.getModel().setValue(DraftConstant.CARDTOTALAMOUNT, adjustamount.add(amount1), rowIndex);
            }
            // Total changed: adjustment = total − origin, e.g. origin 100 and total 90 give
            // adjustment −10.
            if(DraftConstant.CARDTOTALAMOUNT.equals(name)){
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount1 = (BigDecimal) getModel().getValue(DraftConstant.CARDORIGINAMOUNT, rowIndex);
                this.getModel().setValue(DraftConstant.CARDADJUSTAMOUNT, totalamount.subtract(amount1), rowIndex);
            }
            refreshAdjustSumAmount();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only Donothing operations are handled, keyed by "save" or "cancel".
        if (args.getSource() instanceof Donothing ) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if ("save".equals(((Donothing) args.getSource()).getOperateKey())) {
                // An untouched form is closed without any save.
                if (!"1".equals(this.getPageCache().get("isChanged"))) {
                    //单据没有发生修改直接关闭表单
                    close();
                    return;
                }
                // A false result from the helper stops the save. The helper receives the card
                // entry with its explanation, total and origin fields.
                if (!TzDialogValidHelper.validTzsmMustInput(this, ENTRYENTITY_CARD, DraftConstant.CARDTZSM, DraftConstant.CARDTOTALAMOUNT, DraftConstant.CARDORIGINAMOUNT)) {
                    return;
                }
                // check returns true either when the draft or its declaration is already submitted
                // or audited, or when it has opened the negative-total confirmation. In the second
                // case the save continues in confirmCallBack instead of here.
                if(check(customParams)){
                    return;
                }
                // The flag is cleared only once the checks pass, so a check that stops the save
                // keeps the dirty mark.
                this.getPageCache().remove("isChanged");

                /*
                    通过后台异步任务执行保存，
                    任务执行完成后通过ClientCallBack回客户端处理数据
                 */
                Map<String, Object> params = new HashMap<>(16);
                params.put("customParams", customParams);
                params.put("modelParam", buildModelParam());
                params.put("formId", this.getView().getFormShowParameter().getFormId());
                String taskName = ResManager.loadKDString("数据保存执行进度","AbstractEditPopFormPlugin_11", "taxc-tcvat", new Object[0]);
                String taskClassName = SaveFetchRuleTask.class.getName();
                String taskId = JobUtils.dispatch(getView(), params, taskName, taskClassName);
                // The task id is kept in the page cache so clientCallBack can query the task's
                // state.
                this.getPageCache().put("taskId", taskId);
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("请稍等......","AbstractEditPopFormPlugin_12", "taxc-tcvat", new Object[0])));
                // The first status check runs one second after dispatch.
                this.getView().addClientCallBack("saveCallBack", 1000);
            } else if ("cancel".equals(((Donothing) args.getSource()).getOperateKey())) {
                //关闭当前框窗口
                close();
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (StringUtil.equals(e.getName(), "saveCallBack")) {
            // A null task info is treated like a running task, so polling simply continues.
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.getPageCache().get("taskId"));
            if (taskInfo != null && taskInfo.isTaskEnd()) {
                //后台任务执行完，隐藏等待框
                refresh();
                // The loading mask is hidden and shown again so it stays visible while
                // doSaveOperate and close run.
                this.getView().hideLoading(true);
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("请稍等......","AbstractEditPopFormPlugin_12", "taxc-tcvat", new Object[0])));
                doSaveOperate();
                //关闭当前框窗口
                close();
            } else {
                //后台任务执行中，每0.5s重新检查一次；
                this.getView().addClientCallBack("saveCallBack", 500);
                // Each further check re-registers the callback for 500 ms, so polling continues
                // until the task reports its end.
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("请稍等......", "AbstractEditPopFormPlugin_12", "taxc-tcvat", new Object[0])));
            }
        }
    }


    /**
     * Returns the edited sums to the parent view through this form's own custom params map.
     */
    public void doSaveOperate(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObjectCollection entryentitycard =getModel().getEntryEntity(ENTRYENTITY_CARD);
        // Sums the totals of both card rows, e.g. rule row total 120 and manual row total −5 give
        // "115". The key "adjustsumamout" is spelled as the parent reads it here.
        BigDecimal adjustsumamount = entryentitycard.stream().map(s -> s.getBigDecimal("cardtotalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Sums the adjustments only, e.g. 20 and −5 give "15", leaving out the origin amount.
        BigDecimal cardadjustamount = entryentitycard.stream().map(a -> a.getBigDecimal("cardadjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        customParams.put("adjustsumamout",adjustsumamount.toString());
        customParams.put("adjustamount",cardadjustamount.toString());
        this.getView().getParentView().returnDataToParent(customParams);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * Creates the service once per plugin instance, bound to the current form id; protected so
     * subclasses reuse the same instance.
     */
    protected SaveFetchRuleService getSaveFetchRuleService() {
        if (saveFetchRuleService == null) {
            String formId = this.getView().getFormShowParameter().getFormId();
            saveFetchRuleService = new SaveFetchRuleService(formId);
        }
        return saveFetchRuleService;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only detail rows that carry a data source "table" open anything; rows without one are
        // ignored.
        int rowIndex = evt.getRowIndex();
        DynamicObject selectedRow = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObject table = selectedRow.getDynamicObject("table");
        String detailId = selectedRow.getString("id");
        if(table != null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            FormShowParameter parameter = new FormShowParameter();
            String entityname = table.getString("entityname");
            // Without the source entity name the detail list cannot be opened, so a tip is shown
            // and nothing opens.
            if (StringUtils.isEmpty(entityname)) {
                String msg = ResManager.loadKDString("无法获取数据源实体名称。","AbstractEditPopFormPlugin_6", "taxc-tcvat", new Object[0]);
                this.getView().showTipNotification(msg);
                return;
            }
            // A missing business dimension is passed on as "0".
            parameter.setCustomParam("bizdimensionid",customParams.getOrDefault("bizdimensionid","0"));
            parameter.setCustomParam("caption",customParams.get("caption"));
            parameter.setCustomParam("entityname", entityname);
            parameter.setCustomParam("entityid", table.getString("id"));
            parameter.setCustomParam("conditionjson", selectedRow.getString("conditionjson"));
            if(selectedRow.containsProperty(DIFFERENCE_INVOICE)){
                parameter.setCustomParam(DIFFERENCE_INVOICE, selectedRow.getBoolean(DIFFERENCE_INVOICE));
            }
            parameter.setCustomParam("datasourceid", table.getLong("id"));
            parameter.setCustomParam("serialno", customParams.get("taxaccountserialno"));
            String updateDraft = (String)customParams.get("updateDraft");
            parameter.setCustomParam("draftEntry",updateDraft);
            parameter.setCustomParam("entityType",customParams.get("entry"));
            // The caller may supply the taxpayer type under either key; the camel-case key wins
            // when both are present.
            Object taxPayerType = customParams.get("taxPayerType");
            if (Objects.isNull(taxPayerType) ){
                taxPayerType = customParams.get("taxpayertype");
            }
            parameter.setCustomParam("taxPayerType",taxPayerType);

            parameter.setCustomParam("fieldName",customParams.get("fieldName"));

            // The org passed on depends on which draft summary opened this form. Deduction sums
            // take the row's sub-org, wait-deduct sums take the row's org, and account summaries
            // look the org up by the row's taxpayer name in the CHN taxation system. Every other
            // case, and a failed lookup, uses the caller's orgid.
            if(StringUtils.equals("tcvat_hz_deduction_sum",updateDraft)) {
                parameter.setCustomParam("orgid", selectedRow.getString("suborg.id"));
            } else if(StringUtils.equals("tcvat_hz_wait_deduct_sum",updateDraft)
                    || StringUtils.equals("tcvat_hzwaitdeduct_sum_jt",updateDraft)
                    || Objects.equals(DraftConstant.YBHZ_JZJT_JXSE_SUMMARY_SJJT,updateDraft)
                    || Objects.equals(DraftConstant.YBHZ_JZJT_JXSE_SUMMARY,updateDraft)){
                parameter.setCustomParam("orgid", selectedRow.getString("org.id"));
            } else if(StringUtils.equals("tcvat_hz_account_summary",updateDraft) || StringUtils.equals("tcvat_hz_account_sum_sjjt",updateDraft)) {
                String nsrmc = selectedRow.getString("nsrmc");
                TaxResult<DynamicObject> taxcOrg = TaxcOrgDataServiceHelper.queryTaxcOrgByNsrmc(nsrmc, TaxationsysMappingEnum.CHN.getId());
                if(taxcOrg != null && taxcOrg.isSuccess() && taxcOrg.getData() != null && taxcOrg.getData().get("org.id") != null) {
                    parameter.setCustomParam("orgid", taxcOrg.getData().getString("org.id"));
                } else {
                    parameter.setCustomParam("orgid", customParams.get("orgid").toString());
                }
            } else {
                parameter.setCustomParam("orgid", customParams.get("orgid").toString());
            }
            setPereiod(selectedRow,parameter);

            // The amount field name is passed only when the row type has "amountfield" and it is
            // filled.
            if(selectedRow.getDynamicObjectType().getProperties().containsKey("amountfield") ){
                DynamicObject amountfield = selectedRow.getDynamicObject("amountfield");
                if(amountfield!=null){
                    parameter.setCustomParam("amountName", amountfield.getString("fieldname"));
                }
            }
            parameter.setCustomParam("detailid",detailId);
            // Hook that lets subclasses add parameters after the common ones are set.
            addCustomParams(parameter.getCustomParams());
            // The detail list opens only when a grandparent view exists, because its start and end
            // dates are read from that view's params.
            if (this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null) {
                Map<String, Object> pParms = this.getView().getParentView().getParentView().getFormShowParameter().getCustomParams();
                parameter.setCustomParam("startDate", pParms.get("startDate"));
                parameter.setCustomParam("endDate", pParms.get("endDate"));
                parameter.setFormId("tcvat_draft_detail_list");
                parameter.getOpenStyle().setShowType(ShowType.NonModal);
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * Puts the row's period into the "taxperiod" param. "taxperiod" is preferred over "startdate",
     * and Date values are formatted as a month by DateUtils.formatMonth. With neither property on
     * the row, the param is set to null.
     */
    protected void setPereiod(DynamicObject selectedRow, FormShowParameter parameter) {
        DynamicObjectType dot = selectedRow.getDynamicObjectType();
        String tp = null;
        String periodKey = null;
        if(dot.getProperties().containsKey("taxperiod") ){
            periodKey = "taxperiod";
        } else if(dot.getProperties().containsKey("startdate") ){
            periodKey = "startdate";
        }
        if(StringUtils.isNotBlank(periodKey)){
            Object taxperiod = selectedRow.get(periodKey);
            if(taxperiod instanceof Date){
                tp = DateUtils.formatMonth(selectedRow.getDate(periodKey));
            }else{
                tp = selectedRow.getString(periodKey);
            }

        }
        parameter.setCustomParam("taxperiod",tp);
    }

    /**
     * Copies the draft purpose and accounting org of this form into the params of the form being
     * opened; subclasses may override it to add more.
     */
    protected void addCustomParams(Map<String, Object> customParams) {
        Map<String, Object> custom = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("draftpurpose",custom.get("draftpurpose"));
        customParams.put("accountorg",custom.get("accountorg"));
    }

    /**
     * Returns true when the save must stop here. The draft record comes from the prepay
     * declaration bill, matched by declaration serial number, for type "zzsyjskb", and otherwise
     * from the draft page chosen by TaxDeclareHelper, matched by bill number.
     */
    protected boolean check(Map<String, Object> customParams) {
        String draftnumber = (String)customParams.get("draftnumber");
        String templateType;
        DynamicObject draftObject;
        if("zzsyjskb".equals(customParams.get("taxpayertype"))){
            templateType = "zzsyjskb";
            QFilter draftNumberFilter =  new QFilter("declareserialno", "=", draftnumber);
            // Aliases skssqq and skssqz to startdate and enddate, so later code reads the same
            // fields as for ordinary drafts.
            draftObject =  QueryServiceHelper.queryOne("tcvat_prepay_declare_bill", "id,org,billstatus,skssqq as startdate,skssqz as enddate", new QFilter[]{draftNumberFilter});
        }else{
            QFilter draftNumberFilter =  new QFilter("billno", "=", draftnumber);
            draftObject =  QueryServiceHelper.queryOne(TaxDeclareHelper.getDraftQueryPage(draftnumber),TaxDeclareHelper.getDraftQueryFileds(draftnumber), new QFilter[]{draftNumberFilter});
            // The template type drops the "draft_" prefix of the stored template type; it stays
            // null when no draft is found.
            templateType = draftObject != null ?draftObject.getString("templatetype").replace("draft_",""):null;
        }
        // When no draft record exists, the status checks are skipped and only the negative-total
        // check applies.
        if (draftObject != null) {
            String billstatus = draftObject.getString("billstatus");
            if("C".equals(billstatus)){
                this.getView().showErrorNotification(ResManager.loadKDString("该组织数据已审核，不支持修改。","AbstractEditPopFormPlugin_3", "taxc-tcvat", new Object[0]));
                return true;
            }
            if("B".equals(billstatus)){
                this.getView().showErrorNotification(ResManager.loadKDString("该组织数据已提交，不支持修改。","AbstractEditPopFormPlugin_4", "taxc-tcvat", new Object[0]));
                return true;
            }
            // The declaration report is checked after the draft. For "zzsyjskb" it is read from
            // tcvat_nsrxx by serial number, otherwise by template type, org and the draft's date
            // range.
            DynamicObject declareReportStatus = null;
            if("zzsyjskb".equals(customParams.get("taxpayertype"))){
                declareReportStatus =  QueryServiceHelper.queryOne("tcvat_nsrxx", "billstatus",new QFilter[]{new QFilter("serialno", "=", draftnumber)});
            }else{
                declareReportStatus = StatusUtils.queryDeclareReport(templateType, draftObject.getString("org"),draftObject.getString("startdate"),draftObject.getString("enddate"));
            }
            if(declareReportStatus !=null){
                billstatus=declareReportStatus.getString("billstatus");
                if("B".equals(billstatus)
                        ||  "C".equals(billstatus)){
                    this.getView().showErrorNotification(ResManager.loadKDString("该组织申报表已提交或审核，不支持修改。","AbstractEditPopFormPlugin_5", "taxc-tcvat", new Object[0]));
                    return true;
                }
            }
        }
        // A negative adjusted sum, even −0.01, opens an OK/Cancel confirmation with callback id
        // "save" and stops this path; a zero sum passes.
        if (new BigDecimal(this.getModel().getValue(DraftConstant.ADJUSTSUMAMOUNT).toString()).doubleValue() < 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("save", this);
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("取消","AbstractEditPopFormPlugin_7", "taxc-tcvat", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("确定","AbstractEditPopFormPlugin_2", "taxc-tcvat", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("调整后的值小于0，请确认是否继续。","AbstractEditPopFormPlugin_1", "taxc-tcvat", new Object[0]);
            this.getView().showConfirm(msg, "",options, ConfirmTypes.Save,confirmCallBacks, btnNameMaps);

            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // After the user confirms a negative total, the save runs synchronously through txUpdate
        // rather than the background task, then the sums go to the parent and the form refreshes
        // and closes.
        if ("save".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            this.getSaveFetchRuleService().txUpdate(customParams,buildModelParam());
            doSaveOperate();
            refreshAndClose();
        }
    }

    /**
     * Pairs the old values cached by queryAdjustAmount with the current card values. The plain
     * adjustment key and tzsm0 read row 0 (rule), while "manualAdjustAmount" and tzsm1 read row 1
     * (manual); changing the row order in setCardContent breaks this mapping.
     */
    protected Map<String, Object> buildModelParam(){
        Map<String, Object> modelParam = new HashMap<>(16);
        modelParam.put("oldRuleAdjustAmount", this.getView().getPageCache().get("oldRuleAdjustAmount"));
        modelParam.put(DraftConstant.CARDADJUSTAMOUNT,getModel().getValue(DraftConstant.CARDADJUSTAMOUNT, 0));
        modelParam.put("oldManualAdjustAmount", this.getView().getPageCache().get("oldManualAdjustAmount"));
        modelParam.put("manualAdjustAmount",getModel().getValue(DraftConstant.CARDADJUSTAMOUNT, 1));
        modelParam.put("tzsm0",getModel().getValue(DraftConstant.CARDTZSM, 0));
        modelParam.put("oldRuleTzsm", this.getView().getPageCache().get("oldRuleTzsm"));
        modelParam.put("oldManualTzsm", this.getView().getPageCache().get("oldManualTzsm"));
        modelParam.put(DraftConstant.CARDORIGINAMOUNT,getModel().getValue(DraftConstant.CARDORIGINAMOUNT, 0));
        modelParam.put("tzsm1",getModel().getValue(DraftConstant.CARDTZSM, 1));
        modelParam.put(DraftConstant.ADJUSTSUMAMOUNT,getModel().getValue(DraftConstant.ADJUSTSUMAMOUNT));
        return modelParam;
    }


    /**
     * Implemented by subclasses to fill the detail grid; the returned sum becomes the rule row's
     * origin amount and the header's SUMAMOUNT.
     */
    protected abstract BigDecimal queryRightList(Map<String, Object> customParams);


    /**
     * Loads the latest saved adjustments for this draft cell and caches them as strings for
     * setCardContent and buildModelParam. Records match by draft type, by draft id (or by draft
     * number for "zzsybnsr"), by row code and by data status, which defaults to FINAL.
     */
    public void queryAdjustAmount(Map<String, Object> customParams) {
        QFilter draftTypeFilter = new QFilter("drafttype", "=", customParams.get("drafttype"));
        QFilter draftIdFilter = new QFilter("draftid", "=", customParams.get("id"));
        if("zzsybnsr".equals(customParams.get("taxPayerType"))){
            draftIdFilter = new QFilter("draftnumber", "=", customParams.get("draftnumber"));
        }
        String fieldName = DraftFieldEnum.mapping((String)customParams.get("drafttype"), (String)customParams.get("fieldName"));
        // When a row index is given, the row code comes from the prepay account naming of the
        // service. Otherwise the mapped field name is used with the optional "uniquekeyprefix" in
        // front.
        if(null != customParams.get("rowindex")){
            fieldName = this.getSaveFetchRuleService().prepayAccountFieldName(customParams);
        }else{
            fieldName = customParams.getOrDefault("uniquekeyprefix","") +
                    DraftFieldEnum.mapping((String)customParams.get("drafttype"), (String)customParams.get("fieldName"));
        }
        QFilter rowFilter = new QFilter("rowcode", "=", fieldName);
        QFilter datastatusFilter = new QFilter("datastatus", "=", customParams.getOrDefault("datastatus", DraftDynamicRowDTO.FINAL));
        DynamicObjectCollection collect = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "id,adjusttype,itemname,taxorg,tzszq,tzszh,tzsm,draftid,rowcode,originamount,draftnumber,drafttype,creator,createtime,taxorg_id,creator_id",
                new QFilter[]{draftTypeFilter, draftIdFilter, rowFilter,datastatusFilter});
        BigDecimal ruleAdjust = BigDecimal.ZERO;
        BigDecimal manualAdjust = BigDecimal.ZERO;
        BigDecimal originAmount = BigDecimal.ZERO;
        if (!CollectionUtils.isEmpty(collect)) {
            // Records are grouped by adjust type: "1" rule, "2" manual, "3" linked change.
            Map<String, List<DynamicObject>> adjustTypeMap = collect.stream().collect(Collectors.groupingBy(o -> o.getString("adjusttype")));
            List<DynamicObject> ruleList = adjustTypeMap.getOrDefault("1", new ArrayList(10));
            List<DynamicObject> manualList = adjustTypeMap.getOrDefault("2", new ArrayList(10));
            List<DynamicObject> relationChangeList = adjustTypeMap.getOrDefault("3", new ArrayList(10));
            //清除--并且财务组织为0的联动更改记录
            List<DynamicObject> ruleRelationChangeList = relationChangeList.stream().filter(r -> !"--".equals(r.getString("itemname")) || !"0".equals(r.getString("taxorg"))).collect(Collectors.toList());
            // Linked changes that survive the filter count as rule adjustments.
            if (!CollectionUtils.isEmpty(ruleList) || !CollectionUtils.isEmpty(ruleRelationChangeList)) {
                ruleList.addAll(ruleRelationChangeList);
                // Sorting by id in descending order picks the record with the largest id, e.g. of
                // rule ids 5 and 9, id 9 supplies the rule values.
                DynamicObject ruleObj = ruleList.stream().sorted((d1, d2) -> {
                    Long id1 = d1.getLong("id");
                    Long id2 = d2.getLong("id");
                    return id2.compareTo(id1);
                }).findFirst().get();
                ruleAdjust = ruleObj.getBigDecimal("tzszh");
                originAmount = ruleObj.getBigDecimal("originamount");
                this.getView().getPageCache().put("oldRuleTzsm", ruleObj.getString("tzsm"));
            }
            if (!CollectionUtils.isEmpty(manualList)) {
                DynamicObject manualObj = manualList.stream().sorted((d1, d2) -> {
                    Long id1 = d1.getLong("id");
                    Long id2 = d2.getLong("id");
                    return id2.compareTo(id1);
                }).findFirst().get();
                manualAdjust = manualObj.getBigDecimal("tzszh");
                // A manual record overwrites the origin amount taken from the rule record, so with
                // both present the origin comes from the manual one.
                originAmount = manualObj.getBigDecimal("originamount");
                this.getView().getPageCache().put("oldManualTzsm", manualObj.getString("tzsm"));
            }
            this.getView().getPageCache().put("originAmount",String.valueOf(originAmount));
        }else if(customParams.get("amount")!=null){
            this.getView().getPageCache().put("originAmount",customParams.get("amount").toString());
        }else
        {
            this.getView().getPageCache().put("originAmount",BigDecimal.ZERO.toString());
        }
        // Both old amounts are always cached, as "0" when no record of that type exists. The old
        // explanations are written only when a record is found.
        this.getView().getPageCache().put("oldRuleAdjustAmount", String.valueOf(ruleAdjust));
        this.getView().getPageCache().put("oldManualAdjustAmount", String.valueOf(manualAdjust));
    }

    /**
     * Builds the two card rows and the header sums from the cached old values. For example, origin
     * 100, rule 20 and manual −5 give a rule row total of 120, a manual row total of −5, and an
     * adjusted sum of 115.
     */
    private void setCardContent(Map<String, Object> customParams, BigDecimal detailAmountSum) {

        queryAdjustAmount(customParams);
        BigDecimal ruleAdjust = new BigDecimal(this.getView().getPageCache().get("oldRuleAdjustAmount"));
        String oldRuleTzsm = this.getView().getPageCache().get("oldRuleTzsm");
        BigDecimal manualAdjust = new BigDecimal(this.getView().getPageCache().get("oldManualAdjustAmount"));
        String oldManualTzsm = this.getView().getPageCache().get("oldManualTzsm");
        int index = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        this.getModel().setValue(DraftConstant.CARDCELLNAME, customParams.get("cellName"), index);
        this.getModel().setValue(DraftConstant.CARDITEMNAME, customParams.get("description"), index);
        this.getModel().setValue(DraftConstant.CARDTAXORG, customParams.get("orgid"), index);
        this.getModel().setValue(DraftConstant.CARDORIGINAMOUNT, detailAmountSum, index);
        this.getModel().setValue(DraftConstant.CARDADJUSTAMOUNT,ruleAdjust, index);
        this.getModel().setValue(DraftConstant.CARDTOTALAMOUNT, detailAmountSum.add(ruleAdjust), index);
        this.getModel().setValue(DraftConstant.CARDTZSM, oldRuleTzsm, index);


        // The manual row has no origin amount, so its total is set equal to its adjustment.
        int index1 = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        this.getModel().setValue(DraftConstant.CARDCELLNAME, ResManager.loadKDString("手工录入调整数值","AbstractEditPopFormPlugin_0", "taxc-tcvat", new Object[0]), index1);
        this.getModel().setValue(DraftConstant.CARDADJUSTAMOUNT, manualAdjust, index1);
        this.getModel().setValue(DraftConstant.CARDTOTALAMOUNT, manualAdjust, index1);
        this.getModel().setValue(DraftConstant.CARDTZSM, oldManualTzsm, index1);

        this.getModel().setValue(DraftConstant.SUMAMOUNT, detailAmountSum);
        this.getModel().setValue(DraftConstant.ADJUSTSUMAMOUNT, detailAmountSum.add(ruleAdjust).add(manualAdjust));
    }


    /**
     * Closes the parent view together with this pop-up, so a cancel or save leaves neither open.
     */
    private void close() {
        IFormView parentView = this.getView().getParentView();
        //将父窗口关闭
        parentView.close();
        //将主界面动作发送到母界面中
        this.getView().sendFormAction(parentView);

        //关闭当前框窗口
        this.getView().close();
    }
    /**
     * Refreshes the grandparent view unless it is the "bdtaxr_unideclare_multi" form, which is
     * skipped. This assumes that both a parent and a grandparent view exist.
     */
    private void refresh() {
        IFormView parentView = this.getView().getParentView();
        IFormView grandparentView = parentView.getParentView();
        if("bdtaxr_unideclare_multi".equals(grandparentView.getEntityId())){
            return;
        }
        grandparentView.invokeOperation("refresh");
        this.getView().sendFormAction(grandparentView);
    }
    /**
     * Used after the synchronous confirm-save path; the background path calls refresh and close
     * separately.
     */
    public void refreshAndClose(){
        refresh();
        close();
    }


    /**
     * Keeps the header adjusted sum equal to the sum of the card totals, i.e. origin + rule
     * adjustment + manual adjustment, the same value setCardContent sets initially.
     */
    private void refreshAdjustSumAmount() {
        DynamicObjectCollection entryentitycard =getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal adjustsumamount = entryentitycard.stream().map(s -> s.getBigDecimal(DraftConstant.CARDTOTALAMOUNT)).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue(DraftConstant.ADJUSTSUMAMOUNT,adjustsumamount);
    }
}
