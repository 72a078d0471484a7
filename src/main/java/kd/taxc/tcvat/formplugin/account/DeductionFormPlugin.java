/*
 * Backs the draft page that shows deduction and carry-forward details in two tree grids. The first
 * grid is treeentryentity; the second, treeentryentity1, holds items carried into this period, and
 * its field keys end in "1". afterCreateNewData fills both grids from queries driven by the form's
 * custom params, tints cells that already have edit records, and writes page details into the
 * cache of the view three levels up. propertyChanged writes each cell edit to its account record
 * inside a transaction, sets calculation status "2", logs the edit and refreshes. A hyperlink
 * click opens a modal detail tab built from the clicked row.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DecimalEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.account.RecordDraftModifyDataService;
import kd.taxc.tcvat.business.service.account.StatusService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.TcvatDraftEditRecordEntity;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 * @description: 申报草稿流程抵扣结转明细页面表单插件
 */
public class DeductionFormPlugin extends AbstractListPlugin implements HyperLinkClickListener, TreeNodeQueryListener{

    /**
     * Form opened modally by hyperLinkClick.
     */
    static final String PAGE_TAB = "tcvat_income_invoice_tab";
    public static final String TREEENTRYENTITY = "treeentryentity";
    public static final String TREEENTRYENTITY1 = "treeentryentity1";
    /**
     * Page-cache key set by isExpandRow when an "id" change arrives and removed on a "serialno"
     * change; while it is present, propertyChanged saves nothing.
     */
    public static final String CACHE_KEY = "key";
    public static final String FIRST_COLUMN = "id";
    public static final String LAST_COLUMN = "serialno";

    /**
     * One service instance is shared by validation, the first-grid query and the building of
     * hyperlink page params.
     */
    private DeductionService deductionService =  new DeductionService();
    @Override
    public void initialize() {
        // Summary and the packageData formatter are attached only to the first grid, so the second
        // grid never shows the "--" masking.
        TreeEntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
        entryGrid.summary();
        entryGrid.addPackageDataListener(this::packageData);
    }
    @Override
    public void registerListener(EventObject e) {
        // Both grids send hyperlink and cell clicks to this plugin, and hyperLinkClick uses the
        // grid's entry key to tell them apart.
        TreeEntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        entryGrid.addCellClickListener(this);
        TreeEntryGrid entryGrid1 = this.getControl(TREEENTRYENTITY1);
        entryGrid1.addHyperClickListener(this);
        entryGrid1.addCellClickListener(this);
    }

