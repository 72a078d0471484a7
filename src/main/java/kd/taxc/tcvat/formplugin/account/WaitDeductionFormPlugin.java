/*
 * Loads pending-certification deduction account rows for one organization and declaration range
 * into a tree entry grid, saves edits to those rows straight back to their account records, and
 * opens an invoice list when a hyperlinked cell is clicked. afterCreateNewData reads the draft
 * metadata carried in the view's custom params and fills the grid from the account entity that
 * metadata names. It keeps only records that have detail rows and an allowed deduction type
 * number. propertyChanged uses isExpandRow and a page-cache flag to skip part of the changes, then
 * writes each accepted edit to the account record found by the row's id. hyperLinkClick reads the
 * same row fields to build the parameters for the modal page.
 */
package kd.taxc.tcvat.formplugin.account;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.account.WaitDeductionFormService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

public class WaitDeductionFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener, TreeNodeQueryListener {
    // 待认证抵扣表单字段
    private static final String TREEENTRYENTITY = "treeentryentity";
    /**
     * Page cache key whose presence makes isExpandRow skip property changes; it is put when the id
     * field changes and removed when serialno changes.
     */
    private static final String CACHE_KEY = "key";
    /**
     * The id field opens the skipped-change window; it also carries the account record id that
     * propertyChanged later loads for saving.
     */
    private static final String FIRST_COLUMN = "id";
    // 待认证抵扣表单字段
    private static final String LAST_COLUMN = "serialno";

    private static final String DRAFT_TYPE = "drafttype";
    private static final String ORG_ID = "orgid";
    private static final String TAX_PERIOD = "taxperiod";

    private static final String DEDUCTION_TYPE = "deductiontype";
    private static final String SERIAL_NO = "serialno";
    private static final String COUNT = "count";
    private static final String AMOUNT = "amount";
    private static final String TAX_AMOUNT = "taxamount";
    //待认证抵扣发票所使用的发票列表
    static final String PAGE_TAB = "tcvat_income_invoice_tab";

    //待认证抵扣类型
    private Set<String> deductionList = Sets.newHashSet("VAT_JXDK_DDK_1", "VAT_JXDK_DDK_2", "VAT_JXDK_DDK_3",
            "VAT_JXDK_DDK_4", "VAT_JXDK_DDK_5", "VAT_JXDK_DDK_6", "VAT_JXDK_DDK_7",
            "VAT_JXDK_DDK_8", "VAT_JXDK_DDK_9", "VAT_JXDK_DDK_00");

    /**
     * Key into the detail metadata name map; it is used to check that a record has details and is
     * passed to the detail page as "entry".
     */
    public static final String TCVAT_WAIT_DEDUCTION_DET = "tcvat_wait_deduction_det";

    private WaitDeductionFormService waitDeductionFormService = new WaitDeductionFormService();

