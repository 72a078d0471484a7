/*
 * Shows VAT differential-deduction draft data in three entry grids, saves user edits and opens
 * drill-down detail forms. On new data, init loads two draft record sets for the org, tax periods
 * and deadline given in the form's custom parameters. It splits the first set between entryentity
 * and entryentity11 by whether deductproject is "bqsjkce", fills entryentity1 from the second set,
 * and highlights cells that have recorded edits. An edit to ynse or jzjtynse saves entryentity1
 * and logs the old and new value in one new transaction, then refreshes the form. packageData sets
 * which amount cells are links or show "--", and hyperLinkClick opens a modal detail form with
 * parameters taken from the clicked row.
 */
package kd.taxc.tcvat.formplugin.account;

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
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.DiffDeductionService;
import kd.taxc.tcvat.business.service.account.RecordDraftModifyDataService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.TcvatDraftEditRecordEntity;

/**
 * @description: 差额扣除 表单插件
 */
public class DiffDeductionPlgin extends AbstractAccountingPlugin implements HyperLinkClickListener {
    /**
     * All three grids send hyperlink clicks to this plugin, so hyperLinkClick has to tell the
     * grids apart by field name, because the row index alone does not say which grid was clicked.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);

        EntryGrid entryGrid1 = this.getControl("entryentity1");
        entryGrid1.addHyperClickListener(this);

        EntryGrid entryGrid11 = this.getControl("entryentity11");
        entryGrid11.addHyperClickListener(this);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to ynse or jzjtynse start a save. Both keys belong to entryentity1, and
        // every other field change is ignored here.
        String fieldKey = e.getProperty().getName();//单元格标识
        List<String> editRows = Arrays.asList("ynse", "jzjtynse");

        if (editRows.contains(fieldKey)) {//监听 ynse、jzjtynse 修改
            this.doUpdateDraft(e);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Rows are loaded first. The readonly custom parameter then disables all three grids as
        // whole controls, not cell by cell.
        init();
        Boolean readonly = (Boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly){
            this.getView().setEnable(Boolean.FALSE,"entryentity","entryentity1","entryentity11");
        }

        // Hands over to the parent's afterCreateData with a null event, after the grids have been
        // filled.
        super.afterCreateData(null);
    }

    /**
     * Both loads use the same org, period and deadline filters, so every grid shows one org, one
     * period range and one deadline. The first set is sorted by taxperiod and then difftype
     * number, and the second by difftype number alone, which sets the row order the fill methods
     * keep.
     */
    private void init() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaDto = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo diffDraftMetaData = metaDto.getDiff();
        DraftMetaDataInfo diffDeductDraftMetaData = metaDto.getDiffDeduct();

