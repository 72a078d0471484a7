/*
 * Shows two deduction grids for summary taxpayers. "entryentity" holds deduction draft rows per
 * sub-organisation, loaded through DeductionService. "entryentity1" holds rows of the
 * wait-deduction account entity for the main organisation. Second-grid fields share the first
 * grid's names with a "1" suffix. markEditCell and hyperLinkClick both rely on this suffix to find
 * ids, cells and deduction types. markEditCell shades cells that have saved edits, and a hyperlink
 * opens the invoice tab page modally with parameters built from the clicked row.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DecimalEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

public class HzDeductFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {
    /**
     * Form opened modally when a hyperlink cell in either grid is clicked.
     */
    static final String PAGE_TAB = "tcvat_income_invoice_tab";
    public static final String ENTRYENTITY = "entryentity";
    public static final String ENTRYENTITY1 = "entryentity1";
    
    private DeductionService deductionService = new DeductionService();

    @Override
    public void registerListener(EventObject e) {
        // Both grids get the hyperlink listener. The first grid also gets a summary row.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        //新增合计行
        entryGrid.summary();
        entryGrid.addHyperClickListener(this);
        EntryGrid entryGrid1 = this.getControl(ENTRYENTITY1);
        entryGrid1.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        //新增合计行
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.summary();
        // packageData is called while the first grid's cells are formatted for display.
        entryGrid.addPackageDataListener(this::packageData);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // The period end is moved to the last day of its month. Both the deadline lookup and the
        // query DTO use this month-end date.
        skssqz = DateUtils.getLastDateOfMonth(skssqz);
        // The deadline code is used later to filter the second query and to decide whether the tax
        // period columns are shown.
        String deadLine = TaxDeclareHelper.getDeadLine((String) customParams.get("draftpurpose"), orgid.toString(), skssqq, skssqz);
        DraftDto draftDto = new DraftDto();
        draftDto.setOrgId(Long.valueOf(orgid.toString()));
        draftDto.setStartDate(skssqq);
        draftDto.setEndDate(DateUtils.getLastDateOfMonth(skssqz));
        draftDto.setDraftPurpose((String)customParams.get("draftpurpose"));
        draftDto.setTaxPayerType((String)customParams.get("taxpayertype"));
        // Each selected field is written to the entry field of the same name. The exceptions are
        // suborg, which also fills suborgname, and startdate, which fills taxperiod.
        String selectFields = "id,suborg,levelname,declaretype,serialno,description,deductiontype,count,amount,taxamount,org,startdate,inputtaxamount";
        DynamicObjectCollection genericObjects = deductionService.queryHzDeductionDraftData(draftDto, selectFields,"startdate,levelname,deductiontype");
        if (genericObjects.size() > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow(ENTRYENTITY, genericObjects.size());
            int rowIndex = 0;
            // Taxpayer names for all sub-organisations are fetched in one query rather than one
            // query per row.
            Set<Long> suborgs = genericObjects.stream().map(o -> o.getLong("suborg")).collect(Collectors.toSet());
            QFilter qFilter1 = new QFilter("org", "in", suborgs);
            DynamicObjectCollection taxpayers = QueryServiceHelper.query("bastax_taxorg", "taxpayer,org", new QFilter[]{qFilter1});
            for (DynamicObject dynamicObject : genericObjects) {
                for (IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
                    String name = property.getName();
                    if ("suborg".equals(name)) {
                        model.setValue("suborg", dynamicObject.getLong("suborg"), rowIndex);
                        // Each sub-organisation must have a matching bastax_taxorg record;
                        // otherwise get() throws and loading stops.
                        DynamicObject orgDyn = taxpayers.stream().filter(o -> Objects.equals(o.getLong("org"), dynamicObject.getLong("suborg"))).findFirst().get();
                        model.setValue("suborgname", orgDyn.getString("taxpayer"), rowIndex);
                    }else if ("startdate".equals(name)) {
                        // The period's start date is shown as a year-month string in the taxperiod
                        // column.
                        model.setValue("taxperiod", DateUtils.format(dynamicObject.getDate("startdate"),"yyyy-MM"), rowIndex);
                    }else{
                        model.setValue(name, dynamicObject.get(name), rowIndex);
                    }
                }
                // An empty suffix makes markEditCell read "id" and colour cells in "entryentity".
                this.markEditCell(model, rowIndex, "");
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView(ENTRYENTITY);
        }
        // Resolves the business definition ids whose numbers are in
        // DeductionService.DOWN_DEDUCTION. These ids restrict the second grid to those deduction
        // types.
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_tcvat_bizdef", "id", new QFilter[]{new QFilter("number", "in", DeductionService.DOWN_DEDUCTION)});
        QFilter qFilter = new QFilter("deductiontype", "in", query.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
        // Only records lying wholly inside the period are kept, from the first day of the start
        // date to the last day of the end date.
        QFilter taxPeriodFilter = new QFilter("startdate", ">=", DateUtils.getDayFirst(skssqq))
                .and(new QFilter("enddate", "<=", DateUtils.getDayLast(skssqz)));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", customParams.get("taxpayertype"));
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        DraftMetaDataDTO metaDataDTO = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo waitDeduction = metaDataDTO.getWaitDeduction();
        // The entity queried depends on the metadata chosen for these custom parameters, not on a
        // fixed name.
        DynamicObjectCollection gjbdcObjects = QueryServiceHelper.query(waitDeduction.getAccountMetaDataName(), "id,org,startdate,serialno,count,amount,taxamount,deductiontype", new QFilter[]{qFilter, orgFilter, taxPeriodFilter, taxpayertypeFilter,deadLineFilter}, "startdate,deductiontype");
        if(!gjbdcObjects.isEmpty()){
            model.batchCreateNewEntryRow(ENTRYENTITY1, gjbdcObjects.size());
            int rowIndex = 0;
            // Each queried field goes to its name plus "1", and startdate goes to taxperiod1, so
            // the second grid's field names must follow this rule.
            for (DynamicObject gjbdcObject : gjbdcObjects) {
                for (IDataEntityProperty property : gjbdcObject.getDynamicObjectType().getProperties()) {
                    String name = property.getName();
                    if ("startdate".equals(name)) {
                        model.setValue("taxperiod1", DateUtils.format(gjbdcObject.getDate("startdate"),"yyyy-MM"), rowIndex);
                    }else{
                        model.setValue(name+"1", gjbdcObject.get(name), rowIndex);
                    }
                }
                this.markEditCell(model, rowIndex, "1");
                rowIndex++;
            }
        }else{
            // When no wait-deduction rows exist, the whole second grid is hidden.
            this.getView().setVisible(false, ENTRYENTITY1);
        }
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.setCollapse(true);
        EntryGrid entryGrid1 = this.getControl(ENTRYENTITY1);
        entryGrid1.setCollapse(true);
        // The caller must pass a Boolean "readonly" parameter; a missing value fails on unboxing.
        boolean readonly = (Boolean) this.getView().getFormShowParameter().getCustomParam("readonly");
        // The tax period columns of both grids are shown only when the deadline code equals
        // "ajsb", ignoring case.
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine), "taxperiod","taxperiod1");
        if (readonly){
            this.getView().setEnable(false, ENTRYENTITY);
            this.getView().setEnable(false, ENTRYENTITY1);
        }
        super.afterCreateData("1");
    }


    public void packageData(PackageDataEvent e) {
        // For the deduction type numbered "VAT_JXDK_BQDK_24", the count and amount cells lose
        // their hyperlink and display "--" instead of a number. Every row handled here must have a
        // deduction type set.
        if(e.getSource() instanceof DecimalEdit &&
                ("count".equals(((DecimalEdit) e.getSource()).getKey())
                        ||"amount".equals(((DecimalEdit) e.getSource()).getKey())) &&
                "VAT_JXDK_BQDK_24".equals(e.getRowData().getDynamicObject("deductiontype").getString("number"))){
            e.getNoLinkKey().add(((DecimalEdit) e.getSource()).getFieldKey());
            e.setFormatValue("--");
        }
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The grid that was clicked decides the suffix: "entryentity" gives "" and "entryentity1"
        // gives "1". The suffix picks the matching deductiontype field.
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        int rowIndex = evt.getRowIndex();
        DynamicObject selectedRow = this.getModel().getEntryRowEntity(entryKey, rowIndex);
        String fieldName = evt.getFieldName();
        Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        // Both ids are read at the clicked row index. The amount passed on is the value of the
        // clicked cell.
        customParamMap.put("id", this.getModel().getValue("id", rowIndex));
        customParamMap.put("id1", this.getModel().getValue("id1", rowIndex));
        customParamMap.put("amount", this.getModel().getValue(fieldName, rowIndex));
        String suffix=entryKey.replace(ENTRYENTITY, "");
        String deductionType = selectedRow.getDynamicObject("deductiontype"+suffix).getString("name");
        Map<String, Object> customParams = deductionService.createPageShowParams(customParamMap, selectedRow, fieldName, suffix,deductionType);
        // First-grid rows belong to a sub-organisation, so "orgid" is replaced by the
        // sub-organisation and the form's own org is kept as "mainorgid".
        if(ENTRYENTITY.equals(entryKey)){
            customParams.put("orgid", selectedRow.getDynamicObject("suborg").getLong("id"));
            customParams.put("mainorgid", customParamMap.get("orgid"));
        }
        // Clicking input tax amount also passes the detail entity for authorised input deduction.
        // deductiontype becomes "1" for "VAT_JXDK_BQDK_1" and "2" for any other type.
        if("inputtaxamount".equals(fieldName)){
            DraftMetaDataDTO metaDataDTO = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
            DraftMetaDataInfo deductionMetaData = metaDataDTO.getDeduction();
            customParams.put("entry", deductionMetaData.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_DEDUCT_INPUT_AUTH_DETAIL));
            customParams.put("deductiontype", "VAT_JXDK_BQDK_1".equals(selectedRow.getDynamicObject("deductiontype"+suffix).getString("number"))?"1":"2");
        }
        PageShowCommon.showForm(ShowType.Modal, PAGE_TAB, this.getView(), customParams, this);
    }

    @Override
    protected void markEditCell(IDataModel model, int rowIndex, String suffix) {
        // Saved edits are matched by this form's entity name and by the row's draft id, which is
        // read from "id" plus the suffix.
        QFilter draftTypeFilter = new QFilter("drafttype", "=", model.getDataEntityType().getName());
        QFilter draftIdFilter = new QFilter("draftid", "=", model.getValue("id"+suffix,rowIndex));
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode", new QFilter[]{draftTypeFilter,draftIdFilter});
        if(!CollectionUtils.isEmpty(editList)){
            Set<String> rowCodeSet = editList.stream().map(d -> d.getString("rowcode")).collect(Collectors.toSet());
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity"+suffix);
            rowCodeSet.forEach(r -> {
                // Each saved row code plus the suffix names a cell to shade. For example, rowcode
                // "amount" in the second grid colours "amount1".
                MetadataUtil.setCellColor(entryGrid, rowIndex, r+suffix, "#DCFAE4");
            });
        }
    }
}
