/*
 * Builds and runs the small-scale taxpayer draft engine and records check data for one
 * organisation. buildEngineModel extends the parent model with the registration type and the
 * organisation's relation map for the period. engineExecute then hands that model to
 * SmallScaleEngineUtils. insertCheckData runs after the engine has filled the model's error map
 * and matched entry ids. It clears earlier check rows and writes two sets: repeated invoices, and
 * invoice lines that no rule matched. Both sets are saved in the background through the shared
 * thread pool.
 */
package kd.taxc.tcvat.business.service.draft.strategy.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.util.SmallScaleEngineUtils;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

import org.apache.commons.collections.CollectionUtils;

/**
 * Small-scale taxpayer strategy that overrides model building, engine execution, check-data saving
 * and duplicate-draft lookup on TcvatStrategy.
 */
public class XgmnsrStrategyImpl extends TcvatStrategy {

    /**
     * Supplies the declaration step and status map used for this taxpayer type.
     */
    @Override
    public Map<String, DeclarePageType> getDeclareMapAndStatusMap() {
        return TaxStepsConstant.getTcvatXgmnsr();
    }

    @Override
    public EngineModel buildEngineModel(String orgId, String skssqq, String skssqz,String taxPayerType,
                                        IPageCache pageCache,String draftPurpose,String dataStatus) {
        TcvatEngineModel engineModel = (TcvatEngineModel) super.buildEngineModel(orgId, skssqq, skssqz,taxPayerType, pageCache,draftPurpose, dataStatus);
        // Only the current organisation is used here, unlike the summary strategy, which may widen
        // the list to a group.
        List<Long> curOrgList = Collections.singletonList(Long.parseLong(orgId));
        pageCache = engineModel.getPageCache();
        DynamicObject dynamicObject = PeriodService.loadTaxMain(orgId);
        // The registration type id is cached for later use; when no tax main record is loaded for
        // the org, null is stored.
        pageCache.put("registertype", dynamicObject != null ? dynamicObject.getString("registertype.id") : null);

        // Relation map for the single org over the period, stored on the model under
        // OrgRelationMap for the engine to read.
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper
                .getOrgRelationMapByTaxOrgs(curOrgList, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        engineModel.addCustom("OrgRelationMap",orgRelationMap);
        return engineModel;
    }


    @Override
    public TcvatEngineModel engineExecute(TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException{
        // Runs the small-scale engine in the current request context; the model is filled in place
        // and returned unchanged as an object.
        SmallScaleEngineUtils.execute(RequestContext.getOrCreate(),engineModel);

        return engineModel;
    }

    @Override
    public void insertCheckData(TcvatEngineModel engineModel, String orgId, String startdate, String enddate, String planid) {
        super.insertCheckData(engineModel, orgId, startdate, enddate, planid);
        Map<String, String> invoiceTypeMap = this.getInvoiceTypeMap();
        String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
        Date taxEndDate = DateUtils.stringToDate2((String) engineModel.getCustom().get("taxenddate"));
        if (null != taxEndDate) {
            // When taxenddate is set and the end date is not before it, the range is cut back to
            // one month before taxenddate. The later delete filter and the saves then cover only
            // the shortened range.
            enddate = DateUtils.stringToDate2(enddate).before(taxEndDate) ? enddate : DateUtils.format(DateUtils.addMonth(taxEndDate, -1));
        }
        QFilter filter = this.getDeleteCheckDataFilter(orgId, startdate, enddate,draftPurpose);
        // Both deletes finish before the new rows are submitted, so rows from an earlier run for
        // the same org, range and purpose do not stay alongside the new ones.
        DeleteServiceHelper.delete("tcvat_ybnsr_repeat_invoic", new QFilter[]{filter});
        DeleteServiceHelper.delete("tcvat_ybnsr_rule_invoice", new QFilter[]{filter});
        //小规模纳税人申报重复数据
        Date skssqz = DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(enddate));
        saveYbnsrRepInvoiceData(engineModel, orgId, engineModel.getErrorMap(), DateUtils.stringToDate(startdate) ,skssqz , invoiceTypeMap);
        //已申报数据中未配置数据
        saveYbnsrInvoiceNotConfigData(engineModel, orgId, engineModel.getEntryIds(), DateUtils.stringToDate(startdate) ,skssqz , invoiceTypeMap);
    }
    /**
     * Turns the engine's error map into repeat-invoice rows, one per entry whose field is invoice;
     * entries with any other field are skipped.
     */
    private static void saveYbnsrRepInvoiceData(TcvatEngineModel engineModel,String orgId , Map<String, Map<String,Object>> repeatInvoice, Date skssqq, Date skssqz , Map<String, String> invoiceTypeMap){
        List<DynamicObject> ruleList = new ArrayList<>(repeatInvoice.size());
        String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
        for(Map<String,Object> objectMap : repeatInvoice.values()){
            String field = (String) objectMap.get("field");
            Set rulelist = (Set) objectMap.get("rulelist");
            // The names of every rule that hit this invoice are joined with commas into the row's
            // name, for example two rules become "ruleA,ruleB".
            String rulename = String.join(",",rulelist);
            if(field.equals("invoice")){
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("tcvat_ybnsr_repeat_invoic");
                object.set("org",Long.parseLong(orgId));
                object.set("skssqq", skssqq);
                object.set("skssqz", skssqz);
                object.set("ruletype",objectMap.get("type"));
                object.set("field",field);
                object.set("name",rulename);
                object.set("baseinvoicetype",objectMap.get("baseinvoicetype"));
                object.set("invoicedate",objectMap.get("invoicedate"));
                object.set("goodsname",objectMap.get("goodsname"));
                object.set("goodscode",objectMap.get("goodscode"));
                object.set("invoicecode",objectMap.get("invoicecode"));
                object.set("invoiceno",objectMap.get("invoiceno"));
                object.set("taxrate",objectMap.get("taxrate"));
                object.set("amount",objectMap.get("amount"));
                object.set("taxamount",objectMap.get("taxamount"));
                object.set("total",objectMap.get("total"));
                object.set("draftpurpose",draftPurpose);
                ruleList.add(object);
            }
        }
        // Saving is queued on the thread pool, so this method returns before the rows are stored;
        // an empty list is still submitted.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(ruleList));

    }

    /**
     * Collects the org's invoice lines in the period and keeps those whose entry id the engine did
     * not match. It writes one rule-invoice row per remaining line.
     */
    public static void saveYbnsrInvoiceNotConfigData(TcvatEngineModel engineModel, String orgId, Set<String> entryIds, Date skssqq,
                                                     Date skssqz, Map<String, String> invoiceTypeMap) {
        // 1、已认证但未能在指标维护找到对应规则明细的发票数据
        // 1.1 查询出有维护发票信息的，且同月存在开票明细的发票数据
        QFilter orgFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
            .and(new QFilter("issuetime", ">=", skssqq).and("issuetime", "<=", skssqz)
                .and("invoicestatus", "in", Lists.newArrayList("0", "3")));
        // 明细信息不为空的发票、有对应明细的
        String selectFields =
            "id, orgid as org, issuetime as invoicedate,invoicecode,invoiceno,baseinvoicetype,items.id as entryentity.id "
                + ",items.taxrate as entryentity.taxrate,items.amount as entryentity.amount,items.tax as entryentity.taxamount1,items"
                + ".goodsname as goodsname,items.goodscode as goodscode";
        // Lines without a goods code are not loaded by the first query.
        QFilter and = new QFilter("items.goodscode", "!=", QEmptyValue.value);
        // First query: valid invoices whose item lines carry a goods code, one row per item line,
        // ordered by invoice type and tax rate.
        DynamicObjectCollection invoiceList =
            QueryServiceHelper.query("sim_vatinvoice", selectFields, new QFilter[] {orgFilter, and}, "invoicetype,items.taxrate");
        List<QFilter> notDetailFilters = new ArrayList<>();
        notDetailFilters.add(orgFilter);
        // Second query: invoices with issuetype 1 whose lines have no goods code.
        notDetailFilters.add(new QFilter("issuetype", "=", "1"));
        notDetailFilters.add(new QFilter("items.goodscode", "=", QEmptyValue.value));

        if (CollectionUtils.isNotEmpty(invoiceList)) {
            List<Object> ids = invoiceList.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            // Invoices already returned by the first query are excluded, so an invoice with both
            // coded and uncoded lines is loaded only once.
            notDetailFilters.add(new QFilter("id", "not in", ids));
        }
        DynamicObjectCollection notDetailList =
            QueryServiceHelper.query("sim_vatinvoice", selectFields, notDetailFilters.toArray(new QFilter[0]));
        // Coded lines, uncoded invoices and vehicle invoices end up in one collection sharing the
        // same column aliases.
        invoiceList.addAll(notDetailList);
        selectFields =
            "id, orgid as org, issuetime as invoicedate,invoicecode,invoiceno, '961641829533496320' as baseinvoicetype, id as entryentity.id "
                + ",taxrate as entryentity.taxrate, invoiceamount as entryentity.amount,totaltax as entryentity.taxamount1,'' "
                + "as goodsname, goodscode";
        // Vehicle invoices have no item lines, so the invoice id stands in as the entry id. A
        // fixed base invoice type and an empty goods name fill the missing columns, and only the
        // org, date and status filter applies.
        DynamicObjectCollection invoiceVehiclesList =
            QueryServiceHelper.query("sim_vatinvoice_vehicles", selectFields, new QFilter[] {orgFilter}, "invoicetype");
        invoiceList.addAll(invoiceVehiclesList);

        // Nothing is deleted or written when no invoice was found; the caller has already cleared
        // the old rows.
        if (CollectionUtils.isEmpty(invoiceList)) {
            return;
        }
        Map<String, Map<String, Object>> invoiceEntityMap = new HashMap<>();
        for (DynamicObject invoice : invoiceList) {
            String entryentityId = invoice.getString("entryentity.id");
            // Lines the engine already matched to a rule are in entryIds and are skipped, leaving
            // only lines no rule covered.
            if (entryIds.contains(entryentityId)) {
                continue;
            }
            Map<String, Object> invoicemap = new HashMap<>();
            invoicemap.put("baseinvoicetype", invoice.getString("baseinvoicetype"));
            invoicemap.put("taxrate", invoice.getString("entryentity.taxrate"));
            // Because invoicemap is created fresh for each line, count works out to 0 + 1 = 1 for
            // every row.
            invoicemap.put("count", (int) invoicemap.getOrDefault("count", 0) + 1);
            invoicemap.put("amount", invoice.getBigDecimal("entryentity.amount"));
            invoicemap.put("taxamount", invoice.getBigDecimal("entryentity.taxamount1"));
            // Total is amount plus tax, for example 100 and 13 give 113.
            invoicemap.put("total", ((BigDecimal) invoicemap.getOrDefault("amount", BigDecimal.ZERO))
                .add((BigDecimal) invoicemap.get("taxamount")));
            invoicemap.put("invoicedate", invoice.getDate("invoicedate"));
            invoicemap.put("invoicecode", invoice.get("invoicecode"));
            invoicemap.put("invoiceno", invoice.get("invoiceno"));
            invoicemap.put("org", invoice.get("org"));
            invoicemap.put("goodsname", invoice.get("goodsname"));
            invoicemap.put("goodscode", invoice.get("goodscode"));
            // Keyed by entry id, so a later row with the same id replaces the earlier one.
            invoiceEntityMap.put(entryentityId, invoicemap);
        }

        String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
        List<DynamicObject> list = new ArrayList<>(invoiceEntityMap.size());
        for (Map<String, Object> value : invoiceEntityMap.values()) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("tcvat_ybnsr_rule_invoice");
            object.set("org", Long.parseLong(orgId));
            object.set("skssqq", skssqq);
            object.set("skssqz", skssqz);
            object.set("baseinvoicetype", value.get("baseinvoicetype"));
            object.set("count", value.get("count"));
            object.set("taxrate", value.get("taxrate"));
            object.set("amount", value.get("amount"));
            object.set("taxamount", value.get("taxamount"));
            object.set("total", value.get("total"));
            object.set("invoicedate", value.get("invoicedate"));
            object.set("invoicecode", value.get("invoicecode"));
            object.set("invoiceno", value.get("invoiceno"));
            object.set("goodsname", value.get("goodsname"));
            object.set("goodscode", value.get("goodscode"));
            object.set("draftpurpose", draftPurpose);
            list.add(object);
        }

        // As with the repeat rows, the save runs asynchronously on the shared pool.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(list));

    }

    /**
     * Takes the parent's duplicate drafts and passes them, with the taxpayer type, org and start
     * date, to taxDeclareHelper.checkXgmnsrChangeToYbnsrDraftRepeat before returning the same
     * list.
     */
    @Override
    public List<DraftDto> getRepeadDraft(String draftPurpose, String orgid, Date startDate, Date endDate, String taxpayertype) {
        List<DraftDto> repeadDraftList = super.getRepeadDraft(draftPurpose, orgid, startDate, endDate, taxpayertype);
        this.taxDeclareHelper.checkXgmnsrChangeToYbnsrDraftRepeat(taxpayertype, orgid, startDate, repeadDraftList);
        return repeadDraftList;
    }
}
