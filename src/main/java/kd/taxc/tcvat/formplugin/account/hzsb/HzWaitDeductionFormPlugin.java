/*
 * Loads the pending input tax summary rows for one organisation and tax period into a tree grid
 * when the form is created, and opens a modal detail list when a hyperlinked cell is clicked.
 * afterCreateNewData reads the organisation, period strings, taxpayer type and draft metadata from
 * the form's custom parameters. It queries the account entity named by that metadata and keeps
 * only rows that have detail records and whose deduction type is in one business-definition group.
 * hyperLinkClick reuses the same custom parameters, plus the clicked row's serial number,
 * deduction type and cell value, to build the detail form's parameters.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.hzsb.WaitDeductionFormService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

/**
 * 待抵扣进项税额
 */
public class HzWaitDeductionFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {

    /**
     * Entry key of the tree grid, used for the control lookup, for row creation in the model and
     * as the entity name reported to the base class.
     */
    private static final String TREEENTRYENTITY = "treeentryentity";

    private static final String DRAFT_TYPE = "drafttype";

    /**
     * Custom parameter key holding the organisation id; the value must be parseable as a long.
     */
    private static final String ORG_ID = "orgid";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";

    /**
     * Field names read from each summary account row and written to grid columns with the same
     * keys.
     */
    private static final String DEDUCTION_TYPE = "deductiontype";
    private static final String SERIAL_NO = "serialno";
    private static final String COUNT = "count";
    private static final String AMOUNT = "amount";
    private static final String TAX_AMOUNT = "taxamount";

    /**
     * Used only to turn a clicked column key into a cell name for the detail form.
     */
    private WaitDeductionFormService waitDeductionFormService = new WaitDeductionFormService();

