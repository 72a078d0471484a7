/*
 * Fills the income summary sub-form's entry grid with the saved accounting rows for the
 * organisation, tax period, taxpayer type and declaration deadline passed in through the form's
 * custom parameters. The rows are grouped by start date and sorted within each date. Clicking a
 * hyperlinked amount cell opens a modal drill-down form, and the parameters passed to it depend on
 * which column was clicked. When that modal closes, the existing deduction-sum detail rows for the
 * period are deleted, the account rows are summarised again, and the result is saved
 * asynchronously. The grid's "id", "serialno", "ruleid" and "suborg" columns link these three
 * steps.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TaxRateConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

/**
 * @Description 收入汇总表子表单
 */
public class YbHzIncomeFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {

    /**
     * Registers this plugin as the hyperlink listener of the "entryentity" grid, so that cell
     * clicks reach hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Every filter below comes from the caller's custom parameters; "orgid" must be a numeric
        // string, or Long.parseLong throws.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        String orgid = (String)customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        // The deadline is computed here from the draft purpose, the organisation and the period,
        // not read from the parameters. It is reused at the end of this method to decide whether
        // the period column is shown.
        String deadLine = TaxDeclareHelper.getDeadLine(metaData.getDraftPurpose(), orgid, skssqq, skssqz);
        // Keeps rows whose period lies inside the requested range, with the range stretched to the
        // first and last day of skssqq and skssqz. Because of this, a multi-month range loads one
        // group of rows per month.
        QFilter SkssqFilter = new QFilter("startdate",">=",DateUtils.getDayFirst(skssqq)).
                and("enddate","<=", DateUtils.getDayLast(skssqz));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype","=",customParams.get("taxpayertype"));
        QFilter deadLineFilter = new QFilter("deadline","=",deadLine);
        IDataModel model = this.getModel();
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load(metaData.getIncome().getAccountMetaDataName(), MetadataUtil.getAllSubFieldString(metaData.getIncome().getAccountMetaDataName()), new QFilter[]{orgFilter,SkssqFilter,taxpayertypeFilter,deadLineFilter});
        // Tax methods whose rate cell is shown as the null-data string instead of the stored rate.
        ArrayList<String> strings = Lists.newArrayList(new String[]{TaxRateConstant.getExcludeTaxCN(), TaxRateConstant.getExportMsTaxCN(), TaxRateConstant.getExportTsTaxCN()});
        if (genericObjects.length > 0) {
            // Groups the rows by start date; the loop below writes one block of grid rows per
            // group.
            Map<Date, List<DynamicObject>> groupByDateToDarftMap = Arrays.stream(genericObjects).collect(Collectors.groupingBy(g -> g.getDate("startdate")));
            // The comparator returns -1 only when g1 is before g2, so the dates are laid out in
            // ascending order.
            List<Date> dateSortList = groupByDateToDarftMap.keySet().stream().sorted((g1, g2) -> {
                if (g1.before(g2)) {
                    return -1;
                } else {
                    return 1;
                }
            }).collect(Collectors.toList());
            // rowIndex is not reset per date group, so each group's rows are appended after the
            // previous group's rows in the same grid.
            int rowIndex =  0;
            for (Date date : dateSortList) {
                List<DynamicObject> draftList = groupByDateToDarftMap.get(date);
                // Rows of the same suborg are ordered by taxmethod, then taxrate. Rows of
                // different suborgs are ordered by levelname ascending, and by suborg id when
                // levelname is equal. Example: suborg 5 "B" against suborg 3 "A" puts suborg 3
                // first, because "A" < "B".
                List<DynamicObject> collect = draftList.stream().sorted((o1, o2) -> {
                    DynamicObject o1Object = o1.getDynamicObject("suborg");
                    DynamicObject o2Object = o2.getDynamicObject("suborg");
                    Long o1sub = o1Object.getLong("id");
                    Long o2sub = o2Object.getLong("id");
                    return o1sub.compareTo(o2sub) == 0 ? (o1.getString("taxmethod").compareTo(o2.getString("taxmethod")) == 0 ? o1.getString("taxrate").compareTo(o2.getString("taxrate")) : o1.getString("taxmethod").compareTo(o2.getString("taxmethod"))) :
                            ( o2.getString("levelname").compareTo(o1.getString("levelname")) == 0 ? o1sub.compareTo(o2sub) : o1.getString("levelname").compareTo(o2.getString("levelname")));
                }).collect(Collectors.toList());
                // Looks up a suborg id for each row's serial number in the detail tables; it fills
                // the "org" column below.
                Map<String, Long> serialnoMap = getDetailSerialnoMap(collect);
                // beginInit/endInit bracket the batch fill, so the setValue calls run in init
                // mode. batchCreateNewEntryRow adds this group's rows, which rowIndex then fills
                // in.
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity", collect.size());
                for (DynamicObject dynamicObject : collect) {
                    model.setValue("id",dynamicObject.get("id"),rowIndex);
                    model.setValue("suborg",dynamicObject.getDynamicObject("suborg").getLong("id"),rowIndex);
                    // The "org" column holds the suborg found through the detail tables, not the
                    // row's own org. It is null when neither detail table has the serial number.
                    model.setValue("org",serialnoMap.get(dynamicObject.getString("serialno")),rowIndex);
                    QFilter qFilter = new QFilter("org","=",dynamicObject.getDynamicObject("suborg").getLong("id"));
                    // Reads the taxpayer name of the row's suborg from bastax_taxorg and takes the
                    // first result row as the display name.
                    DynamicObjectCollection taxpayers = QueryServiceHelper.query("bastax_taxorg", "taxpayer", new QFilter[]{qFilter});
                    model.setValue("suborgname",taxpayers.get(0).getString("taxpayer"),rowIndex);
                    model.setValue("taxperiod",DateUtils.format(dynamicObject.getDate("startdate"),"yyyy-MM"),rowIndex);
                    model.setValue("levelname",dynamicObject.getString("levelname"),rowIndex);
                    model.setValue("declaretype",dynamicObject.getString("declaretype"),rowIndex);
                    model.setValue("serialno",dynamicObject.get("serialno"),rowIndex);
                    model.setValue("jzjt",dynamicObject.get("jzjt"),rowIndex);
                    model.setValue("description",dynamicObject.get("description"),rowIndex);
                    model.setValue("taxamount",dynamicObject.get("taxamount"),rowIndex);
                    model.setValue("accountingamount",dynamicObject.get("accountingamount"),rowIndex);
                    model.setValue("invoiceamount",dynamicObject.get("invoiceamount"),rowIndex);
                    model.setValue("businessamount",dynamicObject.get("businessamount"),rowIndex);
                    model.setValue("taxmethod",dynamicObject.get("taxmethod"),rowIndex);
                    // For the excluded or export tax methods, the rate column shows the null-data
                    // string instead of a rate.
                    if (strings.contains(dynamicObject.getString("taxmethod"))) {
                        model.setValue("taxrate",TaxRateConstant.getNullDataString(),rowIndex);
                    } else {
                        model.setValue("taxrate",dynamicObject.get("taxrate"),rowIndex);
                    }
                    model.setValue("buttonstatus",dynamicObject.get("buttonstatus"),rowIndex);
                    model.setValue("specialinvoiceamount",dynamicObject.get("specialinvoiceamount"),rowIndex);
                    model.setValue("specialtaxamount",dynamicObject.get("specialtaxamount"),rowIndex);
                    model.setValue("otherinvoiceamount",dynamicObject.get("otherinvoiceamount"),rowIndex);
                    model.setValue("othertaxamount",dynamicObject.get("othertaxamount"),rowIndex);
                    // Both uninvoiced-amount columns are fed from accounting amounts: the opening
                    // value from initaccountingamount and the current value from accountingamount.
                    // totalinvoiceamount reuses taxamount.
                    model.setValue("initnoneinvoiceamount",dynamicObject.get("initaccountingamount"),rowIndex);
                    model.setValue("noneinvoiceamount",dynamicObject.get("accountingamount"),rowIndex);
                    model.setValue("nonetaxamount",dynamicObject.get("nonetaxamount"),rowIndex);
                    model.setValue("totaltaxamount",dynamicObject.get("totaltaxamount"),rowIndex);
                    model.setValue("pricetaxamount",dynamicObject.get("pricetaxamount"),rowIndex);
                    model.setValue("totalinvoiceamount",dynamicObject.get("taxamount"),rowIndex);
                    // ruleid is kept in the row so hyperLinkClick can load the income rule and
                    // pass its drill-down flags.
                    model.setValue("ruleid",dynamicObject.get("ruleid"),rowIndex);
                    // Applies the parent class's edit-cell marking to the row just filled.
                    markEditCell(model, rowIndex, "entryentity");
                    rowIndex++;
                }
                model.endInit();
                // 刷新视图
                this.getView().updateView("entryentity");
            }

        }
        // The tax-period column is shown only when the deadline is "ajsb", compared
        // case-insensitively. For any other deadline the column stays hidden.
        this.getView().setVisible("ajsb".equalsIgnoreCase(deadLine), new String[]{"taxperiod"});

        // Passes control to the parent's afterCreateData with a null event.
        super.afterCreateData(null);
    }

    /**
     * Builds a map from serial number to suborg from two detail tables. Within each table the
     * first row per serial number wins. The invoice-detail results are added last, so they
     * overwrite the accounting-detail results. Example: serial S1 with suborg 10 in the accounting
     * detail and suborg 20 in the invoice detail maps to 20. Serial numbers found in neither table
     * are absent from the map.
     */
    public Map<String, Long> getDetailSerialnoMap(List<DynamicObject> collect) {
        Map<String,Long> result = new HashMap<>();
        Set<String> serialnoSet = collect.stream().map(e->e.getString("serialno")).collect(Collectors.toSet());
        // The "in" filter over the distinct serial numbers of this date group fetches every
        // matching detail row in one query per table.
        DynamicObjectCollection query1 = QueryServiceHelper.query(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL, "taxaccountserialno,suborg", new QFilter[]{new QFilter("taxaccountserialno", "in", serialnoSet)});
        if (query1!= null && query1.size()>0) {
             result.putAll( query1.stream().collect(Collectors.toMap(k -> k.getString("taxaccountserialno"), v -> v.getLong("suborg"), (m, n) -> m)));
        }
        DynamicObjectCollection query2 = QueryServiceHelper.query(DraftConstant.YBHZ_HZ_INVOICE_DETAIL, "taxaccountserialno,suborg", new QFilter[]{new QFilter("taxaccountserialno", "in", serialnoSet)});
        if (query2!= null && query2.size()>0) {
            result.putAll( query2.stream().collect(Collectors.toMap(k -> k.getString("taxaccountserialno"), v -> v.getLong("suborg"), (m, n) -> m)));
        }
        return result;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The clicked row's values are read back from the model, so the drill-down works on the
        // serial number, rule and suborg written by afterCreateNewData.
        int rowIndex = evt.getRowIndex();
        String serialno = (String)getModel().getValue("serialno",rowIndex);
        Long ruleid = (Long)getModel().getValue("ruleid",rowIndex);
        DynamicObject suborg = (DynamicObject)getModel().getValue("suborg", rowIndex);
        String fieldName = evt.getFieldName();
        // 自定义弹出参数
        HashMap<String, Object> customParams = new HashMap<String, Object>();
        Map<String,Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        //公共数据
        customParams.put("draftpurpose",customParamMap.get("draftpurpose"));
        customParams.put("draftnumber",customParamMap.get("draftnumber"));
        customParams.put("billstatus",customParamMap.get("billstatus"));
        customParams.put("orgid",suborg.getLong("id"));
        customParams.put("mainorgid",customParamMap.get("orgid"));
        customParams.put("taxpayertype",customParamMap.get("taxpayertype"));
        customParams.put("updateDraft",metaData.getIncome().getAccountMetaDataName());
        // The row id, description, clicked column and that column's amount let the modal form
        // locate and show the summary cell being drilled into.
        customParams.put("id", getModel().getValue("id", rowIndex));
        customParams.put("description",  getModel().getValue("description", rowIndex));
        customParams.put("fieldName",  fieldName);
        customParams.put("amount",  getModel().getValue(fieldName, rowIndex));
        customParams.put("taxaccountserialno",serialno);
        customParams.put("drafttype",customParamMap.get("drafttype"));
        // The default source is the accounting detail table; only the two special-invoice columns
        // switch it to the invoice detail table.
        customParams.put("entry",DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL);
        // The rule flags are passed as the strings "true" or "false". Each one is "false" when no
        // income rule exists for the row's ruleid.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleid, RuleTypeEnum.INCOME.getEntry());
        customParams.put("invoiceseqs",rule != null && rule.getBoolean("invoiceseqs") ? "true":"false");
        customParams.put("wkpseqs",rule != null && rule.getBoolean("wkpseqs") ? "true":"false");
        customParams.put("qtfpseqs",rule != null && rule.getBoolean("qtfpseqs") ? "true":"false");
        // Each linked column selects its own caption, cell label and data-type constant, and all
        // of them open the same tcvat_income_invoice_tab form. Any other column falls to default
        // and opens nothing.
        switch (fieldName) {
            case "specialinvoiceamount" :
                customParams.put("customCaption", ResManager.loadKDString("增值税专用发票不含税销售额取数明细列表", "IncomeFormPlugin_0", "taxc-tcvat", new Object[0]));
                customParams.put("cellName", ResManager.loadKDString("销售额", "IncomeFormPlugin_5", "taxc-tcvat", new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_ZYSR);
                customParams.put("entry",DraftConstant.YBHZ_HZ_INVOICE_DETAIL);
                // The modal is opened with this plugin as the callback, so closedCallBack runs
                // when it closes.
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
                break;
            case "specialtaxamount" :
                customParams.put("customCaption", ResManager.loadKDString("增值税专用发票税额取数明细列表", "IncomeFormPlugin_00", "taxc-tcvat", new Object[0]));
                customParams.put("cellName", ResManager.loadKDString("税额", "IncomeFormPlugin_6", "taxc-tcvat", new Object[0]));
                customParams.put("type",RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                customParams.put("entry",DraftConstant.YBHZ_HZ_INVOICE_DETAIL);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
                break;
            case "otherinvoiceamount" :
                customParams.put("customCaption",ResManager.loadKDString("开具其他发票销售额取数明细列表", "YbHzIncomeFormPlugin_3", "taxc-tcvat", new Object[0]));
                customParams.put("cellName",ResManager.loadKDString("销售额", "YbHzIncomeFormPlugin_1", "taxc-tcvat", new Object[0]));
                customParams.put("type",RuleSettingConstant.GET_DATE_TYPE_QTSR);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
                break;
            case "othertaxamount" :
                customParams.put("customCaption",ResManager.loadKDString("开具其他发票税额取数明细列表", "YbHzIncomeFormPlugin_4", "taxc-tcvat", new Object[0]));
                customParams.put("cellName",ResManager.loadKDString("税额", "YbHzIncomeFormPlugin_2", "taxc-tcvat", new Object[0]));
                customParams.put("type",RuleSettingConstant.GET_DATE_TYPE_QTSE);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
                break;
            case "noneinvoiceamount" :
                customParams.put("customCaption", ResManager.loadKDString("未开票销售额取数明细列表", "YbHzIncomeFormPlugin_5", "taxc-tcvat", new Object[0]));
                customParams.put("cellName", ResManager.loadKDString("销售额", "YbHzIncomeFormPlugin_1", "taxc-tcvat", new Object[0]));
                // Puts "fieldName" again with the value it already holds for this column.
                customParams.put("fieldName", "noneinvoiceamount");
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_WKPSR);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
                break;
            case "nonetaxamount" :
                customParams.put("customCaption", ResManager.loadKDString("未开票税额取数明细列表", "YbHzIncomeFormPlugin_6", "taxc-tcvat", new Object[0]));
                customParams.put("cellName", ResManager.loadKDString("税额",  "YbHzIncomeFormPlugin_2", "taxc-tcvat", new Object[0]));
                customParams.put("type", RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab", this.getView(), customParams, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Refreshing only happens when the closing form's action id is a suffix of the drill-down
        // form's key.
        if("tcvat_income_invoice_tab".endsWith(actionId)){
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
            String orgidStr = (String)customParams.get("orgid");
            String skssqqStr = (String)customParams.get("skssqq");
            String skssqzStr = (String)customParams.get("skssqz");
            Date skssqq = DateUtils.stringToDate(skssqqStr);
            Date skssqz = DateUtils.stringToDate(skssqzStr);
            // The deadline here comes from the "deadLine" parameter, not from TaxDeclareHelper. A
            // missing value filters on the empty string.
            Object deadLine = customParams.get("deadLine");
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgidStr));
            QFilter deadLineFilter = new QFilter("deadline", "=", deadLine == null ? "" : deadLine);
            // Unlike afterCreateNewData, rows must match the requested start and end dates
            // exactly, with no day-first or day-last widening.
            QFilter startdateFilter = new QFilter("startdate","=",skssqq);
            QFilter enddateFilter = new QFilter("enddate","=",skssqz);
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(metaData.getIncome().getAccountMetaDataName(), MetadataUtil.getAllFieldToQuery(metaData.getIncome().getAccountMetaDataName()),
                    new QFilter[]{orgFilter,startdateFilter,enddateFilter});
            if(genericObjects.size()>0){
                // The engine model carries the period, taxpayer type and deadline in its custom
                // map, along with the draft metadata, for IncomeUtils.groupSummaryData.
                TcvatEngineModel model = new TcvatEngineModel(orgidStr, skssqqStr, skssqzStr);
                model.getCustom().put("skssqq",skssqq);
                model.getCustom().put("skssqz",skssqz);
                model.getCustom().put("taxPayerType",customParams.get("taxpayertype"));
                model.getCustom().put("deadLine",customParams.get("deadLine"));
                String taxpayerType = (String)customParams.get("taxpayertype");
                // Matches both the given taxpayer type and the same text with "zzs" removed. For
                // example, "zzsybnsr" matches both "zzsybnsr" and "ybnsr".
                QFilter taxPayerTypeFilter = new QFilter("taxpayertype","in",Arrays.asList(new String[]{taxpayerType,taxpayerType.replace("zzs","")}));
                model.setDraftMetaDataDTO(DraftMetaDataDTO.getMetaData((String)customParams.get("draftpurpose"), taxpayerType));

                // Existing deduction-sum detail rows for the period are deleted before the new
                // summary is built. For "ybnsr" types the delete ignores the deadline; for all
                // other types it also filters by deadline.
                if(taxpayerType != null){
                    if(taxpayerType.contains("ybnsr")){
                        DeleteServiceHelper.delete(metaData.getIncome().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM),new QFilter[]{orgFilter,startdateFilter,enddateFilter,taxPayerTypeFilter});
                    }else{
                        DeleteServiceHelper.delete(metaData.getIncome().getDetailMetaDataNameMap().get(DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM),new QFilter[]{orgFilter,startdateFilter,enddateFilter,taxPayerTypeFilter,deadLineFilter});
                    }
                }

                // Groups and summarises the reloaded account rows for the organisation into new
                // rows to save.
                List<DynamicObject> groupSummaryDataList = IncomeUtils.groupSummaryData(Long.parseLong(orgidStr), model,genericObjects);

                // The save runs on the shared thread pool, so this callback returns before the
                // rows are stored. An empty summary submits no task, which leaves the period with
                // its deduction-sum rows deleted and nothing saved in their place.
                if (!groupSummaryDataList.isEmpty()) {
                    ThreadPoolsService.getInstance().submit(new PartitionSaveTask(groupSummaryDataList));
                }
            }

        }
    }

}
