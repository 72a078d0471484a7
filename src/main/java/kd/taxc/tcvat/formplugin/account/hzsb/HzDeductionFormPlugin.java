/*
 * Loads a consolidated-filing deduction draft into two tree grids, saves each cell edit back to
 * its account record, and opens drill-down detail lists from hyperlinked cells. The main grid
 * holds deduction rows and the second grid (fields suffixed "1") holds waiting-deduction rows.
 * afterCreateNewData queries both sets, fills the grids and highlights cells that have edit
 * records. propertyChanged validates an edit, then saves it, updates the filing status and, for
 * amount fields, reruns the add-deduction engine in one transaction, records the old and new
 * values and refreshes. A page-cache entry under CACHE_KEY is shared between isExpandRow and
 * propertyChanged so that change events raised while a tree node expands are ignored instead of
 * saved.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DecimalEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.KdToolUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.account.RecordDraftModifyDataService;
import kd.taxc.tcvat.business.service.account.StatusService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzAddDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.utils.DeductEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.TcvatDraftEditRecordEntity;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

/**
 * Form plugin for both grids; it listens for their hyperlink clicks and formats cells of the main
 * grid through packageData.
 */
public class HzDeductionFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {

    public static final String treeentryentity = "treeentryentity";
    public static final String TREEENTRYENTITY1 = "treeentryentity1";
    /**
     * Page-cache key whose presence means a row expansion is in progress; propertyChanged removes
     * it after every successful save.
     */
    public static final String CACHE_KEY = "key";
    /**
     * A change to this field marks the start of an expansion in isExpandRow.
     */
    public static final String FIRST_COLUMN = "id";
    /**
     * A change to this field marks the end of an expansion in isExpandRow.
     */
    public static final String LAST_COLUMN = "serialno";
    private DeductionService deductionService = new DeductionService();

    private DeductEngineService deductEngineService = new DeductEngineService();

    @Override
    public void initialize(){
        TreeEntryGrid entryGrid = getControl(treeentryentity);
        // The package-data listener is attached only to the main grid, so the "--" formatting in
        // packageData never reaches the waiting-deduction grid.
        entryGrid.addPackageDataListener(this::packageData);
    }

