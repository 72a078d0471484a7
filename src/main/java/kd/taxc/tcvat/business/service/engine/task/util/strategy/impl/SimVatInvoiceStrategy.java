/*
 * Reads VAT invoices at item level from sim_vatinvoice for the tax engine, using a parameter
 * object that must be set through setParam before use. queryInvoice copies the caller's filters,
 * adds the setting's invoice condition and a goods-code-or-issue-type rule, and queries one row
 * per invoice item. For income rules it can then pass those rows through
 * InvoiceTaskUtils.jzjtStrategy. queryDialgo builds the same extra filters but sends them to the
 * finance source service's dimension fetch for the tax period month, then reshapes the result map
 * into row maps.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.task.util.InvoiceTaskUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.Strategy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.DataSourceQueryParamDTO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class SimVatInvoiceStrategy implements
        Strategy<DataSet, List<QFilter>, String, String, String, Map<String, Object>, DataSourceQueryParamDTO> {
    DataSourceQueryParamDTO dataSourceQueryParamDTO;

    @Override
    public void setParam(DataSourceQueryParamDTO dataSourceQueryParamDTO) {
        this.dataSourceQueryParamDTO = dataSourceQueryParamDTO;
    }

    @Override
    public DataSourceQueryParamDTO getParam() {
        return dataSourceQueryParamDTO;
    }

    @Override
    public DataSet queryInvoice(List<QFilter> filterList, String jzjtTag, String pkFieldName, String taxPayerType, Map<String, Object> customParams) {

        DataSourceQueryParamDTO dataSourceQueryParamDTO = getParam();

        // The copy leaves the caller's list unchanged, because every added filter goes only into
        // this copy.
        List<QFilter> detailFilters = new ArrayList<>(filterList);
        String conditionjson = dataSourceQueryParamDTO.getSetting().getString("invoiceconditionjson");
        if (StringUtils.isNotBlank(conditionjson)) {
            QFilter invoiceSettingFilter = FilterBuilderUtils.buildFilter(conditionjson, "sim_vatinvoice");
            //对是否未发税率的条件进行转化
            if (invoiceSettingFilter != null && conditionjson.contains("taxrate")) {
                invoiceSettingFilter = RuleSettingUtils.dealRate(invoiceSettingFilter);
            }
            detailFilters.add(invoiceSettingFilter);
        }
        QFilter detailFilter = new QFilter("items.goodscode","!=",QEmptyValue.value);
        QFilter noDetailFilter = new QFilter("issuetype","=","1");
        // Keeps item rows that have a goods code. It also keeps every row of an invoice whose
        // issuetype is 1, whether or not the goods code is empty.
        detailFilters.add(detailFilter.or(noDetailFilter));
        String selectFields =
                "id, orgid as org, issuetime as invoicedate,invoicecode,invoiceno,baseinvoicetype, items.id as itemid ,items.taxrate as taxrate,items.amount as amount,items.tax as taxamount1,items.goodsname as goodsname, items.goodscode as goodscode";
        // Selecting items fields yields one row per invoice line, so header fields such as
        // invoicecode and invoiceno repeat on each line of the same invoice.
        DataSet vatInvoiceCollection = QueryServiceHelper.queryDataSet("sim_vatinvoice", "sim_vatinvoice",
                selectFields, detailFilters.toArray(new QFilter[0]), null);
        // The entity type of the setting's parent tells which rule form the setting belongs to.
        // The cast expects that parent to be a DynamicObject.
        String incomeRuleName = ((DynamicObject) dataSourceQueryParamDTO.getSetting().getParent()).getDynamicObjectType().getName();
        // The reduction step runs only when all of these hold: an income rule, taxPayerType
        // exactly zzsybnsr, table12 filled, and table12's id equal to the fixed id string.
        // Otherwise the rows are returned as queried.
        if("tcvat_rule_income".equals(incomeRuleName)){
            //减计金额处理
            if ("zzsybnsr".equals(taxPayerType) && ObjectUtils.isNotEmpty(dataSourceQueryParamDTO.getSetting().getDynamicObject("table12")) && "1835580761286481920".equals(dataSourceQueryParamDTO.getSetting().getDynamicObject("table12").getString("id")) ) {
                // Rows are linked through their id and maininvoiceid columns, and jzjtTag is
                // handed to the strategy unchanged.
                vatInvoiceCollection = InvoiceTaskUtils.jzjtStrategy(vatInvoiceCollection, "id", "maininvoiceid",jzjtTag);
            }
        }
        return vatInvoiceCollection;
    }

    public List<Map<String, Object>> queryDialgo(List<QFilter> filterList) {

        DataSourceQueryParamDTO dataSourceQueryParamDTO = getParam();
        String taxperiod = dataSourceQueryParamDTO.getTaxperiod();

        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));

        DynamicObject setting = dataSourceQueryParamDTO.getSetting();

        // Unlike queryInvoice, this method reads the unsuffixed table and conditionjson fields.
        DynamicObject table = setting.getDynamicObject("table");

        String draftPurpose = dataSourceQueryParamDTO.getDraftPurpose();



        List<QFilter> detailFilters = new ArrayList<>(filterList);
        String conditionjson = setting.getString("conditionjson");
        if (StringUtils.isNotBlank(conditionjson)) {
            QFilter invoiceSettingFilter = FilterBuilderUtils.buildFilter(conditionjson, "sim_vatinvoice");
            //对是否未发税率的条件进行转化
            if (invoiceSettingFilter != null && conditionjson.contains("taxrate")) {
                invoiceSettingFilter = RuleSettingUtils.dealRate(invoiceSettingFilter);
            }
            detailFilters.add(invoiceSettingFilter);
        }
        detailFilters.add(new QFilter("items.goodscode","!=",QEmptyValue.value).or(new QFilter("issuetype","=","1")));
        String selectFields =
                "id, orgid as org, issuetime as invoicedate,invoicecode,invoiceno,baseinvoicetype, items.id as itemid ,items.taxrate as taxrate,items.amount as amount,items.tax as taxamount1,items.goodsname as goodsname, items.goodscode as goodscode";

        //多维度维度汇总
        FinanceSourceService financeSourceService=new FinanceSourceService();
        // The caller's original filterList goes in as the main filter argument. The copy with the
        // added condition and the goods-code rule goes in as the last argument.
        Map<String, Object> resultMap = financeSourceService.dimensionFetchData(dataSourceQueryParamDTO.getFetchOrgid(), firstDayOfMonth, lastDayOfMonth, table.getLong("id"), selectFields, filterList, null, Long.valueOf(1), "sjjt".equalsIgnoreCase(draftPurpose)?true:null, "nssb".equalsIgnoreCase(draftPurpose)?true:null,detailFilters);

        // No accounting org is given, so the builder receives null together with the setting's
        // table id.
        List<Map<String,Object>> groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap,null,table.getLong("id"));

        return groupByFieldsWithDetailList;
    }


}