        IDataModel model = this.getModel();
        Object orgid = customParams.get("orgid");
        //选择期间 开始
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        //选择期间 结束
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // orgid must be present and hold numeric text, or Long.parseLong throws before any row is
        // loaded.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // PeriodService turns the skssqq to skssqz date range into the list of tax periods matched
        // by the "in" filter.
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        String deadLine = (String) customParams.get("deadLine");
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);

        DynamicObject[] diffDraftArr = BusinessDataServiceHelper.load(diffDraftMetaData.getAccountMetaDataName(),
                "id,ruleid,serialno,taxperiod,project,difftype,deductiontype,currentamount,deductamount,rowno,deductproject,taxplan,accountorg,bizdimension,jzjtdeductamount",
                new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter},
                "taxperiod,difftype.number");

        DynamicObject[] diffDeductDraftArr = BusinessDataServiceHelper.load(diffDeductDraftMetaData.getAccountMetaDataName(),
                "id,ruleid,serialno,taxperiod,difftype,ruleid,notaxamount,beginamount,currentamount,predeductamount," +
                        "endamount,deductamount,jzjtdeductamount,ynse,jzjtsumamount,jzjtynse,rulecheckbox",
                new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter},
                "difftype.number");

        // An empty result leaves the matching grid with no rows. Fill methods are only called when
        // there is something to write.
        if (diffDraftArr.length > 0) {
            this.fillDiffEntry(model, diffDraftArr, customParams);
        }

        if (diffDeductDraftArr.length > 0) {
            this.fillDiffDeductEntry(model, diffDeductDraftArr, customParams);
        }

        // The rows come from diffDraftArr. fillDimensionDiffDeductEntry returns without changes
        // when no row there has deductproject "bqsjkce".
        if (diffDeductDraftArr.length > 0) {
            //填充 diffDraftArr 中 deductproject = 本期实际扣除额 的行
            this.fillDimensionDiffDeductEntry(model, diffDraftArr, customParams);
        }

        String accountOrg = (String) customParams.get("accountorg");
        String businessdimension = (String) customParams.get("businessdimension");
        // The flags arrive as strings, and only the exact text "true" shows a column. A missing
        // flag hides it.
        this.getView().setVisible("true".equals(accountOrg), "accountorg", "accountorg11");
        this.getView().setVisible("true".equals(businessdimension), "bizdimension", "bizdimension11");
        // The dimension grid is shown when either the account-org flag or the business-dimension
        // flag is "true".
        this.getView().setVisible("true".equals(businessdimension) || "true".equals(accountOrg), "entryentity11");


        setColumnProperty(deadLine);
        // The taxperiod column is shown only when the deadline equals "ajsb", ignoring case.
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine), "taxperiod");
    }

    // 修改草稿信息
    private void doUpdateDraft(PropertyChangedArgs e) {
        // Only the first change in the change set is used. Both values are cast to BigDecimal, so
        // the edited field must be a decimal field.
        ChangeData changeData = e.getChangeSet()[0];
        BigDecimal newValue = (BigDecimal) changeData.getNewValue();
        BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String drafttype = (String) customParams.get("drafttype");
        String draftnumber = (String) customParams.get("draftnumber");
        // requiresNew opens its own transaction. The saved rows and the edit record then commit or
        // roll back together, apart from any outer transaction.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                /**=================================数据回写=============================================*/
                this.save();
                /**=================================记录修改变化=============================================*/
                DynamicObject dataEntity = changeData.getDataEntity();
                // The record carries the edited row's difftype1 display value and id1, the org,
                // both values, the draft type, the changed field name and the draft number. The
                // first and sixth arguments are fixed literals.
                TcvatDraftEditRecordEntity entity = new TcvatDraftEditRecordEntity("2", dataEntity.getString("difftype1.value"), orgid,
                        oldValue, newValue, "", dataEntity.getString("id1"), drafttype, e.getProperty().getName(), draftnumber);
                RecordDraftModifyDataService.recordModify(entity);

                // The refresh runs after the write, so the grid reloads the saved values.
                this.getView().invokeOperation("refresh");
            } catch (Throwable ex) {
                // On any failure the transaction is marked for rollback and the error is rethrown
                // wrapped. Neither the saved rows nor the edit record are kept, and the refresh
                // does not run.
                txHandle.markRollback();
                throw new RuntimeException(ex);
            }
        }
    }

    // 保存分录数据
    private void save() {
        // Only entryentity1 is written back. With no rows the method returns before the service
        // call, so no success notification is shown.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity1");
        if (entryentity == null || entryentity.isEmpty()) {
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DiffDeductionService.save(customParams, entryentity);
        //保存完成提示语
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AddDeductionPlgin_0", "taxc-tcvat", new Object[0]));
    }

    /**
     * Fills entryentity1 with one row per deduct record, in loaded order. beginInit/endInit wrap
     * the bulk setValue calls, and updateView then redraws the grid once.
     */
    public void fillDiffDeductEntry(IDataModel model, DynamicObject[] diffDeductDraftArr, Map<String, Object> customParams) {
        model.beginInit();

        // All rows are created in one batch sized to the array, so loop position i writes row i.
        model.batchCreateNewEntryRow("entryentity1", diffDeductDraftArr.length);

        String draftnumber = (String) customParams.getOrDefault("draftnumber", "");
        String orgid = (String) customParams.get("orgid");
        int rowIndex = 0;
        for (DynamicObject dynamicObject : diffDeductDraftArr) {
            model.setValue("id1", dynamicObject.get("id"), rowIndex);
            model.setValue("ruleid1", dynamicObject.get("ruleid"), rowIndex);
            model.setValue("serialno1", dynamicObject.get("serialno"), rowIndex);
            model.setValue("difftype1", dynamicObject.get("difftype"), rowIndex);
            model.setValue("notaxamount", dynamicObject.get("notaxamount"), rowIndex);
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
            // For difftype numbers VAT_CEKCLX_007 and VAT_CEKCLX_008, ynse and jzjtynse are locked
            // on this row only. packageData also shows "--" in those columns for the same types.
            if ("VAT_CEKCLX_008".equals(dynamicObject.getDynamicObject("difftype").getString("number")) ||
                    "VAT_CEKCLX_007".equals(dynamicObject.getDynamicObject("difftype").getString("number"))) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, "jzjtynse", "ynse");
            }

            // The prefix uses the draft number, the org and the year-month part of skssqq, which
            // is its first seven characters. ruleid fills all three remaining slots, so edit
            // records for this grid are matched by rule alone. hyperLinkClick builds the same
            // prefix for entryentity1 links.
            String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber,
                    String.valueOf(orgid), ((String) customParams.get("skssqq")).substring(0, 7),
                    dynamicObject.getString("ruleid"), dynamicObject.getString("ruleid"), dynamicObject.getString("ruleid"));
            this.markEditCell(uniquekeyprefix, model.getDataEntityType().getName(), rowIndex, "entryentity1");
            // Suffix "1" makes markEditCell1 style the cells of grid entryentity1.
            this.markEditCell1(uniquekeyprefix, model, rowIndex, "1");
            rowIndex++;
        }
        model.endInit();
        getView().updateView("entryentity1");
    }

    /**
     * Fills entryentity11 from the diff records whose deductproject is "bqsjkce", the same rows
     * that fillDiffEntry skips.
     */
    public void fillDimensionDiffDeductEntry(IDataModel model, DynamicObject[] diffDraftArr, Map<String, Object> customParams) {
        // The matching rows are counted first so the batch can be sized exactly. The loop then
        // advances rowIndex only on matching rows, so grid rows stay packed with no gaps.
        long length = Arrays.stream(diffDraftArr).filter(d -> "bqsjkce".equals(d.getString("deductproject"))).count();
        if (length == 0) {
            return;
        }

        model.beginInit();

        model.batchCreateNewEntryRow("entryentity11", (int) length);

        String draftnumber = (String) customParams.getOrDefault("draftnumber", "");
        String orgid = (String) customParams.get("orgid");
        int rowIndex = 0;
        for (DynamicObject dynamicObject : diffDraftArr) {
            if ("bqsjkce".equals(dynamicObject.getString("deductproject"))) {
                model.setValue("id11", dynamicObject.get("id"), rowIndex);
                model.setValue("ruleid11", dynamicObject.get("ruleid"), rowIndex);
                model.setValue("serialno11", dynamicObject.get("serialno"), rowIndex);
                model.setValue("project11", dynamicObject.get("project"), rowIndex);
                model.setValue("difftype11", dynamicObject.get("difftype"), rowIndex);
                model.setValue("jzjtdeductamount11", dynamicObject.get("jzjtdeductamount"), rowIndex);
                model.setValue("deductamount11", dynamicObject.get("deductamount"), rowIndex);
                // An empty taxplan is written as an empty string.
                model.setValue("taxplan11", (null == dynamicObject.getDynamicObject("taxplan") ? "" : dynamicObject.getDynamicObject("taxplan").getString("id")), rowIndex);
                // A missing bizdimension or accountorg is written as 0. That 0 also goes into the
                // prefix as "0", so rows without a dimension share that slot value.
                long bizdimension = null == dynamicObject.getDynamicObject("bizdimension") ? 0 : dynamicObject.getDynamicObject("bizdimension").getLong("id");
                model.setValue("bizdimension11", bizdimension, rowIndex);
                long accountorg = null == dynamicObject.getDynamicObject("accountorg") ? 0 : dynamicObject.getDynamicObject("accountorg").getLong("id");
                model.setValue("accountorg11", accountorg, rowIndex);

                // Unlike entryentity1, the prefix here is keyed by the account org and business
                // dimension ids plus the rule, and uses skssqq's year-month rather than the row's
                // own period.
                String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber,
                        String.valueOf(orgid), ((String) customParams.get("skssqq")).substring(0, 7),
                        String.valueOf(accountorg), String.valueOf(bizdimension), dynamicObject.getString("ruleid"));
                this.markEditCell1(uniquekeyprefix, model, rowIndex, "11");

                rowIndex++;
            }
        }
        model.endInit();
        getView().updateView("entryentity11");
    }

    /**
     * 单元格重新指定背景颜色
     *
     * @param uniquekeyprefix
     * @param model
     * @param rowIndex
     * @param suffix
     */
    private void markEditCell1(String uniquekeyprefix, IDataModel model, int rowIndex, String suffix) {
        // Each call queries every edit record for this draft type and draft number. Fill methods
        // call it once per row, so the query repeats for each row.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The draft type filter uses the model's entity name, not the drafttype custom parameter.
        QFilter draftTypeFilter = new QFilter("drafttype", "=", model.getDataEntityType().getName());
        QFilter draftIdFilter = new QFilter("draftnumber", "=", customParams.get("draftnumber"));
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode", new QFilter[]{draftTypeFilter, draftIdFilter});
        if (!CollectionUtils.isEmpty(editList)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity" + suffix);
            // Keeps rowcodes that start with this row's prefix and takes the text after the last
            // "&" as the field key. For example, prefix P and rowcode "P&ynse" give "ynse". The
            // set removes repeated keys.
            Set<String> rowCodeSet = editList.stream().filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix))
                    .map(d -> {
                        String rowcode = d.getString("rowcode");
                        return rowcode.substring(rowcode.lastIndexOf("&") + 1, rowcode.length());
                    })
                    .collect(Collectors.toSet());
            rowCodeSet.forEach(
                    r -> {
                        CellStyle cellStyle = new CellStyle();
                        cellStyle.setRow(rowIndex);
                        // deductamount always gets the grid suffix, giving deductamount1 or
                        // deductamount11. jzjtdeductamount gets it only in grid 11, because
                        // entryentity1 uses the plain jzjtdeductamount key. Every other key is
                        // used as stored.
                        if (r.equals("deductamount")
                                || ("11".equals(suffix) && r.equals("jzjtdeductamount"))) {
                            cellStyle.setFieldKey(r + suffix);
                        } else {
                            cellStyle.setFieldKey(r);
                        }
                        cellStyle.setBackColor("#DCFAE4");
                        // One style is sent per field key, all on this row, with the same light
                        // green background.
                        entryGrid.setCellStyle(Collections.singletonList(cellStyle));
                    });
        }

    }

    /**
     * Fills entryentity with every diff record whose deductproject is not "bqsjkce". Rows with a
     * null deductproject also land here.
     */
    private void fillDiffEntry(IDataModel model, DynamicObject[] diffDraftArr, Map<String, Object> customParams) {
        long length = Arrays.stream(diffDraftArr).filter(d -> !"bqsjkce".equals(d.getString("deductproject"))).count();
        if (length == 0) {
            return;
        }

        model.beginInit();

        model.batchCreateNewEntryRow("entryentity", (int) length);
        int rowIndex = 0;
        String draftnumber = (String) customParams.getOrDefault("draftnumber", "");
        String orgid = (String) customParams.get("orgid");
        for (DynamicObject dynamicObject : diffDraftArr) {
            if (!"bqsjkce".equals(dynamicObject.getString("deductproject"))) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("ruleid", dynamicObject.get("ruleid"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
                model.setValue("project", dynamicObject.get("project"), rowIndex);
                model.setValue("difftype", dynamicObject.get("difftype"), rowIndex);
                // deductiontype is set from the referenced record's number only when one exists.
                // Otherwise the cell is left empty.
                Object deductiontypeNum = dynamicObject.get("deductiontype.number");
                if (!Objects.isNull(deductiontypeNum)) {
                    model.setValue("deductiontype", deductiontypeNum, rowIndex);
                }
                model.setValue("currentamount", dynamicObject.get("currentamount"), rowIndex);
                model.setValue("deductamount", dynamicObject.get("deductamount"), rowIndex);
                model.setValue("taxplan", (null == dynamicObject.getDynamicObject("taxplan") ? "" : dynamicObject.getDynamicObject("taxplan").getString("id")), rowIndex);
                long bizdimension = null == dynamicObject.getDynamicObject("bizdimension") ? 0 : dynamicObject.getDynamicObject("bizdimension").getLong("id");
                model.setValue("bizdimension", bizdimension, rowIndex);
                long accountorg = null == dynamicObject.getDynamicObject("accountorg") ? 0 : dynamicObject.getDynamicObject("accountorg").getLong("id");
                model.setValue("accountorg", accountorg, rowIndex);


                // This prefix uses each row's own taxperiod instead of skssqq's year-month. Rows
                // from different periods in the range therefore match different edit records.
                String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber,
                        String.valueOf(orgid), dynamicObject.getString("taxperiod"),
                        String.valueOf(accountorg), String.valueOf(bizdimension), dynamicObject.getString("ruleid"));
                // Only the parent's markEditCell is called for this grid. markEditCell1 is not
                // used here.
                this.markEditCell(uniquekeyprefix, model.getDataEntityType().getName(), rowIndex, "entryentity");

                rowIndex++;
            }
        }
        model.endInit();
        getView().updateView("entryentity");
    }

    /**
     * Freezes the period, project and difftype columns of entryentity, though the local variable
     * is named entryentity11.
     */
    private void setColumnProperty(String deadLine) {
        EntryGrid entryentity11 = this.getView().getControl("entryentity");
        entryentity11.setColumnProperty("taxperiod", "isFixed", true);
        entryentity11.setColumnProperty("project", "isFixed", true);
        entryentity11.setColumnProperty("difftype", "isFixed", true);
        // deductiontype is fixed only when the deadline equals "aysb", ignoring case.
        entryentity11.setColumnProperty("deductiontype", "isFixed", "aysb".equalsIgnoreCase(deadLine));
    }

    /**
     * packageData is registered on all three grids, so it runs for each cell any of them renders.
     * It has to check the row's entity to tell grids apart.
     */
    @Override
    public void initialize() {
        EntryGrid entryentity = this.getView().getControl("entryentity");
        entryentity.addPackageDataListener(this::packageData);

        EntryGrid entryentity1 = this.getView().getControl("entryentity1");
        entryentity1.addPackageDataListener(this::packageData);

        EntryGrid entryentity11 = this.getView().getControl("entryentity11");
        entryentity11.addPackageDataListener(this::packageData);

    }

    public void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit) e.getSource();
        DynamicObject rowData = e.getRowData();
        // In any grid, a deductamount cell loses its link unless the row's difftype number is
        // VAT_CEKCLX_008.
        if ("deductamount".equals(columnDesc.getKey()) && !"VAT_CEKCLX_008".equals(rowData.getString("difftype.number"))) {
            e.setNoLinkKey(Collections.singletonList("deductamount"));
        }
        // The following rules apply only to entryentity1 rows. Type VAT_CEKCLX_008 loses the
        // deductamount1 link.
        if ("entryentity1".equals(rowData.getDataEntityType().getName())) {
            if ("VAT_CEKCLX_008".equals(rowData.getString("difftype1.number"))) {
                e.setNoLinkKey(Collections.singletonList("deductamount1"));
            }
            if ("VAT_CEKCLX_008".equals(rowData.getString("difftype1.number")) || "VAT_CEKCLX_007".equals(rowData.getString("difftype1.number"))) {
                if ("jzjtdeductamount".equals(columnDesc.getKey())
                        || "jzjtynse".equals(columnDesc.getKey())
                        || "jzjtsumamount".equals(columnDesc.getKey())
                        || "ynse".equals(columnDesc.getKey())) {
                    // For types 007 and 008 the four refund-related columns display "--". Only the
                    // shown text changes, not the stored values.
                    e.setFormatValue("--");
                }
            }

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String accountOrg = (String) customParams.get("accountorg");
            String businessdimension = (String) customParams.get("businessdimension");
            // When both dimension flags are "true", the links on deductamount1 and
            // jzjtdeductamount are removed, so drill-down for those amounts goes through
            // entryentity11 instead.
            if ("true".equals(accountOrg) && "true".equals(businessdimension)) {
                e.setNoLinkKey(Arrays.asList("deductamount1", "jzjtdeductamount"));
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The row index is used against whichever grid was clicked. The base parameters read
        // entryentity columns (serialno, project, id), and the branches for the other grids
        // overwrite them.
        int rowIndex = evt.getRowIndex();
        String serialno = (String) this.getModel().getValue("serialno", rowIndex);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaDto = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        DraftMetaDataInfo diffDraftMetaData = metaDto.getDiff();

        // Every click opens the same modal form. The caption, "cellName" and the other
        // branch-specific parameters tell it what to show.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_income_invoice_tab");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //将变动列数即为弹出页面处理标识
        parameter.setCustomParam("fieldName", fieldName);
        // fieldName and type both start as the clicked key. For grids 1 and 11, fieldName is later
        // stripped of its suffix while type keeps the full key.
        parameter.setCustomParam("type", fieldName);
        parameter.setCustomParam("description", this.getModel().getValue("project", rowIndex));
        parameter.setCustomParam("amount", this.getModel().getValue(fieldName, rowIndex));
        parameter.setCustomParam("draftnumber", customParamMap.get("draftnumber"));
        parameter.setCustomParam("drafttype", customParamMap.get("drafttype"));
        parameter.setCustomParam("billstatus", customParamMap.get("billstatus"));
        parameter.setCustomParam("draftpurpose", customParamMap.get("draftpurpose"));
        parameter.setCustomParam("taxPayerType", customParamMap.get("taxpayertype"));
        parameter.setCustomParam("taxaccountserialno", serialno);
        parameter.setCustomParam("skssqq", customParamMap.get("skssqq"));
        parameter.setCustomParam("skssqz", customParamMap.get("skssqz"));
        parameter.setCustomParam("entry", diffDraftMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DIFF_DETAIL));
        parameter.setCustomParam("updateDraft", diffDraftMetaData.getAccountMetaDataName());
        parameter.setCustomParam("orgid", customParamMap.get("orgid"));
        parameter.setCustomParam("id", this.getModel().getValue("id", rowIndex));
        String suffix = "";
        // Clicks on currentamount and deductamount narrow the period to the row's taxperiod month.
        // The taxperiod is parsed as yyyy-MM and sent as that month's first and last days. A
        // missing or zero business dimension is sent as a single space.
        if ("currentamount".equals(fieldName)) {
            String bizdimensionid = null == this.getModel().getValue("bizdimension", rowIndex) ? "0" : ((DynamicObject) this.getModel().getValue("bizdimension", rowIndex)).getString("id");
            parameter.setCustomParam("bizdimensionid", "0".equals(bizdimensionid) ? " " : bizdimensionid);
            String currentSkssq = (String) this.getModel().getValue("taxperiod", rowIndex);
            parameter.setCustomParam("skssqq", DateUtils.format(DateUtils.stringToDate2(currentSkssq, "yyyy-MM")));
            parameter.setCustomParam("skssqz", DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(currentSkssq, "yyyy-MM"))));
            String caption = ResManager.loadKDString("差额扣除本期发生额取数明细表","DiffDeductionPlgin_2" ,"taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);

            //显示列改名 begin
            parameter.setCustomParam
                    ("cellName",ResManager.loadKDString("本期发生额","DiffDeductionPlgin_3" ,"taxc-tcvat",new Object[0]));
            //显示列改名 end
        }
        if ("deductamount".equals(fieldName)) {
            String bizdimensionid = null == this.getModel().getValue("bizdimension", rowIndex) ? "0" : ((DynamicObject) this.getModel().getValue("bizdimension", rowIndex)).getString("id");
            parameter.setCustomParam("bizdimensionid", "0".equals(bizdimensionid) ? " " : bizdimensionid);
            String currentSkssq = (String) this.getModel().getValue("taxperiod", rowIndex);
            parameter.setCustomParam("skssqq", DateUtils.format(DateUtils.stringToDate2(currentSkssq, "yyyy-MM")));
            parameter.setCustomParam("skssqz", DateUtils.format(DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(currentSkssq, "yyyy-MM"))));
            String caption = ResManager.loadKDString("差额扣除免税项目的实际扣除额取数明细表","DiffDeductionPlgin_4", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);

            //显示列改名 begin
            parameter.setCustomParam
                    ("cellName",ResManager.loadKDString("免税项目的本期实际扣除额","DiffDeductionPlgin_5", "taxc-tcvat",new Object[0]));
            //显示列改名 end
        }
        // The entryentity1 branch replaces the row data with the columns that end in "1", and
        // points updateDraft at the deduct account metadata.
        if ("deductamount1".equals(fieldName)) {
            suffix = "1";
            parameter.setCustomParam("id", this.getModel().getValue("id1", rowIndex));
            parameter.setCustomParam("description", ((DynamicObject) this.getModel().getValue("difftype1", rowIndex)).getString("value"));
            parameter.setCustomParam("taxaccountserialno", this.getModel().getValue("serialno1", rowIndex));
            parameter.setCustomParam("updateDraft", metaDto.getDiffDeduct().getAccountMetaDataName());
            // Removing "1" turns "deductamount1" into "deductamount" for the detail form.
            parameter.setCustomParam("fieldName", fieldName.replace("1", ""));
            parameter.setCustomParam("rulecheckbox", this.getModel().getValue("rulecheckbox", rowIndex));
            parameter.setCustomParam("jshj", this.getModel().getValue("notaxamount", rowIndex));
            parameter.setCustomParam("bqykce", this.getModel().getValue("predeductamount", rowIndex));
            parameter.setCustomParam("bqsjkce", this.getModel().getValue("deductamount1", rowIndex));//实际扣除额
            String caption = ResManager.loadKDString("差额扣除实际扣除额取数明细表","DiffDeductionPlgin_6", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);

            //显示列改名 begin
            parameter.setCustomParam
                    ("cellName", ResManager.loadKDString("本期实际扣除额","DiffDeductionPlgin_7", "taxc-tcvat", new Object[0]));
            //显示列改名 end


            String draftnumber = (String) parameter.getCustomParams().getOrDefault("draftnumber", "0");
            String orgid = (String) parameter.getCustomParams().getOrDefault("orgid", "0");
            // ruleid1 is cast to Long, so the field must hold a long value.
            Long ruleid = (Long) this.getModel().getValue("ruleid" + suffix, rowIndex);
            // skssqq has not been overwritten in this branch, so the prefix uses the form's start
            // period and matches the prefix built in fillDiffDeductEntry.
            parameter.setCustomParam("uniquekeyprefix", TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber,
                    orgid, ((String) parameter.getCustomParams().get("skssqq")).substring(0, 7),
                    String.valueOf(ruleid), String.valueOf(ruleid), String.valueOf(ruleid)));

            // Shows the form and returns early, so buildHyperLinkClickParam is never called for
            // entryentity1 links.
            this.getView().showForm(parameter);
            return;
        }
        // The same setup for the refund deduction column. Here fieldName stays "jzjtdeductamount",
        // and jshj and bqykce are not sent.
        if ("jzjtdeductamount".equals(fieldName)) {
            suffix = "1";
            parameter.setCustomParam("id", this.getModel().getValue("id1", rowIndex));
            parameter.setCustomParam("description", ((DynamicObject) this.getModel().getValue("difftype1", rowIndex)).getString("value"));
            parameter.setCustomParam("taxaccountserialno", this.getModel().getValue("serialno1", rowIndex));
            parameter.setCustomParam("updateDraft", metaDto.getDiffDeduct().getAccountMetaDataName());
            parameter.setCustomParam("rulecheckbox", this.getModel().getValue("rulecheckbox", rowIndex));
            parameter.setCustomParam("bqsjkce", this.getModel().getValue("deductamount1", rowIndex));//实际扣除额
            parameter.setCustomParam("jzjtbqsjkce", this.getModel().getValue("jzjtdeductamount", rowIndex));//即征即退实际扣除额

            String caption = ResManager.loadKDString("差额扣除即征即退的实际扣除额取数明细表","DiffDeductionPlgin_8", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);

            //显示列改名 begin
            parameter.setCustomParam
                    ("cellName",ResManager.loadKDString("即征即退的实际扣除额","DiffDeductionPlgin_9", "taxc-tcvat", new Object[0]));
            //显示列改名 end

            String draftnumber = (String) parameter.getCustomParams().getOrDefault("draftnumber", "0");
            String orgid = (String) parameter.getCustomParams().getOrDefault("orgid", "0");
            Long ruleid = (Long) this.getModel().getValue("ruleid" + suffix, rowIndex);
            parameter.setCustomParam("uniquekeyprefix", TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber,
                    orgid, ((String) parameter.getCustomParams().get("skssqq")).substring(0, 7),
                    String.valueOf(ruleid), String.valueOf(ruleid), String.valueOf(ruleid)));

            // Also returns before buildHyperLinkClickParam.
            this.getView().showForm(parameter);
            return;
        }
        // The entryentity11 branch sends the row's difftype number and the form's deadline.
        // Removing "11" turns the key into "deductamount".
        if ("deductamount11".equals(fieldName)) {
            suffix = "11";
            String bizdimensionid = null == this.getModel().getValue("bizdimension11", rowIndex) ? "0" : ((DynamicObject) this.getModel().getValue("bizdimension11", rowIndex)).getString("id");
            parameter.setCustomParam("bizdimensionid", "0".equals(bizdimensionid) ? " " : bizdimensionid);
            parameter.setCustomParam("id", this.getModel().getValue("id11", rowIndex));
            parameter.setCustomParam("description", ((DynamicObject) this.getModel().getValue("difftype11", rowIndex)).getString("value"));
            parameter.setCustomParam("difftype", ((DynamicObject) this.getModel().getValue("difftype11", rowIndex)).getString("number"));
            parameter.setCustomParam("deadline", customParamMap.get("deadLine"));
            parameter.setCustomParam("taxaccountserialno", this.getModel().getValue("serialno11", rowIndex));
            parameter.setCustomParam("fieldName", fieldName.replace("11", ""));

            String caption = ResManager.loadKDString("差额扣除实际扣除额取数明细表","DiffDeductionPlgin_6", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);

            //显示列改名 begin
            parameter.setCustomParam
                    ("cellName",ResManager.loadKDString("本期实际扣除额","DiffDeductionPlgin_7", "taxc-tcvat", new Object[0]));
            //显示列改名 end
        }
        // Same as the branch above but for the refund column. Removing "11" gives
        // "jzjtdeductamount", and only the resource key of cellName differs.
        if ("jzjtdeductamount11".equals(fieldName)) {
            suffix = "11";
            String bizdimensionid = null == this.getModel().getValue("bizdimension11", rowIndex) ? "0" : ((DynamicObject) this.getModel().getValue("bizdimension11", rowIndex)).getString("id");
            parameter.setCustomParam("bizdimensionid", "0".equals(bizdimensionid) ? " " : bizdimensionid);
            parameter.setCustomParam("id", this.getModel().getValue("id11", rowIndex));
            parameter.setCustomParam("description", ((DynamicObject) this.getModel().getValue("difftype11", rowIndex)).getString("value"));
            parameter.setCustomParam("difftype", ((DynamicObject) this.getModel().getValue("difftype11", rowIndex)).getString("number"));
            parameter.setCustomParam("deadline", customParamMap.get("deadLine"));

            parameter.setCustomParam("taxaccountserialno", this.getModel().getValue("serialno11", rowIndex));
            parameter.setCustomParam("fieldName", fieldName.replace("11", ""));
            String caption = ResManager.loadKDString("差额扣除即征即退的实际扣除额取数明细表","DiffDeductionPlgin_8", "taxc-tcvat", new Object[0]);
            parameter.setCaption(caption);

            //显示列改名 begin
            parameter.setCustomParam
                    ("cellName",ResManager.loadKDString("即征即退的实际扣除额","DiffDeductionPlgin_10", "taxc-tcvat", new Object[0]));
            //显示列改名 end
        }

        // Reached for entryentity clicks with suffix "" and for entryentity11 clicks with suffix
        // "11". The parent helper adds to the same custom-parameter map before the form opens.
        buildHyperLinkClickParam(parameter.getCustomParams(), rowIndex,suffix);
        this.getView().showForm(parameter);
    }


}
