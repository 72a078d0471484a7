/*
 * Fetches general-ledger voucher data from the finance source service for one tax period. It reads
 * its inputs from a query parameter object that must be set through setParam before either query
 * method runs. Both queryInvoice and query resolve the configured source table and condition JSON
 * from the setting. Both also turn the yyyy-MM tax period into that month's first and last day,
 * and append the parsed condition plus the rule service's ledger filters to the caller's filter
 * list. queryInvoice returns a flat DataSet, while query picks a multi-dimension or a dialog fetch
 * by the engine model's draftlevel and reshapes the result map into row maps through
 * DimensionServiceHelper.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.Strategy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.GLVoucherQueryParamDTO;
import kd.taxc.tcvat.business.service.rule.RuleService;

public class GLVoucherStrategy implements
        Strategy<DataSet, List<QFilter>, String, String, String, Map<String, Object>, GLVoucherQueryParamDTO> {

    private Log log=LogFactory.getLog(GLVoucherStrategy.class);

    private RuleService ruleService=new RuleService();

    /**
     * 财务查询数据接口
     */
    private FinanceSourceService financeSourceService=new FinanceSourceService();

    /**
     * Shared by both query methods and read through getParam. It must be set before either runs,
     * or the first getter call on it throws a NullPointerException.
     */
    GLVoucherQueryParamDTO glVoucherQueryParamDTO;

    @Override
    public void setParam(GLVoucherQueryParamDTO glVoucherQueryParamDTO) {
        this.glVoucherQueryParamDTO = glVoucherQueryParamDTO;
    }

    @Override
    public GLVoucherQueryParamDTO getParam() {
        return glVoucherQueryParamDTO;
    }

    @Override
    public DataSet queryInvoice(List<QFilter> filterList, String selectFieldwithid, String amountName, String taxPayerType, Map<String,Object> customParams) {
        GLVoucherQueryParamDTO glVoucherQueryParamDTO = getParam();
        TcvatEngineModel model = glVoucherQueryParamDTO.getTcvatEngineModel();
        DynamicObject setting = glVoucherQueryParamDTO.getSetting();
        String settingSuffix = glVoucherQueryParamDTO.getSettingSuffix();
        // The suffix picks which numbered table and condition fields of the setting apply. For
        // example, suffix "2" reads table2 here and conditionjson2 below.
        DynamicObject table = setting.getDynamicObject("table"+settingSuffix);
        String entryName = table.getString("name");

        String taxperiod = glVoucherQueryParamDTO.getTaxperiod();

        // Both bounds come from the tax period string in yyyy-MM form, not from the model's start
        // and end dates, so the fetch covers one calendar month.
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));

        // Settings whose entity type is invoiceentity read the single invoiceconditionjson field,
        // so the suffix is ignored for them.
        String conditionjson = "invoiceentity".equals(setting.getDynamicObjectType().getName()) ? setting.getString("invoiceconditionjson") : setting.getString("conditionjson"+settingSuffix);
        //增加取数单条件过滤
        QFilter conditionFilters = ruleService.parseGlAssgrpCondition(conditionjson, entryName);
        // A null parse result adds nothing. Otherwise the caller's own list grows, so the caller
        // sees the added condition after the call returns.
        if (null != conditionFilters){
            filterList.add(conditionFilters);
        }
        //增加其他过滤
        ruleService.setGlFilter(entryName,amountName,firstDayOfMonth,lastDayOfMonth,filterList);

        // Logs the model's start and end dates next to the filters, while the fetch itself uses
        // the month bounds computed above.
        log.info("GLVoucherStrategy before filter:fetchorgid:{}_org:{}_startdate:{}_enddate:{}_tableid:{}_selectkey:{}_filter:{}",glVoucherQueryParamDTO.getFetchOrgid(),model.getOrgId(),model.getStartDate(),model.getEndDate(),table.getLong("id"),selectFieldwithid,filterList.toString());

        return financeSourceService.fetchData(glVoucherQueryParamDTO.getFetchOrgid(), firstDayOfMonth, lastDayOfMonth, table.getLong("id"), selectFieldwithid, filterList, null, 1L);
    }

    /**
     * If any step inside the try throws, the exception is logged and rethrown.
     */
    public List<Map<String,Object>> query(List<QFilter> filterList, String selectFieldwithid, String amountName, List<QFilter> dialogFilterList) {

        GLVoucherQueryParamDTO glVoucherQueryParamDTO = getParam();
        TcvatEngineModel model = glVoucherQueryParamDTO.getTcvatEngineModel();
        DynamicObject setting = glVoucherQueryParamDTO.getSetting();
        String settingSuffix = glVoucherQueryParamDTO.getSettingSuffix();
        DynamicObject table = setting.getDynamicObject("table"+settingSuffix);
        String entryName = table.getString("name");

        String taxperiod = glVoucherQueryParamDTO.getTaxperiod();

        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));

        // draftPurpose sets the two flags passed to both fetch calls below. "sjjt" in any case
        // sets the first flag to true and "nssb" sets the second; any other value, including null,
        // leaves both null, so at most one flag is true.
        String draftPurpose = glVoucherQueryParamDTO.getDraftPurpose();


        String conditionjson = "invoiceentity".equals(setting.getDynamicObjectType().getName()) ? setting.getString("invoiceconditionjson") : setting.getString("conditionjson"+settingSuffix);

        //增加取数单条件过滤
        QFilter conditionFilters = ruleService.parseGlAssgrpCondition(conditionjson, entryName);
        if (null != conditionFilters){
            filterList.add(conditionFilters);
        }
        //增加其他过滤
        ruleService.setGlFilter(entryName,amountName,firstDayOfMonth,lastDayOfMonth,filterList);

        log.info("GLVoucherStrategy before filter:fetchorgid:{}_org:{}_startdate:{}_enddate:{}_tableid:{}_selectkey:{}_filter:{}",glVoucherQueryParamDTO.getFetchOrgid(),model.getOrgId(),model.getStartDate(),model.getEndDate(),table.getLong("id"),selectFieldwithid,filterList.toString());

        // Both branches replace this list, so the empty starting value is never what the method
        // returns.
        List<Map<String,Object>> groupByFieldsWithDetailList = new ArrayList<>(8);
        String draftlevel = (String) model.getCustom().get("draftlevel");
        try {
            // Only the exact value leaf takes the multi-dimension path. A missing draftlevel or
            // any other value falls to the dialog fetch, which uses dialogFilterList and passes no
            // accounting org to the result builder.
            if ("leaf".equals(draftlevel)){
                // 核算组织
                Long accountOrg = (Long) model.getCustom().getOrDefault("accountorg",0L);
                // 业务维度
                Long bizdemsion = (Long) model.getCustom().getOrDefault("bizdimension",0L);
                // A missing key gives 0L. A key present with a null value gives null. A value of
                // another type throws ClassCastException, which the catch below logs and rethrows.
                Long accrualplanid = (Long) model.getCustom().getOrDefault("accrualplanid",0L);
                // The business dimension is sent as a one-element list together with the accrual
                // plan id. A missing key sends 0L for either value.
                Map<String, Object> resultMap = financeSourceService.multiFetchDataByDimensions(glVoucherQueryParamDTO.getFetchOrgid(), firstDayOfMonth, lastDayOfMonth, table.getLong("id"), selectFieldwithid, filterList, null, 1L, "sjjt".equalsIgnoreCase(draftPurpose)?true:null, "nssb".equalsIgnoreCase(draftPurpose)?true:null,
                        // 维度信息
                        Collections.singletonList(bizdemsion),accrualplanid);


                // Only this branch passes an accounting org to the result builder, and a missing
                // accountorg key passes 0L rather than null.
                groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap,accountOrg,table.getLong("id"));

            }else {
                Map<String, Object> resultMap = financeSourceService.dimensionFetchData(glVoucherQueryParamDTO.getFetchOrgid(), firstDayOfMonth, lastDayOfMonth, table.getLong("id"), selectFieldwithid, filterList, null, Long.valueOf(1),"sjjt".equalsIgnoreCase(draftPurpose)?true:null, "nssb".equalsIgnoreCase(draftPurpose)?true:null,dialogFilterList);

                groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap,null,table.getLong("id"));
            }

            log.info("GLVoucherStrategy after filter:selectkey:{}_filter:{}",selectFieldwithid,filterList.toString());
        }catch (Exception e){
            log.error("GLVoucherStrategy error", e);
            // Unchecked exceptions are rethrown unchanged. Only checked ones are wrapped, with the
            // original kept as the cause.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        return groupByFieldsWithDetailList;
    }




}