    @Override
    public void registerListener(EventObject e) {
        TreeEntryGrid entryGrid = getControl(treeentryentity);
        // Both grids send link clicks to hyperLinkClick, which tells them apart by entry key.
        entryGrid.addHyperClickListener(this);
        TreeEntryGrid entryGrid1 = getControl(TREEENTRYENTITY1);
        entryGrid1.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();

        // 获取数据标识字段
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo deduction = metaData.getDeduction();
        DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();

        // The suffix is the parent entry name minus "treeentryentity": "" for the main grid and
        // "1" for the waiting grid, and it is appended to field keys below.
        String suffix = e.getProperty().getParent().getName().replace(treeentryentity, "");
        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();

        // 展开优化，在有chache记录时（进行展开优化），只处理展开数据
        if(isExpandRow(propertyName)){return;}

        // 无抵扣类型的数据不处理
        DynamicObject dataEntity = changeData.getDataEntity();
        String deductiontype = dataEntity.getString("deductiontype" + suffix);
        // Rows with no deduction type are neither saved nor recorded.
        if(deductiontype == null){
            return;
        }

        // 编辑列表后进行校验，判断数据
        BigDecimal amount = dataEntity.getBigDecimal("taxamount" + suffix);
        BigDecimal inputtaxamount = dataEntity.getBigDecimal("inputtaxamount" + suffix);
        // The validator gets the row and its current input tax and tax amounts; a non-blank
        // message stops the handler before the save, the status update and the edit record.
        String message = deductionService.validateChange(dataEntity, propertyName, inputtaxamount, amount);
        if(StringUtil.isNotBlank(message)){
            this.getView().showErrorNotification(message);
            return;
        }

        // 保存数据
        DynamicObject object;
        // The suffix chooses the account entity: "1" loads the waiting-deduction record, and
        // anything else loads the deduction record, keyed by the row's id.
        if("1".equals(suffix)){
            object = BusinessDataServiceHelper.loadSingle(dataEntity.get("id"), waitDeduction.getAccountMetaDataName());
        }else {
            object = BusinessDataServiceHelper.loadSingle(dataEntity.get("id"), deduction.getAccountMetaDataName());
        }
        // The grid property name is written unchanged onto the loaded record, so the grid field
        // key must also exist on the account entity.
        object.set(propertyName, newValue);
        String org = dataEntity.getString("org" + suffix);
        Date startdate = DateUtils.stringToDate2((String) customParams.get("skssqq"));
        // The end date is moved to the last day of the month that skssqz falls in, so a mid-month
        // value still covers the whole month.
        Date enddate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate2((String) customParams.get("skssqz")));
        // Any Throwable in the block marks the transaction for rollback and is rethrown, so the
        // save, the status change and the engine rerun commit together or not at all.
        try (TXHandle h = TX.required()) {
            try {
                // After the save the status is set to "2" for the policy-confirm step. The step
                // entity depends on the saved record's taxPayerType: "zzsybnsr_zjg" uses
                // tcvat_hz_policy_confirm, and any other value uses tcvat_ybhz_policy_confirm.
                SaveServiceHelper.save(new DynamicObject[]{object});
                // 更新状态
                StatusService.updateStatus(org, startdate, enddate, "2",
                        "zzsybnsr_zjg".equals(object.getString("taxPayerType")) ? "tcvat_hz_policy_confirm"
                                : "tcvat_ybhz_policy_confirm",
                        metaData.getDraftPurpose());
                // The add-deduction engine runs again only when taxamount, amount or
                // inputtaxamount changes; a count edit is saved without it. The engine model takes
                // the org, the formatted period, the record's taxpayer type and draftpurpose from
                // the form parameters.
                if(propertyName.equals("taxamount") || propertyName.equals("amount") || propertyName.equals("inputtaxamount")){
                    YbhzAddDeductionEngine engine = new YbhzAddDeductionEngine();
                    TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(org,DateUtils.format(startdate),DateUtils.format(enddate),object.getString("taxPayerType"),null, (String) customParams.get("draftpurpose"));
                    engine.insertData(engineModel, org, startdate, enddate);
                }
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }

        // 记录修改的数据
        String drafttype = (String) customParams.get("drafttype");
        String draftnumber = (String) customParams.get("draftnumber");
        String orgid = (String) customParams.get("orgid");
        // 修改前值
        Object oldValue = changeData.getOldValue();
        BigDecimal newVal, oldVal;
        // count holds an Integer and is boxed into BigDecimal, while the other fields are already
        // BigDecimal. A null on either side counts as zero, so clearing an amount of 100 records
        // old 100 and new 0.
        if("count".equals(e.getProperty().getName())){
            // 份数为整数，特殊处理
            newVal = newValue == null ? BigDecimal.ZERO : new BigDecimal((Integer) newValue);
            oldVal = oldValue == null ? BigDecimal.ZERO : new BigDecimal((Integer) oldValue);
        }else {
            newVal = newValue == null ? BigDecimal.ZERO : (BigDecimal) newValue;
            oldVal = oldValue == null ? BigDecimal.ZERO : (BigDecimal) oldValue;
        }

        DynamicObject changeDataEntity = changeData.getDataEntity();
        // The record stores the row's id and the property name, and markEditCell later queries by
        // the same id and uses the property name as the column to highlight.
        TcvatDraftEditRecordEntity entity = new TcvatDraftEditRecordEntity(
                "2",
                dataEntity.getString("deductiontype"),
                orgid,
                oldVal,
                newVal,
                "",
                changeDataEntity.getString("id"),
                drafttype,
                e.getProperty().getName(),
                draftnumber
        );
        RecordDraftModifyDataService.recordModify(entity);

        // The refresh reloads the form. The cache key is removed afterwards so that a key left
        // over from the reload cannot make isExpandRow swallow the next real edit.
        this.getView().invokeOperation("refresh");
        getPageCache().remove(CACHE_KEY);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "HzDeductionFormPlugin_1", "taxc-tcvat", new Object[0]));
    }

    /**
     * 展开优化--加载全部数据太多，当前只加载当前展开的数据--记录展开
     */
    private boolean isExpandRow(String propertyName) {
        // A change to "id" stores the key and returns true, a change to "serialno" removes it and
        // returns true, and any other field returns true only while the key is present. For
        // example, events for id, then amount, then serialno are all skipped, and a later amount
        // change is processed. Edits to id or serialno themselves are never saved.
        if(propertyName.equals(FIRST_COLUMN)){
            // 没有chache记录时--记录--
            getPageCache().put(CACHE_KEY, propertyName);
            return true;
        } else if (propertyName.equals(LAST_COLUMN)){
            getPageCache().remove(CACHE_KEY);
            return true;
        } else {
            // 有chache记录时（进行展开优化，只处理展开数据）
            if(getPageCache().get(CACHE_KEY) != null){
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        Object orgid = customParams.get("orgid");

        // Both period bounds come from the custom parameters, and the end is pushed to the last
        // day of its month before the deadline type is looked up.
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.getLastDateOfMonth(DateUtils.stringToDate((String) customParams.get("skssqz")));
        String deadLine = TaxDeclareHelper.getDeadLine((String) customParams.get("draftpurpose"), orgid.toString(), skssqq, skssqz);

        DraftDto draftDto = new DraftDto();
        draftDto.setOrgId(Long.valueOf(orgid.toString()));
        draftDto.setStartDate(skssqq);
        draftDto.setEndDate(DateUtils.getLastDateOfMonth(skssqz));
        draftDto.setDraftPurpose((String) customParams.get("draftpurpose"));
        draftDto.setTaxPayerType((String) customParams.get("taxpayertype"));

        // These fields are copied into the main grid below; pid is selected but not copied.
        String selectFields = "id,pid,serialno,deductiontype,count,amount,taxamount,org,inputtaxamount,startdate,enddate";
        DynamicObjectCollection genericObjects = deductionService.queryHzDeductionDraftData(
                draftDto,
                    selectFields,
                "startdate,deductiontype");

        // Rows are reordered by the sequence of deduction types in the engine's type map for the
        // period, then by start date, so the grid order can differ from the query order
        // "startdate,deductiontype".
        if (genericObjects.size() > 0) {
            // 按抵扣类型顺序排序
            genericObjects = KdToolUtils.customSortList(
                    "deductiontype",
                    new ArrayList<>(deductEngineService.getDeductTypeMap(skssqq, skssqz).values()),
                    "startdate", genericObjects);

            // beginInit/endInit wrap the fill so that the setValue calls are treated as
            // initialization rather than user edits and do not reach propertyChanged's save path.
            model.beginInit();
            // All rows are created in one batch, and rowIndex then walks the sorted collection so
            // that row n receives the n-th record.
            model.batchCreateNewEntryRow(treeentryentity, genericObjects.size());
            int rowIndex = 0;

            for (DynamicObject dynamicObject : genericObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("org", dynamicObject.get("org"), rowIndex);
                model.setValue("taxperiod", dynamicObject.getDate("startdate"), rowIndex);
                model.setValue("serialno", dynamicObject.get("serialno"), rowIndex);
                model.setValue("deductiontype", dynamicObject.get("deductiontype"), rowIndex);
                Object count = dynamicObject.get("count");
                Object amount = dynamicObject.get("amount");
                Object taxamount = dynamicObject.get("taxamount");
                Object inputtaxamount = dynamicObject.get("inputtaxamount");
                model.setValue("count", count, rowIndex);
                model.setValue("amount", amount, rowIndex);
                model.setValue("taxamount", taxamount, rowIndex);
                model.setValue("inputtaxamount", inputtaxamount, rowIndex);
                // 有修改记录的单元格进行特殊标识
                markEditCell(model, rowIndex, "");
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView(treeentryentity);
        }

        // 待抵扣进项税额
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        // Waiting-deduction rows must match the deadline type, the org, a start date between the
        // first day of the start period and the last day of the end period, and a deduction-type
        // number in DOWN_DEDUCTION, and they are sorted by start date and type number.
        QFilter deadLineFilter = new QFilter("deadline", QCP.equals, deadLine);
        DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgid.toString()));
        QFilter taxPeriodFilter = new QFilter("startdate", QCP.large_equals, DateUtils.getDayFirst(skssqq))
                .and(new QFilter("startdate", QCP.less_equals, DateUtils.getDayLast(skssqz)));
        QFilter qFilter = new QFilter("deductiontype.number", "in", DeductionService.DOWN_DEDUCTION);
        DynamicObjectCollection gjbdcObjects = QueryServiceHelper.query(waitDeduction.getAccountMetaDataName(),
                "id,org,startdate,serialno,deductiontype,count,amount,taxamount",
                new QFilter[]{qFilter, orgFilter, taxPeriodFilter, deadLineFilter}, "startdate,deductiontype.number");

        // An empty result hides the second grid instead of leaving it blank.
        if(!gjbdcObjects.isEmpty()){
            model.beginInit();
            model.batchCreateNewEntryRow(TREEENTRYENTITY1, gjbdcObjects.size());
            int rowIndex = 0;
            for (DynamicObject gjbdcObject : gjbdcObjects) {
                model.setValue("id1", gjbdcObject.get("id"), rowIndex);
                model.setValue("org1", gjbdcObject.get("org"), rowIndex);
                model.setValue("taxperiod1", gjbdcObject.getDate("startdate"), rowIndex);
                model.setValue("serialno1", gjbdcObject.get("serialno"), rowIndex);
                // Here deductiontype is read as a string from the query row, while hyperLinkClick
                // reads this grid's type as a base-data object and takes its number.
                model.setValue("deductiontype1", gjbdcObject.getString("deductiontype"), rowIndex);
                Object count = gjbdcObject.get("count");
                Object amount = gjbdcObject.get("amount");
                Object taxamount = gjbdcObject.get("taxamount");
                model.setValue("count1", count, rowIndex);
                model.setValue("amount1", amount, rowIndex);
                model.setValue("taxamount1", taxamount, rowIndex);
                // 有修改记录的单元格进行特殊标识
                markEditCell(model, rowIndex, "1");
                // The amount cells of every waiting row are disabled, so these values can be
                // changed only through the linked detail list.
                getView().setEnable(Boolean.FALSE, rowIndex, "count1", "amount1", "taxamount1", "inputtaxamount1" );
                rowIndex++;

            }
            model.endInit();
            this.getView().updateView(TREEENTRYENTITY1);
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{TREEENTRYENTITY1});
        }
        // The tax-period columns appear only when the deadline type equals "ajsb", ignoring case.
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine), new String[]{"taxperiod", "taxperiod1"});
        TreeEntryGrid treeEntryGrid= this.getControl(treeentryentity);
        // Both trees start collapsed; expanding a node raises the id/serialno changes that
        // isExpandRow treats as expansion.
        treeEntryGrid.setCollapse(true);
        TreeEntryGrid treeEntryGrid1= this.getControl(TREEENTRYENTITY1);
        treeEntryGrid1.setCollapse(true);

        // The readonly custom parameter disables both grids as a whole after they are filled.
        Boolean readonly = (Boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, new String[]{treeentryentity});
            this.getView().setEnable(Boolean.FALSE, new String[]{TREEENTRYENTITY1});
        }
        // The base class runs its own post-load step once both grids are filled.
        super.afterCreateData("1");
    }


    @Override
    protected String getEntityName() {
        return treeentryentity;
    }

    @Override
    protected void markEditCell(IDataModel model, int rowIndex, String suffix) {
        // 设置单元格颜色--查询--数据
        QFilter draftTypeFilter = new QFilter("drafttype", QCP.equals, model.getDataEntityType().getName());
        QFilter draftIdFilter = new QFilter("draftid", QCP.equals, model.getValue("id" + suffix, rowIndex));
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode", new QFilter[]{draftTypeFilter, draftIdFilter});
        // 数据不为空才设置颜色
        if (!CollectionUtils.isEmpty(editList)) {
            Set<String> rowCodeSet = editList.stream().map(d -> d.getString("rowcode")).collect(Collectors.toSet());
            EntryGrid entryGrid = this.getView().getControl("treeentryentity" + suffix);
            rowCodeSet.forEach(r -> MetadataUtil.setCellColor(entryGrid,rowIndex,r + suffix,"#DCFAE4"));
        }
    }

    /**
     * 指定抵扣类型的份数、金额显示为--，且不可联查
     */
    public void packageData(PackageDataEvent e) {
        // This applies only to the count and amount decimal cells of rows whose deductiontype
        // equals this fixed id. Such cells display "--" instead of the number, and their field key
        // goes into the no-link set so they cannot be clicked.
        if (e.getSource() instanceof DecimalEdit && ("count".equals(((DecimalEdit) e.getSource()).getKey()) || "amount".equals(((DecimalEdit) e.getSource()).getKey())) && "2398804275804372992".equals(e.getRowData().getString("deductiontype"))) {
            e.getNoLinkKey().add(((DecimalEdit) e.getSource()).getFieldKey());
            e.setFormatValue("--");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // 从事件里获取分录标识
        String entryKey = ((EntryGrid)evt.getSource()).getEntryKey();
        // treeentryentity1--->  1， 特殊处理
        String suffix = entryKey.replace(treeentryentity, "");
        int rowIndex = evt.getRowIndex();
        // 获取选中行数据
        DynamicObject selectedRow = getModel().getEntryRowEntity(entryKey, rowIndex);
        String deductiontype;
        // 待抵扣分录的抵扣类型为基础资料，取编码
        if ("1".equals(suffix)) {
            deductiontype = selectedRow.getDynamicObject("deductiontype" + suffix).getString("number");
        }
        else {
        deductiontype = selectedRow.getString("deductiontype" + suffix);
        }

        String fieldName = evt.getFieldName();

        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        // 获取数据标识字段
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();
        DraftMetaDataInfo deduction = metaData.getDeduction();

        // These parameters go to the modal detail list. By default it updates the deduction
        // account entity and uses the deduction detail entry; some branches below replace these
        // defaults.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("updateDraft", deduction.getAccountMetaDataName());
        customParams.put("orgid", customParamMap.get("orgid"));
        // id and amount are read with the clicked grid's suffix and field key, so the detail page
        // receives the clicked row's record id and cell value.
        customParams.put("id", this.getModel().getValue("id" + suffix, rowIndex));
        customParams.put("cellName", DeductionService.getCellName(fieldName, suffix));
        customParams.put("description", DeductionService.getDescription(deductiontype));
        customParams.put("amount", this.getModel().getValue(fieldName, rowIndex));
        customParams.put("draftnumber", customParamMap.get("draftnumber"));
        customParams.put("drafttype", customParamMap.get("drafttype"));
        customParams.put("billstatus", customParamMap.get("billstatus"));
        customParams.put("taxpayertype", customParamMap.get("taxpayertype"));
        // fieldName and type drop the suffix, so a click on "amount1" passes "amount".
        customParams.put("fieldName", fieldName.replace(suffix, ""));

        customParams.put("type", fieldName.replace(suffix, ""));
        customParams.put("deductiontype", deductiontype);
        // 设置序列号
        customParams.put("taxaccountserialno", selectedRow.getString("serialno" + suffix));
        customParams.put("draftpurpose",customParamMap.get("draftpurpose"));

        // 默认使用抵扣明细表
        customParams.put("entry", deduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DEDUCT_DETAIL));
        // Within this branch, startsWith("1") is true only for type "1", which gets the
        // special-invoice caption; type "2" gets the toll-invoice caption.
        if (deductiontype.equals("1") || deductiontype.equals("2")) {
            customParams.put("customCaption",deductiontype.startsWith("1") ?  ResManager.loadKDString("本期认证相符的增值税专用发票抵扣明细列表", "HzDeductionFormPlugin_7", "taxc-tcvat", new Object[0]): ResManager.loadKDString("本期认证相符的通行费发票抵扣明细列表", "HzDeductionFormPlugin_6", "taxc-tcvat", new Object[0]));
        } else if ("7".equals(deductiontype)) {
            // For type "7", type is replaced with the raw field name, keeping any suffix.
            customParams.put("type", fieldName);
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证抵扣明细列表", "HzDeductionFormPlugin_3","taxc-tcvat", new Object[0]));
        } else if ("5".equals(deductiontype)) {
            // Type "5" also passes the declare map, the period end and the row's tax period.
            customParams.put("declaremap", customParamMap.get("declaremap"));
            customParams.put("skssqz", customParamMap.get("skssqz"));
            customParams.put("period", selectedRow.getDate("taxperiod"));
            customParams.put("customCaption", ResManager.loadKDString("代扣代缴税收缴款凭证抵扣明细列表", "HzDeductionFormPlugin_4", "taxc-tcvat", new Object[0]));
        } else if ("3".equals(deductiontype) || "21".equals(deductiontype)) {
            customParams.put("deductiontype", deductiontype);
            customParams.put("declaremap", customParamMap.get("declaremap"));
            // Types "3" and "21" replace orgid with the row's org, so the list is scoped to that
            // row's organization rather than the form's.
            customParams.put("orgid", selectedRow.getLong("org"));
            customParams.put("skssqz", customParamMap.get("skssqz"));
            customParams.put("period", selectedRow.getDate("taxperiod"));
            customParams.put("customCaption", ResManager.loadKDString("海关进口增值税专用缴款书抵扣明细列表", "HzDeductionFormPlugin_5", "taxc-tcvat", new Object[0]));
        } else if ("8".equals(deductiontype)) {
            customParams.put("customCaption", ResManager.loadKDString("其他抵扣明细列表", "HzDeductionFormPlugin_13", "taxc-tcvat", new Object[0]));
        } else if ("6".equals(deductiontype)) {
            customParams.put("customCaption", ResManager.loadKDString("加计扣除农产品进项税额抵扣明细列表", "HzDeductionFormPlugin_14", "taxc-tcvat", new Object[0]));
        } else if ("4".equals(deductiontype)) {
            customParams.put("customCaption", ResManager.loadKDString("农产品收购发票或者销售发票抵扣明细列表", "HzDeductionFormPlugin_15", "taxc-tcvat", new Object[0]));
        } else if ("9".equals(deductiontype)) {
            customParams.put("declaremap", customParamMap.get("declaremap"));
            // Type "9" passes the row's id as pid along with the declare map.
            customParams.put("pid", selectedRow.getString("id"));
            customParams.put("customCaption", ResManager.loadKDString("本期认证相符的机动车销售统一发票抵扣明细列表", "HzDeductionFormPlugin_12", "taxc-tcvat", new Object[0]));
        } else if ("10".equals(deductiontype)) {
            customParams.put("customCaption", ResManager.loadKDString("前期认证相符的增值税专用发票抵扣明细列表", "HzDeductionFormPlugin_16", "taxc-tcvat", new Object[0]));
        } else if ("11".equals(deductiontype)) {
            customParams.put("customCaption", ResManager.loadKDString("前期认证相符的通行费发票抵扣明细列表", "HzDeductionFormPlugin_17", "taxc-tcvat", new Object[0]));
        } else if ("12".equals(deductiontype)) {
            customParams.put("customCaption", ResManager.loadKDString("前期认证相符的机动车销售统一发票抵扣明细列表", "HzDeductionFormPlugin_18", "taxc-tcvat", new Object[0]));
        } else if ("VAT_JXDK_BQDK_11".equals(deductiontype)) {
            // The VAT_JXDK_BQDK_* types read from the waiting-deduction account entity and its
            // detail entry instead of the deduction ones.
            customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
            customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET));
            customParams.put("customCaption", ResManager.loadKDString("其中：本期用于购建不动产的扣税凭证抵扣明细列表", "HzDeductionFormPlugin_8", "taxc-tcvat", new Object[0]));
        } else if ("VAT_JXDK_BQDK_12".equals(deductiontype)) {
            customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
            customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET));
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证抵扣明细列表", "DeductionService_24", "taxc-tcvat", new Object[0]));
        } else if ("VAT_JXDK_BQDK_15".equals(deductiontype)) {
            customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
            customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET));
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证_增值税（电子）普通发票抵扣明细列表", "DeductionFormPlugin_32", "taxc-tcvat", new Object[0]));
        } else if ("VAT_JXDK_BQDK_16".equals(deductiontype)) {
            customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
            customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET));
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证_注明旅客身份信息的航空运输电子客票行程单抵扣明细列表", "DeductionFormPlugin_33", "taxc-tcvat", new Object[0]));
        } else if ("VAT_JXDK_BQDK_17".equals(deductiontype)) {
            customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
            customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET));
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证_铁路旅客运输票据抵扣明细列表", "DeductionFormPlugin_34", "taxc-tcvat", new Object[0]));
        }else if ("VAT_JXDK_BQDK_18".equals(deductiontype)) {
            customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
            customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET));
            customParams.put("customCaption", ResManager.loadKDString("旅客运输服务扣税凭证_注明旅客身份信息的公路、水路其他客票抵扣明细列表", "DeductionFormPlugin_35", "taxc-tcvat", new Object[0]));

        }
        // A type that matches no branch keeps the default entity and entry and gets no
        // customCaption. The list opens modally with this plugin passed as the callback target.
        PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
    }
}
