/*
 * Reads motor-vehicle invoices from sim_vatinvoice_vehicles and shapes each header row like an
 * invoice item row, matching the item-level invoice columns. Both methods keep only the caller's
 * filters on taxorg, issuetime and items.taxrate, rename the rate filter to the header field
 * taxrate, and add the setting's condition. queryInvoice returns the queried DataSet as is.
 * queryDialgo instead sends the filters to the finance source service's dimension fetch for the
 * tax period month and reshapes the result map into row maps. setParam must be called before
 * either method.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.Strategy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.DataSourceQueryParamDTO;

import org.apache.commons.lang.StringUtils;

public class SimVatInvoiceVehiclesStrategy implements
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

        // Starts empty rather than copying filterList, so filters on any property other than the
        // three checked below are dropped.
        List<QFilter> detailFilters = new ArrayList<>();
        String conditionjson = dataSourceQueryParamDTO.getSetting().getString("invoiceconditionjson");
        if (StringUtils.isNotBlank(conditionjson)) {
            QFilter conditionFilters = FilterBuilderUtils.buildFilter(conditionjson, "sim_vatinvoice_vehicles");
            detailFilters.add(conditionFilters);
        }

        for (QFilter qFilter : filterList) {
            if ("taxorg".equals(qFilter.getProperty())) {
                detailFilters.add(qFilter);
            } else if ("issuetime".equals(qFilter.getProperty())) {
                detailFilters.add(qFilter);
            } else if ("items.taxrate".equals(qFilter.getProperty())) {//税率要跟发票的保持一致
                // __setProperty changes the caller's filter object itself, so the same object in
                // filterList now filters on taxrate. A second pass over that list no longer
                // matches items.taxrate and leaves the rate filter out.
                qFilter.__setProperty("taxrate");
                detailFilters.add(qFilter);
            }
        }
        // 机动车单据为单行，使用单据id作为itemid
        String selectFields =
                "id, orgid as org, issuetime as invoicedate,invoicecode,invoiceno, '961641829533496320' as baseinvoicetype, id as itemid , taxrate, invoiceamount as amount,totaltax as taxamount1,'' as goodsname, goodscode";
        //机动车发票取到的是发票的数据 不是明细
        DataSet vehiclesCollection = QueryServiceHelper.queryDataSet("sim_vatinvoice_vehicles", "sim_vatinvoice_vehicles",
                selectFields, detailFilters.toArray(new QFilter[0]), null);

        // Every row carries the same constant baseinvoicetype, its own id as itemid and an empty
        // goodsname. This matches the column names of the item query in SimVatInvoiceStrategy.
        return vehiclesCollection;
    }

    public List<Map<String, Object>> queryDialgo(List<QFilter> filterList) {

        DataSourceQueryParamDTO dataSourceQueryParamDTO = getParam();

        // As in queryInvoice, only the caller's taxorg, issuetime and items.taxrate filters are
        // kept, plus the setting's condition.
        List<QFilter> detailFilters = new ArrayList<>();
        String taxperiod = dataSourceQueryParamDTO.getTaxperiod();

        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));

        DynamicObject setting = dataSourceQueryParamDTO.getSetting();
        String conditionjson = setting.getString("conditionjson");
        DynamicObject table = setting.getDynamicObject("table");

        String draftPurpose = dataSourceQueryParamDTO.getDraftPurpose();

        if (StringUtils.isNotBlank(conditionjson)) {
            QFilter conditionFilters = FilterBuilderUtils.buildFilter(conditionjson, "sim_vatinvoice_vehicles");
            detailFilters.add(conditionFilters);
        }

        for (QFilter qFilter : filterList) {
            if ("taxorg".equals(qFilter.getProperty())) {
                detailFilters.add(qFilter);
            } else if ("issuetime".equals(qFilter.getProperty())) {
                detailFilters.add(qFilter);
            } else if ("items.taxrate".equals(qFilter.getProperty())) {//税率要跟发票的保持一致
                // The rename also changes filterList itself, which is passed to the fetch below,
                // so both filter arguments carry taxrate instead of items.taxrate.
                qFilter.__setProperty("taxrate");
                detailFilters.add(qFilter);
            }
        }


        String selectFields =
                "id, orgid as org, issuetime as invoicedate,invoicecode,invoiceno, '961641829533496320' as baseinvoicetype, id as itemid , taxrate, invoiceamount as amount,totaltax as taxamount1,'' as goodsname, goodscode";

        //多维度维度汇总
        FinanceSourceService financeSourceService=new FinanceSourceService();
        // A draftPurpose of sjjt or nssb, compared ignoring case, sets the matching flag to true.
        // Any other value leaves both flags null.
        Map<String, Object> resultMap = financeSourceService.dimensionFetchData(dataSourceQueryParamDTO.getFetchOrgid(), firstDayOfMonth, lastDayOfMonth, table.getLong("id"), selectFields, filterList, null, Long.valueOf(1), "sjjt".equalsIgnoreCase(draftPurpose)?true:null, "nssb".equalsIgnoreCase(draftPurpose)?true:null,detailFilters);

        // The result builder gets no accounting org, only the id of the setting's unsuffixed
        // table.
        List<Map<String,Object>> groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap,null,table.getLong("id"));

        return groupByFieldsWithDetailList;
    }

}
