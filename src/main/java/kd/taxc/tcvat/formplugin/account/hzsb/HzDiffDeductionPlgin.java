/*
 * Loads the difference-deduction drafts for one organisation, tax period, taxpayer type and
 * deadline into two grids, and keeps edits to them recorded and saved. On data creation, init
 * reads both draft sets with the same filters and fills "entryentity" (difference rows) and
 * "entryentity1" (deduction summary rows), then highlights cells edited before. packageData
 * changes how cells look when each grid renders, and hyperLinkClick opens a modal detail form
 * whose parameters depend on the clicked field. Editing "ynse" or "jzjtynse" saves the summary
 * grid and writes an edit record in a new transaction, then refreshes the view.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxRateConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.account.DiffDeductionService;
import kd.taxc.tcvat.business.service.account.RecordDraftModifyDataService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.TcvatDraftEditRecordEntity;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

public class HzDiffDeductionPlgin extends AbstractAccountingPlugin implements HyperLinkClickListener {

    /**
     * The same packageData handler serves both grids, so it must tell rows apart by entity name
     * and field key.
     */
    @Override
    public void initialize() {
        EntryGrid entry_income_invoice = this.getView().getControl("entryentity");
        entry_income_invoice.addPackageDataListener(this::packageData);
        EntryGrid entryentity1 = this.getView().getControl("entryentity1");
        entryentity1.addPackageDataListener(this::packageData);
    }

    /**
     * Both grids share this class as their hyperlink listener, so hyperLinkClick decides what to
     * open from the clicked field name alone.
     */
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        EntryGrid entryGrid1 = (EntryGrid) this.getControl("entryentity1");
        entryGrid1.addHyperClickListener(this);
    }

    /**
     * Only the two tax-amount columns of the summary grid are tracked; edits to any other field
     * change only the model and are neither saved nor recorded here.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        List<String> editRows = Arrays.asList("ynse", "jzjtynse");
        if (editRows.contains(fieldKey)) {
            this.doUpdateDraft(e);
        }
    }

    /**
     * Reads only the first entry of the change set, so the handler assumes one cell changed per
     * event. Both values are cast to BigDecimal, so the edited fields must be decimal fields.
     */
    private void doUpdateDraft(PropertyChangedArgs e) {
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal newValue = (BigDecimal)changeData.getNewValue();
        BigDecimal oldValue = (BigDecimal)changeData.getOldValue();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String)customParams.get("orgid");
        String drafttype = (String)customParams.get("drafttype");
        String draftnumber = (String)customParams.get("draftnumber");

        // The whole summary grid is saved before the edit record is written, and both happen in a
        // new transaction. Any failure marks the transaction for rollback and is rethrown wrapped
        // in a RuntimeException, so neither the save nor the record stays half done. The refresh
        // runs last and reloads the grids through init, which repaints the cell that was just
        // recorded.
        try (TXHandle h = TX.requiresNew()) {
            try {
                this.save();
                DynamicObject dataEntity = changeData.getDataEntity();
                // The record is keyed by the row's "id1" and the changed field name; markEditCell1
                // later finds it again through the draft id and its "rowcode".
                TcvatDraftEditRecordEntity entity = new TcvatDraftEditRecordEntity("2", dataEntity.getString("difftype1.value"), orgid, oldValue, newValue, "", dataEntity.getString("id1"), drafttype, e.getProperty().getName(), draftnumber);
                RecordDraftModifyDataService.recordModify(entity);
                this.getView().invokeOperation("refresh");
            } catch (Throwable t) {
                h.markRollback();
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Does nothing when the summary grid has no rows, so no service call is made and no success
     * message is shown.
     */
    private void save() {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity1");
        if (entryentity != null && !entryentity.isEmpty()) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            DiffDeductionService.save(customParams, entryentity);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AddDeductionPlgin_0", "taxc-tcvat", new Object[0]));
        }
    }

    /**
     * Fills the grids before applying read-only mode. The "readonly" custom parameter must be
     * present, because casting null to Boolean fails when it is unboxed.
     */
    public void afterCreateNewData(EventObject e) {
        this.init();
        boolean readonly = (Boolean)this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryentity", "entryentity1"});
        }
        super.afterCreateData(null);
    }

    /**
     * Both loads use the same four filters: the organisation id from the parameters, draft dates
     * lying inside the first day of "skssqq" and the last day of "skssqz", the taxpayer type and
     * the deadline. Difference drafts are sorted by start date, level, sub-organisation and type
     * number, and deduction drafts by type number, so the grid rows keep that order.
     */
    private void init() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo diff = metaData.getDiff();
        DraftMetaDataInfo diffDeductDraftMetaData = metaData.getDiffDeduct();
        IDataModel model = this.getModel();
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // The "orgid" parameter must be the text of a whole number; anything else makes
        // Long.parseLong throw before any query runs.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        QFilter SkssqFilter = (new QFilter("startdate", ">=", DateUtils.getDayFirst(skssqq))).and(new QFilter("enddate", "<=", DateUtils.getDayLast(skssqz)));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", customParams.get("taxpayertype"));
        String deadLine = (String) customParams.get("deadLine");
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        DynamicObject[] diffDraftArr = BusinessDataServiceHelper.load(diff.getAccountMetaDataName(), "startdate,suborg,levelname,declaretype,id,serialno,project,difftype,deductiontype,currentamount,deductamount,rowno,jzjt,deductproject,jzjtdeductamount", new QFilter[]{orgFilter, SkssqFilter, taxpayertypeFilter, deadLineFilter}, "startdate,levelname,suborg,difftype.number");
        DynamicObject[] diffDeductDraftArr = BusinessDataServiceHelper.load(diffDeductDraftMetaData.getAccountMetaDataName(), "id,serialno,taxperiod,difftype,ruleid,notaxamount,beginamount,currentamount,predeductamount,endamount,deductamount,jzjtdeductamount,ynse,jzjtsumamount,jzjtynse,rulecheckbox", new QFilter[]{orgFilter, SkssqFilter, taxpayertypeFilter, deadLineFilter}, "difftype.number");
        // A grid is filled only when its query returned rows, so an empty result leaves that grid
        // with no rows.
        if (diffDraftArr.length > 0) {
            this.fillDiffEntry(model, diffDraftArr);
        }

        if (diffDeductDraftArr.length > 0) {
            this.fillDiffDeductEntry(model, diffDeductDraftArr);
        }

        this.setColumnProperty(deadLine);
        // The period column is shown only when the deadline is "ajsb", compared without regard to
        // case.
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine), new String[]{"taxperiod"});
    }

    /**
     * Rows whose "deductproject" is "bqsjkce" are skipped both when counting and when copying, so
     * the count fixes exactly how many rows are created. For example, five loaded drafts with two
     * such rows give three grid rows, filled at indexes 0 to 2.
     */
    private void fillDiffEntry(IDataModel model, DynamicObject[] diffDraftArr) {
        model.beginInit();
        Long length = Arrays.stream(diffDraftArr).filter((d) -> !"bqsjkce".equals(d.getString("deductproject"))).count();
        if (length == 0) {
            return;
        }
        // All rows are created at once and then filled by index, so rowIndex rises only for rows
        // that were copied, which keeps indexes in step with the created rows.
        model.batchCreateNewEntryRow("entryentity", length.intValue());
        int rowIndex = 0;

        for (DynamicObject dynamicObject : diffDraftArr) {
            if (!"bqsjkce".equals(dynamicObject.getString("deductproject"))) {

                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("taxperiod", DateUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM"), rowIndex);
                // Only the id of the sub-organisation is set. The draft's "suborg" must not be
                // null, or the cast result is dereferenced and fails.
                model.setValue("suborg", ((DynamicObject) dynamicObject.get("suborg")).get("id"), rowIndex);
                model.setValue("levelname", dynamicObject.getString("levelname"), rowIndex);
                model.setValue("declaretype", dynamicObject.get("declaretype"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("project", dynamicObject.get("project"), rowIndex);
                model.setValue("difftype", dynamicObject.get("difftype"), rowIndex);
                // The deduction type is set only when the draft has one, so rows without it keep
                // the new row's default.
                Object deductiontypeNum = dynamicObject.get("deductiontype.number");
                if (!Objects.isNull(deductiontypeNum)) {
                    model.setValue("deductiontype", deductiontypeNum, rowIndex);
                }

                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                model.setValue("deductamount", dynamicObject.get("deductamount"), rowIndex);
                // A blank "jzjt" value is replaced with the value from
                // TaxRateConstant.getNullDataString.
                Object jzjt = StringUtil.isNotBlank(dynamicObject.getString("jzjt")) ? dynamicObject.get("jzjt") : TaxRateConstant.getNullDataString();
                model.setValue("jzjt", jzjt, rowIndex);
                this.markEditCell(model, rowIndex, "entryentity");
                ++rowIndex;
            }
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Freezes the period, project and type columns in the difference grid. The deduction-type
     * column is frozen only when the deadline equals "aysb", compared without regard to case.
     */
    private void setColumnProperty(String deadLine) {
        EntryGrid entryentity = this.getView().getControl("entryentity");
        entryentity.setColumnProperty("taxperiod", "isFixed", true);
        entryentity.setColumnProperty("project", "isFixed", true);
        entryentity.setColumnProperty("difftype", "isFixed", true);
        entryentity.setColumnProperty("deductiontype", "isFixed", "aysb".equalsIgnoreCase(deadLine));
    }

    /**
     * Runs for every cell of both grids while they render, so it only changes the shown text or
     * link, never the model value.
     */
    public void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        DynamicObject rowData = e.getRowData();
        // Any cell keyed "deductamount" whose row type number is not "VAT_CEKCLX_008" shows "--"
        // with no link, so only that type can open the actual-deduction detail.
        if ("deductamount".equals(columnDesc.getKey()) && !"VAT_CEKCLX_008".equals(rowData.getString("difftype.number"))) {
            e.setNoLinkKey(Collections.singletonList("deductamount"));
            e.setFormatValue("--");
        }
        // Rows of the summary grid are told apart by the row's entity type name, because the same
        // handler is called for both grids.
        if ("entryentity1".equals(rowData.getDataEntityType().getName())) {
            if ("VAT_CEKCLX_008".equals(rowData.getString("difftype1.number"))) {
                e.setNoLinkKey(Collections.singletonList("deductamount1"));
            }
            // For types "VAT_CEKCLX_008" and "VAT_CEKCLX_007" the four "ynse"/"jzjt" columns show
            // "--"; fillDiffDeductEntry also locks "ynse" and "jzjtynse" for these rows, so they
            // cannot be edited.
            if ("VAT_CEKCLX_008".equals(rowData.getString("difftype1.number")) || "VAT_CEKCLX_007".equals(rowData.getString("difftype1.number"))) {
                if ("jzjtdeductamount".equals(columnDesc.getKey()) || "jzjtynse".equals(columnDesc.getKey()) || "jzjtsumamount".equals(columnDesc.getKey()) || "ynse".equals(columnDesc.getKey())) {
                    e.setFormatValue("--");
                }
            }
        }
    }

    /**
     * Unlike fillDiffEntry, every loaded deduction draft becomes a row, so the row count equals
     * the array length.
     */
    private void fillDiffDeductEntry(IDataModel model, DynamicObject[] diffDeductDraftArr) {
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity1", diffDeductDraftArr.length);
        int rowIndex = 0;

        for (DynamicObject dynamicObject : diffDeductDraftArr) {
            model.setValue("id1", dynamicObject.get("id"), rowIndex);
            model.setValue("serialno1", dynamicObject.get("serialno"), rowIndex);
            model.setValue("difftype1", dynamicObject.get("difftype"), rowIndex);
            model.setValue("notaxamount", dynamicObject.get("notaxamount"), rowIndex);
            model.setValue("beginamount", dynamicObject.get("beginamount"), rowIndex);
            model.setValue("beginamount", dynamicObject.get("beginamount"), rowIndex);
            model.setValue("currentamount1", dynamicObject.get("currentamount"), rowIndex);
            model.setValue("predeductamount", dynamicObject.get("predeductamount"), rowIndex);
            model.setValue("deductamount1", dynamicObject.get("deductamount"), rowIndex);
            model.setValue("endamount", dynamicObject.get("endamount"), rowIndex);
            model.setValue("ynse", dynamicObject.get("ynse"), rowIndex);
            model.setValue("jzjtsumamount", dynamicObject.get("jzjtsumamount"), rowIndex);
            model.setValue("jzjtdeductamount", dynamicObject.get("jzjtdeductamount"), rowIndex);
            model.setValue("jzjtynse", dynamicObject.get("jzjtynse"), rowIndex);
            model.setValue("rulecheckbox", dynamicObject.get("rulecheckbox"), rowIndex);
            // Reads the type number from the draft's "difftype" object, so that reference must be
            // present on every draft; the lock is set per row index.
            if ("VAT_CEKCLX_008".equals(((DynamicObject) dynamicObject.get("difftype")).getString("number")) || "VAT_CEKCLX_007".equals(((DynamicObject) dynamicObject.get("difftype")).getString("number"))) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"jzjtynse", "ynse"});
            }
            // With suffix "1" this reads the row id from "id1" and paints cells in "entryentity1".
            this.markEditCell1(model, rowIndex, "1");
            ++rowIndex;
        }

        model.endInit();
        this.getView().updateView("entryentity1");
    }

    // Highlights the cells of this row that were edited manually
    private void markEditCell1(IDataModel model, int rowIndex, String suffix) {
        // Edit records are matched by the model's entity type name and the row's draft id, so the
        // id field must already be set for the row before this runs.
        QFilter draftTypeFilter = new QFilter("drafttype", "=", model.getDataEntityType().getName());
        QFilter draftIdFilter = new QFilter("draftid", "=", model.getValue("id" + suffix, rowIndex));
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode", new QFilter[]{draftTypeFilter, draftIdFilter});
        if (!CollectionUtils.isEmpty(editList)) {
            // Collecting to a set keeps one style per field even when the same cell was edited
            // several times.
            Set<String> rowCodeSet = (Set) editList.stream().map((d) -> d.getString("rowcode")).collect(Collectors.toSet());
            EntryGrid entryGrid = this.getView().getControl("entryentity" + suffix);
            rowCodeSet.forEach((r) -> {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(rowIndex);
                // With suffix "1", a "deductamount" row code becomes the grid key "deductamount1"
                // and other codes are used unchanged, because the summary grid's deduction column
                // carries the suffix.
                if (!r.equals("deductamount") && (!"11".equals(suffix) || !r.equals("jzjtdeductamount"))) {
                    cellStyle.setFieldKey(r);
                } else {
                    cellStyle.setFieldKey(r + suffix);
                }

                cellStyle.setBackColor("#DCFAE4");
                // Each cell gets its own setCellStyle call with a one-element list.
                entryGrid.setCellStyle(Collections.singletonList(cellStyle));
            });
        }

    }

    /**
     * Every parameter starts from the difference grid row (serial number, sub-organisation, id,
     * project). For the summary grid fields "deductamount1" and "jzjtdeductamount" the later
     * branches overwrite them with the "1"-suffixed row values and the deduction draft's entity
     * name.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        DraftMetaDataInfo diff = metaData.getDiff();
        int rowIndex = evt.getRowIndex();
        String serialno = (String)this.getModel().getValue("serialno", rowIndex);
        DynamicObject suborg = (DynamicObject)this.getModel().getValue("suborg", rowIndex);
        String fieldName = evt.getFieldName();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_income_invoice_tab");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("taxaccountserialno", serialno);
        parameter.setCustomParam("entry", diff.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DIFF_DETAIL));
        parameter.setCustomParam("updateDraft", diff.getAccountMetaDataName());
        parameter.setCustomParam("taxpayertype", customParamMap.get("taxpayertype"));
        // A row without a sub-organisation passes 0L as the organisation id instead of null.
        parameter.setCustomParam("orgid", null == suborg ? 0L : suborg.get("id"));
        parameter.setCustomParam("mainorgid", customParamMap.get("orgid"));
        parameter.setCustomParam("id", this.getModel().getValue("id", rowIndex));
        parameter.setCustomParam("fieldName", fieldName);
        parameter.setCustomParam("type", fieldName);
        parameter.setCustomParam("cellName", ResManager.loadKDString("本期发生额", "HzDiffDeductionPlgin_1", "taxc-tcvat", new Object[0]));
        parameter.setCustomParam("description", this.getModel().getValue("project", rowIndex));
        // The amount is whatever the model holds in the clicked field for this row, so the detail
        // form opens with the shown cell value.
        parameter.setCustomParam("amount", this.getModel().getValue(fieldName, rowIndex));
        parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
        parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
        parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
        // Takes the first seven characters of "skssqq"; a shorter or missing value throws here
        // before the form opens.
        parameter.setCustomParam("taxperiod", ((String)customParamMap.get("skssqq")).substring(0, 7));
        parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
        parameter.setCustomParam("skssqq", customParamMap.get("skssqq"));
        parameter.setCustomParam("skssqz", customParamMap.get("skssqz"));
        parameter.setCustomParam("datastatus", DraftDynamicRowDTO.FINAL);
        String caption;
        // The caption and cell label are chosen per clicked field; for any field not listed here
        // the form opens with the default label and no caption set.
        if ("currentamount".equals(fieldName)) {
            caption = ResManager.loadKDString("差额扣除本期发生额取数明细表", "HzDiffDeductionPlgin_2", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期发生额", "HzDiffDeductionPlgin_1", "taxc-tcvat", new Object[0]));
        }

        if ("deductamount".equals(fieldName)) {
            caption = ResManager.loadKDString("差额扣除实际扣除额取数明细表", "HzDiffDeductionPlgin_3", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期实际扣除额", "HzDiffDeductionPlgin_4", "taxc-tcvat", new Object[0]));
        }

        // "difftype1" must be set for the row, because its "value" is read without a null check.
        if ("deductamount1".equals(fieldName)) {
            DynamicObject difftype1 = (DynamicObject)this.getModel().getValue("difftype1", rowIndex);
            parameter.setCustomParam("id", this.getModel().getValue("id1", rowIndex));
            parameter.setCustomParam("description", difftype1.getString("value"));
            parameter.setCustomParam("taxaccountserialno", this.getModel().getValue("serialno1", rowIndex));
            parameter.setCustomParam("updateDraft", metaData.getDiffDeduct().getAccountMetaDataName());
            // Removing every "1" turns "deductamount1" into "deductamount", so the detail form
            // gets the name of the draft's own field.
            parameter.setCustomParam("fieldName", fieldName.replace("1", ""));
            parameter.setCustomParam("rulecheckbox", this.getModel().getValue("rulecheckbox", rowIndex));
            parameter.setCustomParam("jshj", this.getModel().getValue("notaxamount", rowIndex));
            parameter.setCustomParam("bqykce", this.getModel().getValue("predeductamount", rowIndex));
            parameter.setCustomParam("bqsjkce", this.getModel().getValue("deductamount1", rowIndex));
            caption = ResManager.loadKDString("差额扣除实际扣除额取数明细表", "DiffDeductionPlgin_6", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("本期实际扣除额", "DiffDeductionPlgin_7", "taxc-tcvat", new Object[0]));
        }

        // "jzjtdeductamount" keeps its field name unchanged, since the summary grid key already
        // matches the draft field.
        if ("jzjtdeductamount".equals(fieldName)) {
            DynamicObject difftype1 = (DynamicObject)this.getModel().getValue("difftype1", rowIndex);
            parameter.setCustomParam("id", this.getModel().getValue("id1", rowIndex));
            parameter.setCustomParam("description", difftype1.getString("value"));
            parameter.setCustomParam("taxaccountserialno", this.getModel().getValue("serialno1", rowIndex));
            parameter.setCustomParam("updateDraft", metaData.getDiffDeduct().getAccountMetaDataName());
            parameter.setCustomParam("rulecheckbox", this.getModel().getValue("rulecheckbox", rowIndex));
            parameter.setCustomParam("bqsjkce", this.getModel().getValue("deductamount1", rowIndex));
            parameter.setCustomParam("jzjtbqsjkce", this.getModel().getValue("jzjtdeductamount", rowIndex));
            caption = ResManager.loadKDString("差额扣除即征即退的实际扣除额取数明细表", "DiffDeductionPlgin_8", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);
            parameter.setCustomParam("cellName", ResManager.loadKDString("即征即退的实际扣除额", "DiffDeductionPlgin_9", "taxc-tcvat", new Object[0]));
        }

        // The form opens modal with the parameters collected above; any later change to it happens
        // there, not in this class.
        this.getView().showForm(parameter);
    }
}
