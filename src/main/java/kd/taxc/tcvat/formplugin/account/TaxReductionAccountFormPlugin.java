/*
 * Shows the tax reduction ledger records for one organisation, period range, taxpayer type and
 * deadline as grid rows, and lets the user drill into a row's current amount. When the form is
 * created, afterCreateNewData reads those values from the form's custom params, loads the matching
 * ledger records, copies them into entryentity rows and marks each row's editable cells. Clicking
 * a current amount link opens a modal detail form that carries the row's identifiers. When that
 * form closes with the "hyperLinkClick" action, closedCallBack queries the ledger again, deletes
 * the saved summary rows for the period, regroups the ledger rows and submits their save to a
 * thread pool.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.ReductionUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;

public class TaxReductionAccountFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {
    /**
     * Name of the only grid column whose hyperlink click opens the detail form.
     */
    private static final String FIELD_CURRENT_AMOUNT = "currentamount";

    @Override
    public void registerListener(EventObject e) {
        // Registering here sends clicks on entryentity links to hyperLinkClick below.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataInfo taxReductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getTaxReduction();
        // 纳税人类型
        String taxPayerType = (String) customParams.get("taxpayertype");
        // 组织id
        Object orgid = customParams.get("orgid");
        // 税款所属期起
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        // 税款所属期止
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // Draft number defaults to empty and is used only as the first part of each row's unique
        // key prefix.
        String draftnumber = (String) customParams.getOrDefault("draftnumber", "");
        Object deadLine = customParams.get("deadLine");

        // orgid must be present and numeric: a null value throws on toString and a non-numeric one
        // makes Long.parseLong throw.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // A missing deadline is matched as an empty string, so records stored with an empty
        // deadline are found.
        QFilter deadLineFilter = new QFilter("deadline", "=", Objects.isNull(deadLine) ? "" : deadLine);
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        // Records saved under either form of the taxpayer type match, for example "zzsybnsr"
        // matches both "zzsybnsr" and "ybnsr"; a null type throws here.
        QFilter taxPayerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
        IDataModel model = this.getModel();
        // Full objects are loaded rather than flat query rows, so the reference fields taxitem,
        // taxplan, bizdimension and accountorg can be read as objects below; results are ordered
        // by period, then reduction code.
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(taxReductionMetaData.getAccountMetaDataName(), "id,ruleid,taxperiod,serialno,description,taxreductioncode,taxreductionname,taxreductiontype,islevyrefund,taxitem,currentamount,accountorg,taxplan,bizdimension",
                new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter, taxPayerTypeFilter}, "taxperiod,taxreductioncode");
        if (genericObjects.length > 0) {
            // beginInit and endInit enclose the bulk fill so the per-cell setValue calls happen in
            // init mode, and updateView then redraws the grid once.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", genericObjects.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("ruleid", dynamicObject.get("ruleid"), rowIndex);
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("description", dynamicObject.get("description"), rowIndex);
                model.setValue("taxreductioncode", dynamicObject.get("taxreductioncode"), rowIndex);
                model.setValue("taxreductionname", dynamicObject.get("taxreductionname"), rowIndex);
                model.setValue("taxreductiontype", dynamicObject.get("taxreductiontype"), rowIndex);
                model.setValue("islevyrefund", dynamicObject.get("islevyrefund"), rowIndex);
                // Reference columns are written as ids, with 0 standing for an empty tax item,
                // business dimension or accounting org.
                model.setValue("taxitem", null == dynamicObject.getDynamicObject("taxitem") ? 0L : dynamicObject.getDynamicObject("taxitem").getLong("id"), rowIndex);
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                model.setValue("taxplan", null != dynamicObject.getDynamicObject("taxplan") ? dynamicObject.getDynamicObject("taxplan").getString("id") : "", rowIndex);
                Long bizdimension = null != dynamicObject.getDynamicObject("bizdimension") ? dynamicObject.getDynamicObject("bizdimension").getLong("id") : 0L;
                model.setValue("bizdimension", bizdimension, rowIndex);
                Long accountorg = null != dynamicObject.getDynamicObject("accountorg") ? dynamicObject.getDynamicObject("accountorg").getLong("id") : 0L;
                model.setValue("accountorg", accountorg, rowIndex);
                // The prefix combines draft number, org, period, accounting org, business
                // dimension and rule id, so the same rule in another period or dimension gets its
                // own key for markEditCell.
                String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber, String.valueOf(orgid), dynamicObject.getString("taxperiod"), String.valueOf(accountorg), String.valueOf(bizdimension),
                        dynamicObject.getString("ruleid"));
                markEditCell(uniquekeyprefix, model.getDataEntityType().getName(), rowIndex, "entryentity");
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }

        String accountOrg = (String) customParams.get("accountorg");
        String businessdimension = (String) customParams.get("businessdimension");
        // Accounting org and business dimension columns show only when the matching custom param
        // is the string "true".
        getView().setVisible("true".equals(accountOrg), "accountorg");
        getView().setVisible("true".equals(businessdimension), "bizdimension");
        // Levy-refund flag and tax item columns show only for the taxpayer type "zzsybnsr".
        getView().setVisible("zzsybnsr".equals(taxPayerType), "islevyrefund", "taxitem");
        // The period column shows only when the deadline is "ajsb" in any letter case; a null
        // deadline hides it.
        getView().setVisible("ajsb".equalsIgnoreCase(Objects.isNull(deadLine)?"":String.valueOf(deadLine)),"taxperiod");
        // Runs the parent's afterCreateData step last, after the rows have been filled.
        super.afterCreateData(null);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Reacts only to the callback registered by hyperLinkClick when it opened the detail form.
        if ("hyperLinkClick".endsWith(actionId)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String orgidStr = (String) customParams.get("orgid");
            // 税款所属期起
            String skssqqStr = (String) customParams.get("skssqq");
            String skssqzStr = (String) customParams.get("skssqz");
            // 纳税人类型
            String taxPayerType = (String) customParams.get("taxpayertype");
            Date skssqq = DateUtils.stringToDate(skssqqStr);
            // 税款所属期止
            Date skssqz = DateUtils.stringToDate(skssqzStr);
            Object deadLine = customParams.get("deadLine");
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgidStr));
            QFilter deadLineFilter = new QFilter("deadline", "=", deadLine == null ? "" : deadLine);
            QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
            QFilter taxPayerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
            // The engine model supplies the metadata names used below for the ledger, summary and
            // detail entities.
            TcvatEngineModel model = TaxDeclareHelper.buildEngineModel(orgidStr, skssqqStr, skssqzStr, taxPayerType, null, (String) customParams.get("draftpurpose"));
            // Queries every field of the ledger entity, using the same four filters as
            // afterCreateNewData, ordered by period.
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(model.getDraftMetaDataDTO().getTaxReduction().getAccountMetaDataName(),
                    MetadataUtil.getAllFieldToQuery(model.getDraftMetaDataDTO().getTaxReduction().getAccountMetaDataName()), new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter, taxPayerTypeFilter},
                    "taxperiod");
            if (genericObjects.size() > 0) {
                // 删除之前保存的数据，重新进行合并保存
                String taxperiod = skssqqStr.substring(0, 7);
                QFilter periodFilter = new QFilter("taxperiod", "=", taxperiod);
                // Existing summary rows are deleted first so that the regrouped rows saved below
                // replace them instead of adding to them.
                DeleteServiceHelper.delete(model.getDraftMetaDataDTO().getTaxReduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_TAX_REDUCETION_SUM), new QFilter[]{orgFilter, periodFilter, deadLineFilter});
                // The summary template type always carries the "zzs" prefix: "ybnsr" becomes
                // "zzsybnsr", and a type that already starts with "zzs" is kept.
                String templateType = "zzsybnsr";
                if (taxPayerType != null) {
                    if (taxPayerType.startsWith("zzs")) {
                        templateType = taxPayerType;
                    } else {
                        templateType = "zzs" + taxPayerType;
                    }
                }
                List<DynamicObject> groupSummaryDataList = ReductionUtils.groupSummaryData(templateType, model, genericObjects);
                if (!groupSummaryDataList.isEmpty()) {
                    // The save runs on a pool thread, so this callback returns before the summary
                    // rows are written.
                    ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
                }
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Values are read from the clicked row; a row with no business dimension gets the id "0".
        int rowIndex = evt.getRowIndex();
        String serialno = (String) this.getModel().getValue("serialno", rowIndex);
        String bizdimensionid = null != this.getModel().getValue("bizdimension", rowIndex) ? ((DynamicObject) getModel().getValue("bizdimension", rowIndex)).getString("id") : "0";
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        // Clicks on any other column do nothing.
        if (FIELD_CURRENT_AMOUNT.equals(fieldName)) {
            String caption = ResManager.loadKDString("减免税台账取数明细列表", "TaxReductionAccountFormPlugin_0", "taxc-tcvat", new Object[0]);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(caption);
            parameter.setFormId("tcvat_income_invoice_tab");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("taxaccountserialno", serialno);
            // The detail form receives both the reduction detail entity name and the ledger entity
            // name.
            parameter.setCustomParam("entry", metaData.getTaxReduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_TAX_REDUCTION_DETAIL));
            parameter.setCustomParam("updateDraft", metaData.getTaxReduction().getAccountMetaDataName());
            parameter.setCustomParam("orgid", customParamMap.get("orgid"));
            parameter.setCustomParam("id", getModel().getValue("id", rowIndex));
            parameter.setCustomParam("fieldName", fieldName);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期发生额", "TaxReductionAccountFormPlugin_1", "taxc-tcvat", new Object[0]));
            DynamicObject taxitem = (DynamicObject) this.getModel().getValue("taxitem", rowIndex);
            // The description passed on is the tax item's "value" field, or empty when the row has
            // no tax item.
            parameter.setCustomParam("description", null == taxitem ? "" : taxitem.getString("value"));
            parameter.setCustomParam("amount", getModel().getValue(fieldName, rowIndex));
            parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
            parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
            parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
            parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
            parameter.setCustomParam("taxPayerType", customParamMap.get("taxpayertype"));
            // A "0" dimension id is sent as a single space.
            parameter.setCustomParam("bizdimensionid", "0".equals(bizdimensionid) ? " " : bizdimensionid);
            Object taxperiod = getModel().getValue("taxperiod", rowIndex);
            // skssqq is set to the clicked row's own period, not the period start this form was
            // opened with.
            parameter.setCustomParam("skssqq", taxperiod);
            // The inherited helper adds further params for this row to the same map before the
            // form is shown.
            buildHyperLinkClickParam(parameter.getCustomParams(), rowIndex, "");
            // The action id given here is the one closedCallBack checks before it rebuilds the
            // summary.
            CloseCallBack closeCallBack = new CloseCallBack(this, "hyperLinkClick");
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }
    }
}