    /**
     * For the count and amount columns of rows whose deduction type number is VAT_JXDK_BQDK_24,
     * the cell shows "--" and its link is removed. All other cells keep their normal format.
     */
    public void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof DecimalEdit
                && ("count".equals(((DecimalEdit)e.getSource()).getKey())
                || "amount".equals(((DecimalEdit)e.getSource()).getKey()))
                && null!=e.getRowData().getDynamicObject("deductiontype")
                && "VAT_JXDK_BQDK_24".equals(e.getRowData().getDynamicObject("deductiontype").getString("number"))) {
            // Adding the field key to the no-link set stops the cell from acting as a hyperlink,
            // so hyperLinkClick is never raised for it.
            e.getNoLinkKey().add(((DecimalEdit)e.getSource()).getFieldKey());
            e.setFormatValue("--");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO deductionMateData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        // Grid suffix taken from the parent entry name: treeentryentity gives "" and
        // treeentryentity1 gives "1". It is appended to every field read from the row.
        String suffix = e.getProperty().getParent().getName().replace(TREEENTRYENTITY, "");
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // Changes made while rows are being filled, and bizdimension edits, are neither validated
        // nor saved.
        if(isExpandRow(propertyName)|| "bizdimension".equals(propertyName)) {
            return;
        }
        DynamicObject dataEntity = changeData.getDataEntity();
        String deductiontype = dataEntity.getString("deductiontype"+suffix);
        // Rows without a deduction type have no account record to update, so they are skipped.
        if(deductiontype==null){
            return;
        }

        BigDecimal amount = dataEntity.getBigDecimal("taxamount"+suffix);
        BigDecimal inputtaxamount = dataEntity.getBigDecimal("inputtaxamount"+suffix);

        // A non-blank message stops the edit before anything is written, and the error is shown to
        // the user.
        String message = deductionService.validateChange(dataEntity,propertyName,inputtaxamount,amount);
        if (StringUtil.isNotBlank(message)) {
            this.getView().showErrorNotification(message);
            return;
        }
        DynamicObject object = null;
        // Second-grid rows are loaded from the wait-deduction account entity and first-grid rows
        // from the deduction account entity, both keyed by the row's id field.
        if("1".equals(suffix)) {
            object = BusinessDataServiceHelper.loadSingle(dataEntity.get("id"+suffix), deductionMateData.getWaitDeduction().getAccountMetaDataName());
        } else {
            object = BusinessDataServiceHelper.loadSingle(dataEntity.get("id"+suffix), deductionMateData.getDeduction().getAccountMetaDataName());
        }
        // Stripping the suffix gives the account field name; for example "amount1" becomes
        // "amount".
        object.set(propertyName.replace(suffix, ""),newValue);
        String org = dataEntity.getString("org"+suffix);
        String taxperiod = dataEntity.getString("taxperiod"+suffix);

        // The save and the status update share one transaction. Any failure marks a rollback and
        // is rethrown, so neither change is kept, and the edit log, refresh and success message
        // are skipped.
        try (final TXHandle txHandle = TX.required()){
            try {
                SaveServiceHelper.save(new DynamicObject[]{object});
                // 计算状态更新为 2
                StatusService.updateStatus(org, taxperiod,"2",deductionMateData.getPolicyConfirm().getAccountMetaDataName(), deductionMateData.getDraftPurpose());
            } catch (Throwable t) {
                txHandle.markRollback();
                throw t;
            }
        }
        //保存修改记录
        String drafttype = (String)customParams.get("drafttype");
        String draftnumber = (String)customParams.get("draftnumber");
        String orgid = (String)customParams.get("orgid");
        Object oldValue = changeData.getOldValue();
        BigDecimal newVal = BigDecimal.ZERO;
        BigDecimal oldVal = BigDecimal.ZERO;
        // Count fields carry Integer values and the others BigDecimal, so both are turned into
        // BigDecimal. A null becomes zero, so the edit record always holds two numbers.
        if(("count"+suffix).equals(e.getProperty().getName())){
            newVal = newValue == null ? BigDecimal.ZERO:  new BigDecimal((Integer)newValue);
            oldVal = oldValue == null ? BigDecimal.ZERO:  new BigDecimal((Integer)oldValue);
        }else{
            newVal = newValue == null ? BigDecimal.ZERO:  (BigDecimal) newValue;
            oldVal = oldValue == null ? BigDecimal.ZERO:  (BigDecimal) oldValue;
        }
        DynamicObject changeDataEntity = changeData.getDataEntity();
        TcvatDraftEditRecordEntity entity = new TcvatDraftEditRecordEntity(
                "2",
                dataEntity.getString("deductiontype"+suffix),
                orgid,
                oldVal,
                newVal,
                "",
                changeDataEntity.getString("id"+suffix),
                drafttype,
                e.getProperty().getName(),
                draftnumber
        );
        // The logged field name keeps its suffix, matching the cell key that markEditCell tints on
        // the next load.
        RecordDraftModifyDataService.recordModify(entity);
        this.getView().invokeOperation("refresh");
        // Clearing the key after the refresh makes sure the user's next edit is not ignored by
        // isExpandRow.
        getPageCache().remove(CACHE_KEY);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DeductionFormPlugin_1", "taxc-tcvat", new Object[0]));

    }

    /**
     * Returns true for an "id" change (setting the key), for a "serialno" change (clearing it) and
     * for any change while the key is set. Only changes outside that window reach the save logic.
     */
    private boolean isExpandRow(String propertyName){
        if(propertyName.equals(FIRST_COLUMN)){
            getPageCache().put(CACHE_KEY, propertyName);
            return true;
        }
        if(propertyName.equals(LAST_COLUMN)){
            getPageCache().remove(CACHE_KEY);
            return true;
        }
        if(getPageCache().get(CACHE_KEY) != null){
            return true;
        }
        return false;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        // skssqq and skssqz are the start and end date strings of the period. orgid must be a
        // numeric string, or Long.parseLong below throws.
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        String draftnumber = (String)customParams.getOrDefault("draftnumber","");


        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgid.toString()));
        QFilter taxPeriodFilter = new QFilter("taxperiod", QCP.in, PeriodService.getPeriodList(skssqq,skssqz));
        // Deadline type used both to filter carry-forward rows and to decide whether the
        // tax-period columns are shown.
        String deadLine = TaxDeclareHelper.getDeadLine((String)customParams.get("draftpurpose"), orgid.toString(), skssqq,skssqz);
        //查询进项税额抵扣
        IDataModel model = this.getModel();

        DraftDto draftDto = new DraftDto();
        draftDto.setOrgId(Long.valueOf(orgid.toString()));
        draftDto.setStartDate(skssqq);
        // The end date is moved to the last day of its month so the whole final month is included.
        draftDto.setEndDate(DateUtils.getLastDateOfMonth(skssqz));
        draftDto.setDraftPurpose((String)customParams.get("draftpurpose"));
        draftDto.setTaxPayerType((String)customParams.get("taxpayertype"));

        DynamicObjectCollection genericObjects = deductionService.queryYbnsrDeductionDraftData(draftDto);
        if (genericObjects.size() > 0) {
            // Rows are created in bulk between beginInit and endInit, and each queried property is
            // copied by its name into the row with the same index.
            model.beginInit();
            model.batchCreateNewEntryRow("treeentryentity", genericObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : genericObjects) {
                for (IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
                    model.setValue(property.getName(), dynamicObject.get(property.getName()), rowIndex);
                }
                // Blank parts become "0" so the key prefix always has all six parts, as
                // hyperLinkClick also builds it.
                String bizdimension = StringUtil.isNotBlank(dynamicObject.getString("bizdimension")) ? dynamicObject.getString("bizdimension") : "0";
                String accountorg = StringUtil.isNotBlank(dynamicObject.getString("accountorg")) ? dynamicObject.getString("accountorg") : "0";
                String deductiontype = StringUtil.isNotBlank(dynamicObject.getString("deductiontype")) ? dynamicObject.getString("deductiontype") : "0";
                String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(
                        draftnumber,
                        String.valueOf(orgid),
                        dynamicObject.getString("taxperiod"),
                        String.valueOf(accountorg),
                        String.valueOf(bizdimension),
                        deductiontype);

                // markEditCell runs a fresh query of edit records for every row it fills.
                markEditCell(model, rowIndex, "", uniquekeyprefix);
                rowIndex++;
            }

            model.endInit();
            this.getView().updateView(TREEENTRYENTITY);
        }

        // Ids of business definitions whose number is in DeductionService.DOWN_DEDUCTION. They
        // restrict the second query to those deduction types.
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_tcvat_bizdef", "id",
                new QFilter[]{new QFilter("number", QCP.in, DeductionService.DOWN_DEDUCTION)});

        // 查询过去需要结转本期的抵扣结转
        QFilter qFilter = new QFilter("deductiontype", QCP.in,query.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        QFilter deadLineFilter = new QFilter("deadline", QCP.equals, deadLine);
        DraftMetaDataDTO draftMetaDataDTO = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        // Carry-forward rows come from the deduction-split entity, limited to this org, the tax
        // periods and a deadline equal to deadLine. They are ordered by tax period and then by
        // deduction type number.
        DynamicObjectCollection gjbdcObjects = QueryServiceHelper.query(
                draftMetaDataDTO.getDeductionSplit().getAccountMetaDataName(),
                "id,org,serialno,taxperiod,count,amount,taxamount,deductiontype,accountorg,bizdimension,taxplan", new QFilter[]{qFilter,orgFilter,taxPeriodFilter,deadLineFilter}, "taxperiod,deductiontype.number");
        if(!gjbdcObjects.isEmpty()) {
            model.beginInit();
            model.batchCreateNewEntryRow(TREEENTRYENTITY1, gjbdcObjects.size());
            int rowIndex = 0;
            for(DynamicObject gjbdcObject : gjbdcObjects){
                for (IDataEntityProperty property : gjbdcObject.getDynamicObjectType().getProperties()) {
                    // Each queried property is copied into the second grid's field of the same
                    // name plus "1"; for example "taxamount" goes to "taxamount1".
                    model.setValue(property.getName()+"1", gjbdcObject.get(property.getName()), rowIndex);
                }

                String bizdimension = StringUtil.isNotBlank(gjbdcObject.getString("bizdimension"))?gjbdcObject.getString("bizdimension"):"0";
                String accountorg = StringUtil.isNotBlank(gjbdcObject.getString("accountorg"))?gjbdcObject.getString("accountorg"):"0";
                String deductiontype = StringUtil.isNotBlank(gjbdcObject.getString("deductiontype"))?gjbdcObject.getString("deductiontype"):"0";
                String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(
                        draftnumber,
                        String.valueOf(orgid),
                        gjbdcObject.getString("taxperiod"),
                        String.valueOf(accountorg),
                        String.valueOf(bizdimension),
                        deductiontype);

                markEditCell(model, rowIndex, "1", uniquekeyprefix);
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView(TREEENTRYENTITY1);
        }else {
            // With no carry-forward rows the second grid is hidden.
            this.getView().setVisible(Boolean.FALSE, new String[]{TREEENTRYENTITY1});
        }
        //核算组织
        String accountOrg = (String)customParams.get("accountorg");
        //业务维度
        String businessdimension = (String)customParams.get("businessdimension");
        // The account-org and business-dimension columns appear only when the matching custom
        // param is exactly the string "true".
        this.getView().setVisible("true".equals(accountOrg), new String[]{"accountorg","accountorg1"});
        this.getView().setVisible("true".equals(businessdimension), new String[]{"bizdimension","bizdimension1"});



        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        treeEntryGrid.setCollapse(true);
        TreeEntryGrid treeEntryGrid1 = this.getControl(TREEENTRYENTITY1);
        treeEntryGrid1.setCollapse(true);
        // The readonly param must be present, since unboxing a null here throws a
        // NullPointerException.
        boolean readonly = (boolean)this.getView().getFormShowParameter().getCustomParam("readonly");
        if(readonly){
            this.getView().setEnable(Boolean.FALSE, new String[]{TREEENTRYENTITY});
            this.getView().setEnable(Boolean.FALSE, new String[]{TREEENTRYENTITY1});
        }
        // 仅当 deadline 为 ajsb 时显示所属期间列
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine), new String[]{"taxperiod","taxperiod1"});

        // 设置缓存参数
        String entityId = this.getView().getEntityId();
        // Plugin class name that DraftExportConstant maps to this form's entity id.
        String pluginName = DraftExportConstant.getClassName(entityId);
        IPageCache parentPageCache = null;

        // 找到草稿页面
        if(this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null && this.getView().getParentView().getParentView().getParentView() != null) {
            parentPageCache = this.getView().getParentView().getParentView().getParentView().getPageCache();
        }

        if(parentPageCache != null) {
            // Stores this page's id, the first grid's key, the suffix "1" and the plugin name, so
            // the draft page can find this page and its data.
            parentPageCache.put("draftPageId", this.getView().getPageId());
            parentPageCache.put("entryEntityName", TREEENTRYENTITY);
            parentPageCache.put("pluginFeildExpandStr", "1");
            parentPageCache.put("draftDataDtoPluginName", pluginName);
        }
    }

    /**
     * Looks up edit records whose draft type is the model's entity name and whose draft number
     * matches. It keeps only row codes that start with the row's key prefix and takes the text
     * after the last "&" as a field key. That field, plus the grid suffix, is tinted light green
     * in the row; for example, a row code ending in "&amount" tints "amount1" in the second grid.
     */
    private void markEditCell(IDataModel model, int rowIndex, String suffix, String uniquekeyprefix) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        QFilter draftTypeFilter = new QFilter("drafttype", QCP.equals, model.getDataEntityType().getName());
        QFilter draftIdFilter = new QFilter("draftnumber", QCP.equals, customParams.get("draftnumber"));
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode", new QFilter[]{draftTypeFilter, draftIdFilter});
        if (!CollectionUtils.isEmpty(editList)) {
            Set<String> rowCodeSet = editList.stream().filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).map(d -> {
                String rowcode = d.getString("rowcode");
                return rowcode.substring(rowcode.lastIndexOf("&")+ 1, rowcode.length());
            }).collect(Collectors.toSet());

            // The suffix picks the grid whose row was just filled.
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl(TREEENTRYENTITY+suffix);
            rowCodeSet.forEach(r -> {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(rowIndex);
                cellStyle.setFieldKey(r + suffix);
                cellStyle.setBackColor("#DCFAE4");
                entryGrid.setCellStyle(Collections.singletonList(cellStyle));
            });

        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The entry key tells which grid was clicked, and the row index applies to that grid.
        String entryKey = ((EntryGrid)evt.getSource()).getEntryKey();
        int rowIndex = evt.getRowIndex();
        DynamicObject selectedRow = getModel().getEntryRowEntity(entryKey,rowIndex);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        // id and id1 are both read at the clicked row index whichever grid was clicked, and the
        // clicked field's value is passed on as "amount".
        customParamMap.put("id",this.getModel().getValue("id",rowIndex));
        customParamMap.put("id1",this.getModel().getValue("id1",rowIndex));
        customParamMap.put("amount", this.getModel().getValue(fieldName,rowIndex));
        // The entry key with "tree" removed ("entryentity" or "entryentity1") tells the service
        // which grid the row came from.
        Map<String, Object> customParams = deductionService.createPageShowParams(customParamMap, selectedRow,fieldName,entryKey.replace("tree",""));

        // bizdimension here holds the grid suffix, "" or "1", not a dimension value.
        String bizdimension = entryKey.replace("treeentryentity","");

        // Referenced objects give their id, and an empty reference gives "0". This matches the "0"
        // defaults used when the prefix is built at load.
        String accoutorg = null != getModel().getValue("accountorg"+bizdimension,rowIndex)?
                ((DynamicObject) getModel().getValue("accountorg"+bizdimension,rowIndex)).getString("id"):"0";
        String deductiontype = null != getModel().getValue("deductiontype"+bizdimension,rowIndex)?
                ((DynamicObject) getModel().getValue("deductiontype"+bizdimension,rowIndex)).getString("id"):"0";
        customParams.put("accountorg", accoutorg);
        String bizdimensionid = null != getModel().getValue("bizdimension"+bizdimension,rowIndex)?
                ((DynamicObject) getModel().getValue("bizdimension"+bizdimension,rowIndex)).getString("id"):"0";
        customParams.put("bizdimensionid", bizdimensionid);
        // Missing draft number or org id default to "0".
        String draftnumber = (String)customParams.getOrDefault("draftnumber","0");
        String orgid = (String)customParams.getOrDefault("orgid","0");

        String taxperiod = null!=getModel().getValue("taxperiod"+bizdimension,rowIndex)?
                ((String) getModel().getValue("taxperiod"+bizdimension,rowIndex)) :"0";
        // A tax period longer than seven characters is cut to its first seven before the key
        // prefix is built; shorter values are used unchanged.
        customParams.put("uniquekeyprefix",TaxDeclareHelper.buildUniqueKeyPrefix(
                draftnumber,orgid,taxperiod.length() >= 7 ? taxperiod.substring(0,7) : taxperiod,accoutorg,bizdimensionid,deductiontype));
        PageShowCommon.showForm(ShowType.Modal, PAGE_TAB, this.getView(), customParams, this);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