    @Override
    public void registerListener(EventObject e) {
        TreeEntryGrid entryGrid = getControl(TREEENTRYENTITY);
        entryGrid.summary();
        // Without this registration, clicks on hyperlinked cells would not reach hyperLinkClick.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();
        Object orgid = customParams.get(ORG_ID);
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // parseLong throws NumberFormatException if orgid is not numeric, and orgid.toString
        // throws NullPointerException if the parameter is missing.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        QFilter startDateFilter = new QFilter(START_DATE, ">=", DateUtils.getDayFirst(skssqq));
        // Both period bounds filter on the start date, so a row is selected when its start date
        // lies between the first moment of the period's first day and the last moment of its last
        // day.
        QFilter endDateFilter = new QFilter(START_DATE, "<=", DateUtils.getDayLast(skssqz));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", customParams.get("taxpayertype"));
        String deadLine = TaxDeclareHelper.getDeadLine(metaData.getDraftPurpose(), orgid.toString(), skssqq, skssqz);
        // A null deadline becomes an empty string, so only rows whose deadline equals that empty
        // value match.
        QFilter deadLineFilter = new QFilter("deadline", "=", Objects.isNull(deadLine) ? "" : deadLine);
        IDataModel model = this.getModel();
        // Ordering by start date and then deduction type fixes the order of rows in the grid.
        DynamicObjectCollection genericObjects = QueryServiceHelper.query(waitDeduction.getAccountMetaDataName(), MetadataUtil.getAllFieldToQuery(waitDeduction.getAccountMetaDataName()),
                new QFilter[]{orgFilter, startDateFilter, endDateFilter, taxpayertypeFilter, deadLineFilter}, START_DATE + "," + DEDUCTION_TYPE);
        // 只保留存在明细数据的汇总行
        List<DynamicObject> summary = genericObjects.stream().filter(obj -> {
            // This issues one existence query per summary row against the detail entity; rows
            // without any detail record are dropped.
            QFilter qFilter = new QFilter("taxaccountserialno", "=", obj.getString(SERIAL_NO));
            return QueryServiceHelper.exists(waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET), new QFilter[]{qFilter});
        }).collect(Collectors.toList());
        // 查询待抵扣进项
        QFilter ddkFilter = new QFilter("group.number","=","VAT_JXDK_DDK");
        // Ids of the business definitions in group VAT_JXDK_DDK; summary rows whose deduction type
        // is not among them are skipped in the loop below.
        DynamicObjectCollection bizDef = QueryServiceHelper.query("tpo_tcvat_bizdef", "id", new QFilter[]{ddkFilter});
        Set<Long> waitDeductSet = bizDef.stream().map(o->o.getLong("id")).collect(Collectors.toSet());
        // When no row survives, the grid stays empty, but the column visibility, collapse and
        // read-only settings below still apply.
        if (summary.size() > 0) {
            // rowIndex counts only created rows, not loop passes, so it always points at the row
            // just created. For example, with three summary rows where the second is skipped, data
            // goes to rows 0 and 1.
            int rowIndex = 0;
            // Values are set in init mode, and the grid is refreshed once by updateView after
            // endInit.
            model.beginInit();
            for (DynamicObject dynamicObject : summary) {
                long deductionTypeId = dynamicObject.getLong(DEDUCTION_TYPE);
                if (!waitDeductSet.contains(deductionTypeId)) continue;
                model.createNewEntryRow(TREEENTRYENTITY);
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("org", dynamicObject.get("org"), rowIndex);
                model.setValue("taxperiod", dynamicObject.getDate(START_DATE), rowIndex);
                model.setValue(SERIAL_NO, dynamicObject.get(SERIAL_NO), rowIndex);
                model.setValue(DEDUCTION_TYPE, deductionTypeId, rowIndex);
                Object count = dynamicObject.get(COUNT);
                Object amount = dynamicObject.get(AMOUNT);
                Object taxamount = dynamicObject.get(TAX_AMOUNT);

                model.setValue(COUNT, count, rowIndex);
                model.setValue(AMOUNT, amount, rowIndex);
                model.setValue(TAX_AMOUNT, taxamount, rowIndex);
                markEditCell(model, rowIndex, TREEENTRYENTITY);

                rowIndex++;
            }
            model.endInit();
            this.getView().updateView(TREEENTRYENTITY);
        }
        // The period column is shown only when the deadline equals "ajsb", ignoring case; a null
        // deadline hides it.
        getView().setVisible("ajsb".equalsIgnoreCase(deadLine), "taxperiod");
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        treeEntryGrid.setCollapse(true);
        // Unboxing requires the readonly parameter to be present; a missing value throws
        // NullPointerException here.
        boolean readonly = (boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            getView().setEnable(false, TREEENTRYENTITY);
        }
        // The base class's after-create handling runs last, after the rows exist.
        super.afterCreateData(null);
    }

    @Override
    protected String getEntityName() {
        return TREEENTRYENTITY;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The click source is expected to be an EntryGrid; its entry key and the row index locate
        // the clicked row.
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        int rowIndex = evt.getRowIndex();
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(entryKey, rowIndex);
        // 明细弹窗
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();
        Map<String, Object> customParams = new HashMap<>(16);
        // Here the deduction type is read as a referenced object and its id taken. Its
        // business-definition name is then fetched for the description and caption; queryOne must
        // find a row, or getString below fails.
        long deductiontype = selectedRow.getDynamicObject(DEDUCTION_TYPE).getLong("id");
        // 获取业务字典名称
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tcvat_bizdef", "name",
                new QFilter[]{new QFilter("id", "=", deductiontype)});
        customParams.put("draftpurpose", customParamMap.get("draftpurpose"));
        customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
        customParams.put("orgid", customParamMap.get("orgid"));
        customParams.put("id", this.getModel().getValue("id", rowIndex));
        // The clicked column key, such as amount or taxamount, is passed under both fieldName and
        // type.
        customParams.put("fieldName", fieldName);
        customParams.put("type", fieldName);
        customParams.put("draftnumber", customParamMap.get("draftnumber"));
        customParams.put("billstatus", customParamMap.get("billstatus"));
        customParams.put("description", dynamicObject.getString("name"));
        // The value passed is whatever the clicked cell holds, whichever column was clicked.
        customParams.put("amount", this.getModel().getValue(fieldName, rowIndex));
        customParams.put("drafttype", customParamMap.get("drafttype"));
        customParams.put("taxpayertype", customParamMap.get("taxpayertype"));
        customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET));
        // 待抵扣进项税额申报主表编码
        customParams.put("taxaccountserialno", selectedRow.getString(SERIAL_NO));
        customParams.put(DEDUCTION_TYPE, deductiontype);
        customParams.put("cellName", waitDeductionFormService.getCellName(fieldName));
        // The business-definition name replaces %s in the localised caption template.
        customParams.put("customCaption",
                String.format(ResManager.loadKDString("%s明细列表", "HzWaitDeductionFormPlugin_1",
                        "taxc-tcvat", new Object[0]), dynamicObject.getString("name")));
        // The form is modal, and this plugin is passed as the handler for its callbacks.
        PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
    }
}