    /**
     * Turns on the grid's summary row and registers this plugin for the grid's hyperlink and cell
     * clicks, so hyperLinkClick below receives them.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeEntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
        entryGrid.summary();
        entryGrid.addHyperClickListener(this);
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();
        Object orgid = customParams.get(ORG_ID);
        Date skssqq = DateUtils.stringToDate(((String) customParams.get("skssqq")));
        Date skssqz = DateUtils.stringToDate(((String) customParams.get("skssqz")));
        String draftnumber = (String) customParams.getOrDefault("draftnumber","");
        // orgid may arrive as any object, and its string form must parse as a long, otherwise
        // parseLong throws NumberFormatException.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        QFilter taxPeriodFilter = new QFilter(TAX_PERIOD, "in", PeriodService.getPeriodList(skssqq, skssqz));
        // The deadline string comes from the draft purpose, org and range; it is used for the
        // query filter and again to decide whether the taxperiod column is shown.
        String deadLine = TaxDeclareHelper.getDeadLine(metaData.getDraftPurpose(), orgid.toString(), skssqq, skssqz);
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);

        IDataModel model = this.getModel();

        // Results are sorted by tax period and then by deduction type, so grid rows appear in that
        // order.
        DynamicObjectCollection genericObjects = QueryServiceHelper.query(waitDeduction.getAccountMetaDataName(),
                MetadataUtil.getAllFieldToQuery(waitDeduction.getAccountMetaDataName()),
                new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter}, "taxperiod,deductiontype");

        // An account record is kept only if at least one detail record has a taxaccountserialno
        // equal to its serialno; this costs one exists query per record.
        List<DynamicObject> summary = genericObjects.stream().filter(obj -> {
            QFilter qFilter1 = new QFilter("taxaccountserialno", "=", obj.getString("serialno"));
            return QueryServiceHelper.exists(waitDeduction.getDetailMetaDataNameMap().get(TCVAT_WAIT_DEDUCTION_DET), new QFilter[]{qFilter1});
        }).collect(Collectors.toList());

        if (summary.size() > 0) {
            // rowIndex advances only when a row is created, so skipped types leave no gap: if the
            // second of three records is skipped, the third fills row 1.
            int rowIndex = 0;
            for (DynamicObject dynamicObject : summary) {
                QFilter qFilter = new QFilter("id", "=", dynamicObject.getLong(DEDUCTION_TYPE));
                // The account record stores the deduction type as a bizdef id, but the grid stores
                // the bizdef number, which hyperLinkClick uses to look up the name again.
                DynamicObject deductiontype = QueryServiceHelper.queryOne("tpo_tcvat_bizdef", "id, number, name", new QFilter[]{qFilter});
                // Only the VAT_JXDK_DDK numbers listed in deductionList produce rows; any other
                // type is dropped even when it has details.
                if (!deductionList.contains(deductiontype.getString("number"))) {
                    continue;
                }
                // Values are set without beginInit, so each setValue raises propertyChanged;
                // because id is set first and serialno fourth, the org and taxperiod writes fall
                // inside the window that isExpandRow skips.
                model.createNewEntryRow(TREEENTRYENTITY);
                model.setValue(FIRST_COLUMN, dynamicObject.get(FIRST_COLUMN), rowIndex);
                model.setValue("org", dynamicObject.get("org"), rowIndex);
                model.setValue(TAX_PERIOD, dynamicObject.get(TAX_PERIOD), rowIndex);
                model.setValue(LAST_COLUMN, dynamicObject.get(LAST_COLUMN), rowIndex);
                model.setValue("deductiontype", deductiontype.getString("number"), rowIndex);
                Object count = dynamicObject.get(COUNT);
                Object amount = dynamicObject.get(AMOUNT);
                Object taxamount = dynamicObject.get(TAX_AMOUNT);
                model.setValue(COUNT, count, rowIndex);
                model.setValue(AMOUNT, amount, rowIndex);
                model.setValue(TAX_AMOUNT, taxamount, rowIndex);
                model.setValue("taxplan", dynamicObject.getLong("taxplan"), rowIndex);
                Long bizdimension = dynamicObject.getLong("bizdimension");
                model.setValue("bizdimension", bizdimension, rowIndex);
                Long accountorg = dynamicObject.getLong("accountorg");
                model.setValue("accountorg", accountorg, rowIndex);
                // The key is built from the draft number, org, full tax period, account org,
                // business dimension and deduction type number, and is passed with the entity name
                // and row index to markEditCell.
                String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix(draftnumber,String.valueOf(orgid),dynamicObject.getString(TAX_PERIOD),String.valueOf(accountorg),String.valueOf(bizdimension),deductiontype.getString("number"));
                markEditCell(uniquekeyprefix,model.getDataEntityType().getName(),rowIndex, TREEENTRYENTITY);
                rowIndex++;
            }
        }
        //按照 草稿url配置项 显示隐藏维度字段
        String accountOrg = (String) customParams.get("accountorg");
        String businessdimension = (String) customParams.get("businessdimension");
        // A dimension column shows only when its url parameter is exactly the string "true"; a
        // missing parameter hides it.
        this.getView().setVisible("true".equals(accountOrg), new String[]{"accountorg"});
        this.getView().setVisible("true".equals(businessdimension), new String[]{"bizdimension"});

        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        treeEntryGrid.setCollapse(true);
        // When readonly is true, the whole grid is disabled rather than single columns.
        Boolean readonly = (Boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        if (readonly) {
            this.getView().setEnable(Boolean.FALSE, "treeentryentity");
        }
        // The tax period column is shown only when the deadline string equals "ajsb", ignoring
        // case.
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine), "taxperiod");
        String entityId = this.getView().getEntityId();
        String pluginName = DraftExportConstant.getClassName(entityId);
        IPageCache parentPageCache = null;
        // The cache three parent views up is written only when all three ancestors exist; it
        // receives this page id, the grid key and the export plugin class name.
        if (this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null
                && this.getView().getParentView().getParentView().getParentView() != null) {
            parentPageCache = this.getView().getParentView().getParentView().getParentView().getPageCache();
        }
        if (parentPageCache != null) {
            parentPageCache.put("draftPageId", this.getView().getPageId());
            parentPageCache.put("entryEntityName", TREEENTRYENTITY);
            parentPageCache.put("pluginFeildExpandStr", null);
            parentPageCache.put("draftDataDtoPluginName", pluginName);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // Changes inside the id-to-serialno window return here, before any validation or save.
        if (isExpandRow(propertyName)) {
            return;
        }
        DynamicObject dataEntity = changeData.getDataEntity();
        String deductiontype = dataEntity.getString(DEDUCTION_TYPE);
        // Rows without a deduction type value are never validated or saved.
        if (deductiontype == null) {
            return;
        }
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(TREEENTRYENTITY);

        // Validation receives every grid row, not only the changed one. If it fails, a
        // negative-amount message is shown and the method returns without saving, while the grid
        // keeps the new value.
        boolean success = waitDeductionFormService.validateChange(dynamicObjects, propertyName, deductiontype);

        if (!success) {
            this.getView().showErrorNotification(ResManager.loadKDString("金额不可以为负数，请重新录入。", "WaitDeductionFormPlugin_0", "taxc-tcvat", new Object[0]));
            return;
        }
        // The same property name is set on the loaded account record, so grid field names must
        // match that entity's property names, and the record is saved at once.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(dataEntity.get("id"), waitDeduction.getAccountMetaDataName());
        object.set(propertyName, newValue);
        SaveServiceHelper.save(new DynamicObject[]{object});

    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

    }

    /**
     * Opens PAGE_TAB modally with this plugin as the callback target, passing the clicked row's
     * key values and the clicked field.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        //查看待认证抵扣明细信息
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        int rowIndex = evt.getRowIndex();
        DynamicObject selectedRow = getModel().getEntryRowEntity(entryKey, rowIndex);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();
        Map<String, Object> customParams = new HashMap<String, Object>(16);
        String deductiontype = selectedRow.getString(DEDUCTION_TYPE);
        // The bizdef name found by the number stored in the row becomes both the description and
        // the list caption.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tcvat_bizdef", "name", new QFilter[]{new QFilter("number", "=", deductiontype)});
        customParams.put("draftpurpose", customParamMap.get("draftpurpose"));
        customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
        customParams.put(ORG_ID, customParamMap.get(ORG_ID));
        customParams.put("id", getModel().getValue("id", rowIndex));
        customParams.put("fieldName",fieldName);
        // The clicked field name is sent as both fieldName and type, and the clicked cell's value
        // is sent as amount.
        customParams.put("type",fieldName);
        customParams.put("deductiontype",deductiontype);
        customParams.put("cellName", DeductionService.getCellName(fieldName,""));
        customParams.put("description",dynamicObject.getString("name"));

        customParams.put(AMOUNT, getModel().getValue(fieldName, rowIndex));
        customParams.put("draftnumber",customParamMap.get("draftnumber"));
        customParams.put("drafttype",customParamMap.get("drafttype"));
        customParams.put("billstatus",customParamMap.get("billstatus"));
        customParams.put("entry",waitDeduction.getDetailMetaDataNameMap().get(TCVAT_WAIT_DEDUCTION_DET));
        customParams.put("taxaccountserialno", selectedRow.getString(SERIAL_NO));
        customParams.put("taxPayerType",customParamMap.get("taxpayertype"));
        customParams.put("customCaption", String.format(ResManager.loadKDString("%s明细列表", "WaitDeductionFormPlugin_1", "taxc-tcvat", new Object[0]),dynamicObject.getString("name")));


        // Account org and business dimension are base-data objects in the grid; their id string is
        // used, or "0" when the cell is empty. The business dimension id goes only into the unique
        // key prefix.
        String accoutorg = null != getModel().getValue("accountorg", rowIndex) ? ((DynamicObject) getModel().getValue("accountorg", rowIndex)).getString("id") : "0";
        customParams.put("accountorg", accoutorg);

        String bizdimensionid = null != getModel().getValue("bizdimension", rowIndex) ? ((DynamicObject) getModel().getValue("bizdimension", rowIndex)).getString("id") : "0";
        customParams.put("datastatus", DraftDynamicRowDTO.FINAL);
        String taxperiod = (String) getModel().getValue(TAX_PERIOD, rowIndex);
        customParams.put("skssqq", taxperiod);
        // Only the first seven characters of the tax period, the yyyy-MM part, go into the prefix,
        // whereas skssqq above receives the full value.
        customParams.put("uniquekeyprefix",TaxDeclareHelper.buildUniqueKeyPrefix((String) customParamMap.get("draftnumber"),(String) customParamMap.get(ORG_ID),taxperiod.substring(0,7),accoutorg,bizdimensionid,deductiontype));

        PageShowCommon.showForm(ShowType.Modal, PAGE_TAB, this.getView(), customParams, this);
    }

    /**
     * Returns true to make propertyChanged skip a change. A change to id sets the flag, a change
     * to serialno clears it and is itself skipped, and any other field is skipped while the flag
     * is set; the flag lives in the page cache, so it persists across events.
     */
    private boolean isExpandRow(String propertyName) {
        if (propertyName.equals(FIRST_COLUMN)) {
            this.getPageCache().put(CACHE_KEY, propertyName);
            return true;
        }
        if (propertyName.equals(LAST_COLUMN)) {
            this.getPageCache().remove(CACHE_KEY);
            return true;
        }
        if (this.getPageCache().get(CACHE_KEY) != null) {
            return true;
        }
        return false;
    }
}
