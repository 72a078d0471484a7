/*
 * Strategy for the general-taxpayer summary (group) draft. buildEngineModel widens the org list to
 * the group's member orgs and reads the policy confirmation to choose the orgs counted in the
 * summary. It also records the plan id and relation map on the engine model that YbhzEngineUtils
 * later runs. insertCheckData replaces the check rows, with the declaration type per org read from
 * the plan. calculate and afterCalculate pick the calculation services by template type and may
 * create the surcharge allocation report.
 */
package kd.taxc.tcvat.business.service.draft.strategy.impl;

import com.alibaba.fastjson.JSON;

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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.util.YbhzEngineUtils;
import kd.taxc.tcvat.business.service.zlb.JtYbhzZlbCalculateService;
import kd.taxc.tcvat.business.service.zlb.YbhzTaxCalculateService;
import kd.taxc.tcvat.business.service.zlb.YbhzZlbCalculateService;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

public class YbhzStrategyImpl extends TcvatStrategy {
    /**
     * Used only by afterCalculate to build the request for the surcharge allocation report.
     */
    private TcvatDraftService tcvatDraftService = new TcvatDraftService();

    @Override
    public Map<String, DeclarePageType> getDeclareMapAndStatusMap() {
        return TaxStepsConstant.getTcvatYbnsrYBHz();
    }

    /**
     * 属性-变化--校验
     * @param value
     * @param pageCache
     * @param view
     */
    @Override
    public Boolean propertyChangedCheck(Object value, IPageCache pageCache, IFormView view) {
        // Every property change is reported as failing the check.
        return false;
    }

    @Override
    public TcvatEngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String taxPayerType,
                                             IPageCache pageCache,String draftPurpose,String dataStatus) {
        TcvatEngineModel engineModel = (TcvatEngineModel) super.buildEngineModel(orgId, skssqq, skssqz, taxPayerType,
                pageCache,draftPurpose, dataStatus);

        // Starts as the current org alone and is replaced by the group members when group details
        // exist.
        List<Long> curOrgList = Collections.singletonList(Long.parseLong(orgId));
        pageCache = engineModel.getPageCache();
        Date startDate =DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);

        // 集团部分
        // 增加查询之前保留的下级集团信息
        DynamicObjectCollection collection = OrgUtils.queryOrgGroupDetailForCollectedOrg("zzs", orgId, skssqz);

        // The plan's prelevyrate is put on the model only when a declaration plan exists for the
        // org and period.
        DynamicObject hzplan = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId),startDate,endDate);
        if(hzplan != null){
            engineModel.addCustom("prelevyrate", hzplan.getString("prelevyrate"));
        }
        // With no group details, an empty JSON object is cached as declaremap, no declaremap
        // custom is added, and the org list keeps only the current org.
        if (collection.isEmpty()) {
            pageCache.put("declaremap", JSON.toJSONString(new HashMap<>()));
        } else {
            curOrgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());

            // Maps org id to level name; when an org id repeats, the first level name is kept.
            Map<String, String> declareMap = collection.stream().collect(Collectors.toMap(
                    orgObj -> orgObj.getString("orgid"),
                    orgObj -> orgObj.getString("levelname"), (k1, k2) -> k1
            ));
            pageCache.put("declaremap", JSON.toJSONString(declareMap));
            engineModel.addCustom("declaremap", declareMap);

        }
        //月度待汇算集团
        engineModel.addCustom("orglist", curOrgList);
        DraftMetaDataDTO dto = engineModel.getDraftMetaDataDTO();
        //优惠备案
        DynamicObject confirm = TcvatDraftService.loadPolicyConfirm(dto.getDraftPurpose(), dto.getTaxPayerType(), dto.getTemplateType(), orgId, skssqq, skssqz);
        if(null == confirm){
            DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId),startDate,endDate);
            if (null != declarePlanObject ){
                pageCache.put("planid", declarePlanObject.getString("id"));
            }
        }else {
            DynamicObjectCollection hzentryCollection = confirm.getDynamicObjectCollection("hzentryentity");
            // Orgs assigned for summary declaration, taken from the confirmation's summary
            // entries.
            List<Long> hzsbOrgList = hzentryCollection.stream().map(h -> h.getDynamicObject("assignorg").getLong("id")).collect(Collectors.toList());
            DynamicObjectCollection list = confirm.getDynamicObjectCollection("entryentity");
            // 不纳入汇总申报的下级组织
            Set<Long> not_nrhzsb = list.stream()
                    .filter(l->!l.getBoolean("nrhzsb"))
                    .map(confirmRule -> confirmRule.getLong("suborg.id"))
                    .collect(Collectors.toSet());
            // 剔除不纳入汇总申报的组织
            hzsbOrgList.removeAll(not_nrhzsb);
            engineModel.addCustom("hzsbOrgList",hzsbOrgList);
        }
        engineModel.addCustom("policyconfirmentry",dto.getPolicyConfirm().getAccountMetaDataName());
        // Reads planid from the page cache, which holds either the value set above or one cached
        // earlier; it may be null.
        engineModel.addCustom("planid",pageCache.get("planid"));

        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper
                .getOrgRelationMapByTaxOrgs(curOrgList, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        engineModel.addCustom("OrgRelationMap",orgRelationMap);

        return engineModel;
    }


    @Override
    public TcvatEngineModel engineExecute(TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException{
        YbhzEngineUtils.execute(RequestContext.getOrCreate(),engineModel);

        return engineModel;
    }


    /**
     *
     * @param engineModel
     * @param orgId         org
     * @param startdate     skssqq
     * @param enddate       skssqz
     */
    @Override
    public void insertCheckData(TcvatEngineModel engineModel, String orgId, String startdate, String enddate,String planid) {
        // Runs the parent's check, then clears rule, invoice and rule-invoice check rows for this
        // org, range and purpose before writing new ones.
        super.insertCheckData(engineModel, orgId, startdate, enddate,planid);
        Map<String, String> invoiceTypeMap = this.getInvoiceTypeMap();
        String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
        QFilter filter = this.getDeleteCheckDataFilter(orgId, startdate, enddate,draftPurpose);
        DeleteServiceHelper.delete("tcvat_checkdata_rule",new QFilter[]{filter});
        DeleteServiceHelper.delete("tcvat_checkdata_invoice",new QFilter[]{filter});
        DeleteServiceHelper.delete("tcvat_ybnsr_rule_invoice",new QFilter[]{filter});
        // planid must be numeric: Long.valueOf throws on null or non-numeric text. The query reads
        // the plan's group detail rows to map each org id to its declaration value, and the first
        // value is kept on duplicates.
        DynamicObjectCollection declarePlanObject = QueryServiceHelper.query("tctb_org_group_detail","orgid, declaration",
                new QFilter[]{new QFilter("id","=",Long.valueOf(planid))});
        Map<String, String> declareTypeMap = declarePlanObject.stream().collect(Collectors.toMap(
                k -> k.getString("orgid"),
                v -> v.getString("declaration"), (k1, k2) -> k1));
        //重复发票
        saveRepInvoiceData(orgId, engineModel, DateUtils.stringToDate(startdate) , DateUtils.stringToDate(enddate), invoiceTypeMap,"tcvat_checkdata_rule",declareTypeMap);
        //已申报数据中未配置
        saveInvoiceNotConfigData(engineModel, orgId, engineModel.getEntryIds(), DateUtils.stringToDate(startdate) , DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(enddate)), invoiceTypeMap,"tcvat_checkdata_invoice",declareTypeMap);
    }

    /**
     * 按模板计算底稿数据并计算风险
     *
     * @param orgId
     * @param startdate
     * @param enddate
     * @param templateType
     * @param pageCache
     */
    @Override
    public void calculate(String orgId, String startdate, String enddate, String templateType, IPageCache pageCache) {

        // The template type is cached before the formula query runs.
        pageCache.put("originaltype", templateType);

        // Formula results for the template, period and org, passed to the calculation services
        // below.
        Map<String, String> dataMap = FormulaService.query(pageCache, templateType, orgId, startdate, enddate, true);

        // 一般hz模板
        if ("draft_zzsybnsr_ybhz".equals(templateType)) {
            // The summary template computes tax figures first and then the allocation data table.
            YbhzTaxCalculateService.calculate(dataMap, orgId, startdate, enddate);

            String taxPayerType = pageCache.get("taxPayerType");
            YbhzZlbCalculateService.calculateSefpZlb(dataMap, orgId, startdate, enddate, taxPayerType);
        } else if ("draft_zzsybnsr_ybhz_sjjt".equals(templateType)) {
            // sjjt模板只计算资料表
            String taxPayerType = pageCache.get("taxPayerType");
            // The group (sjjt) template runs only the group allocation data-table calculation.
            JtYbhzZlbCalculateService.calculateSefpZlb(dataMap, orgId, startdate, enddate, taxPayerType);
        }

        // Draft risk is calculated for every template type, including those matched by neither
        // branch.
        calcDraftRisk(orgId, startdate, enddate, templateType, pageCache);
    }

    @Override
    public void afterCalculate(String orgId, String startdate, String enddate, String templateType, IPageCache pageCache) {
        if ("draft_zzsybnsr_ybhz".equals(templateType) || "draft_zzsybnsr_ybhz_sjjt".equals(templateType)) {
            // The allocation report is created only when the cached declaretype and hzfs are both
            // "2" and a matching allocation template is configured.
            boolean needCal = "2".equals(pageCache.get("declaretype")) && "2".equals(pageCache.get("hzfs"));
            DynamicObject templateObj = MultiDiTemplateHelper.getTemplateByConfig(MultiTableEnum.TSCOO1.getModelId(), "draft_zzsybnsr_ybhz_fjsffp"
                    , orgId, DateUtils.stringToDate2(startdate), DateUtils.stringToDate2(enddate));
            if (needCal && templateObj != null) {
                // The sjjt template maps to purpose sjjt; the summary template maps to nssb.
                String draftPurpose = "draft_zzsybnsr_ybhz_sjjt".equals(templateType) ? "sjjt" : "nssb";
                DeclareRequestModel requestModel = tcvatDraftService.getParamByEdit(orgId, startdate, enddate
                        , "draft_zzsybnsr_ybhz_fjsffp", 2269687500349898752L, 1472330177106149376L, draftPurpose);
                // The request model is serialised to JSON and passed to the multi-declaration
                // report service to create the report data.
                MultiDeclareReportDataServiceHelper.create(SerializationUtils.toJsonString(requestModel));
            }
        }
    }

    /**
     * Deprecated; this strategy leaves the data-table map untouched.
     */
    @Override
    @Deprecated
    public void changeZlbData(Map<String, String> sejszlbData, String orgId, String startdate, String enddate,String taxpayerType,String prelevyrate) {

    }

    @Override
    public StringBuilder validDeductionDraft(DraftDto draftDto) {
        // Returns null for every draft.
        return null;
    }
}
