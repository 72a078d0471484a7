/*
 * Drives the "yz" variant of the general-taxpayer summary declaration: it supplies the declaration
 * steps, checks an organisation change against the branch template, builds and runs the engine
 * model, rewrites check data, and calculates the draft. buildEngineModel combines the organisation
 * group rows, the declare plan and the policy confirmation into custom values on the model. It
 * also writes planid and declaremap into the model's page cache. insertCheckData and calculate
 * then work from a plan id, the page cache and the engine results.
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
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.util.YbhzEngineUtils;
import kd.taxc.tcvat.business.service.zlb.YbhzTaxCalculateService;
import kd.taxc.tcvat.business.service.zlb.YbhzZlbCalculateService;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

public class Ybhzyz3StrategyImpl extends TcvatStrategy {

    @Override
    public Map<String, DeclarePageType> getDeclareMapAndStatusMap()
    {
        return TaxStepsConstant.getTcvatYbnsrYBHz();
    }

    @Override
    public Boolean propertyChangedCheck(Object value, IPageCache pageCache, IFormView view) {
        String orgId = pageCache.get("orgid");
        if (value != null) {
            orgId = ((DynamicObject) value).get("id").toString();
        }
        String startDate = pageCache.get("skssqq");
        String endDate = pageCache.get("skssqz");
        Map<String, Object> cache = TaxDeclareHelper.getTemplateType("draft", orgId, startDate, endDate, "nssb");
        String templatetype = (String) cache.get("templatetype");
        boolean result = "draft_zzsybnsr_yz_fzjg".equals(templatetype);
        if (result) {
            view.showConfirm((String) cache.get("taxpayertypemsg"),  MessageBoxOptions.OK, ConfirmTypes.Save, null);
        }
        return result;
    }

    @Override
    public EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String taxPayerType, IPageCache pageCache, String draftPurpose, String dataStatus) {
        // The model from the parent is cast to TcvatEngineModel. The pageCache parameter is then
        // replaced by the model's own cache, so every put below lands in that cache.
        TcvatEngineModel engineModel = (TcvatEngineModel) super.buildEngineModel(orgId, skssqq, skssqz, taxPayerType, pageCache, draftPurpose, dataStatus);
        // Defaults to just the declaring organisation. It is replaced by every orgid in the group
        // rows when any rows exist.
        List<Long> curOrgList = Collections.singletonList(Long.parseLong(orgId));
        pageCache = engineModel.getPageCache();
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        //查询多维度申报表获取申报方式
        DynamicObjectCollection collection = OrgUtils.queryOrgGroupDetailForCollectedOrg("zzs", orgId, skssqz);
        DynamicObject hzplan = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
        // A plan found here gives both the prelevyrate custom value and the cached planid.
        if(hzplan != null) {
            engineModel.addCustom("prelevyrate", hzplan.getString("prelevyrate"));
            pageCache.put("planid", hzplan.getString("id"));
        }
        // With no group rows, an empty JSON object is cached as declaremap and no declaremap
        // custom value is added.
        if (collection.isEmpty()){
            pageCache.put("declaremap", JSON.toJSONString(new HashMap<>()));
        }else{
            curOrgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
            // On duplicate orgids the merge keeps the first levelname. For example, rows (1001, A)
            // and (1001, B) give {1001: A}.
            Map<String,String> declareMap = collection.stream().collect(Collectors.toMap(o->o.getString("orgid"),o->o.getString("levelname"),(k1, k2) -> k1));
            pageCache.put("declaremap", JSON.toJSONString(declareMap));
            engineModel.addCustom("declaremap", declareMap);
        }
        engineModel.addCustom("orglist", curOrgList);

        DraftMetaDataDTO dto = engineModel.getDraftMetaDataDTO();
        DynamicObject Confirm = TcvatDraftService.loadPolicyConfirm(dto.getDraftPurpose(),dto.getTaxPayerType(),dto.getTemplateType(),orgId,skssqq,skssqz);
        // Without a policy confirmation, planid comes from the declare plan lookup. With one, the
        // summary-declaration organisation list is built instead.
        if(null == Confirm){
            DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
            if (declarePlanObject != null) {
                pageCache.put("planid", declarePlanObject.getString("id"));
            }
        }else{
            DynamicObjectCollection hzentryCollection = Confirm.getDynamicObjectCollection("hzentryentity");
            // Starts from each assigned organisation in hzentryentity, then drops suborganisations
            // whose entry row has nrhzsb false. For example, assigned [1,2,3] with row 2 false and
            // row 3 true leaves [1,3].
            List<Long> hzsbOrgList = hzentryCollection.stream().map(h -> h.getDynamicObject("assignorg").getLong("id")).collect(Collectors.toList());
            DynamicObjectCollection list = Confirm.getDynamicObjectCollection("entryentity");
            Set<Long> not_nrhzsb = list.stream().filter(l -> !l.getBoolean("nrhzsb")).map(confirmRule -> confirmRule.getLong("suborg.id")).collect(Collectors.toSet());
            hzsbOrgList.removeAll(not_nrhzsb);
            engineModel.addCustom("hzsbOrgList",hzsbOrgList);
        }
        engineModel.addCustom("policyconfirmentry",dto.getPolicyConfirm().getAccountMetaDataName());
        // This may be null when no declare plan was found above.
        engineModel.addCustom("planid",pageCache.get("planid"));
        //税务组织关系map
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(
                curOrgList,
                DateUtils.stringToDate(skssqq),
                DateUtils.stringToDate(skssqz));
        // The relation map covers curOrgList, which is the whole group once group rows were found.
        engineModel.addCustom("OrgRelationMap", orgRelationMap);
        return engineModel;
    }

    @Override
    public TcvatEngineModel engineExecute(TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
        // Runs the engine with the current request context and returns the same model instance,
        // now filled by the run.
        YbhzEngineUtils.execute(RequestContext.getOrCreate(), engineModel);
        return engineModel;
    }

    @Override
    public void insertCheckData(TcvatEngineModel engineModel, String orgId, String startdate, String enddate, String planid) {
        // After the parent's work, rows in the three check entities that match this organisation,
        // period and draft purpose are deleted before new ones are saved, so a rerun replaces
        // rather than adds.
        super.insertCheckData(engineModel, orgId, startdate, enddate, planid);
        Map<String, String> invoiceTypeMap = getInvoiceTypeMap();
        String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
        QFilter filter = getDeleteCheckDataFilter(orgId, startdate, enddate, draftPurpose);
        DeleteServiceHelper.delete("tcvat_checkdata_rule", new QFilter[]{filter});
        DeleteServiceHelper.delete("tcvat_checkdata_invoice", new QFilter[]{filter});
        DeleteServiceHelper.delete("tcvat_ybnsr_rule_invoice", new QFilter[]{filter});
        // planid must be a numeric string, since Long.valueOf throws NumberFormatException on null
        // or other text.
        DynamicObjectCollection declarePlanObject = QueryServiceHelper.query("tctb_org_group_detail","orgid, declaration",new QFilter[]{new QFilter("id","=",Long.valueOf(planid))});
        // Maps each orgid to its declaration value, keeping the first one on duplicates.
        Map<String, String> declareTypeMap = declarePlanObject.stream().collect(Collectors.toMap(k -> k.getString("orgid"), v -> v.getString("declaration") , (k1, k2) -> k1));
        saveRepInvoiceData(orgId, engineModel, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate), invoiceTypeMap, "tcvat_checkdata_rule",declareTypeMap);
        // Unconfigured invoice data runs to the last day of the month containing enddate, not
        // enddate itself.
        saveInvoiceNotConfigData(engineModel, orgId, engineModel.getEntryIds(), DateUtils.stringToDate(startdate), DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(enddate)), invoiceTypeMap, "tcvat_checkdata_invoice",declareTypeMap);
    }

    @Override
    public void calculate(String orgId, String startdate, String enddate, String templateType, IPageCache pageCache) {
        Map<String, String> dataMap = new HashMap<>();
        String zlbsbbTemplateType = templateType;
        pageCache.put("originaltype", templateType);
        // Only "draft_zzsybnsr_yz_zjg" runs the tax, apportion and further calculations. The
        // "_sjjt" type only queries its summary template, and any other type leaves dataMap empty
        // with its template type unchanged.
        if ("draft_zzsybnsr_yz_zjg".equals(templateType)) {
            dataMap = FormulaService.query(pageCache, "draft_zzsybnsr_ybhz", orgId, startdate, enddate, true);
            zlbsbbTemplateType = "draft_zzsybnsr_ybhz";
            YbhzTaxCalculateService.calculate(dataMap, orgId, startdate, enddate,templateType);
            String taxPayerType = pageCache.get("taxPayerType");
            String deadLine = pageCache.get("deadLine");
            YbhzZlbCalculateService.calculateYZTaxApportionZlb(dataMap,orgId,startdate,enddate,taxPayerType,deadLine);
            String draftId = pageCache.get("draftId");
            String draftpurpose = pageCache.get("draftpurpose");
            // When the cache has no draftId, an existing draft for this purpose, taxpayer-derived
            // template, organisation and period is looked up. draftId stays null if none exists.
            if(draftId==null){
                String draftTemplateType = TcvatDraftService.getDraftTemplateType(draftpurpose, taxPayerType);
                DynamicObject draftData = TcvatDraftService.queryDraftData(draftpurpose, Collections.singletonList(draftTemplateType), Long.parseLong(orgId),
                        DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
                if(draftData!=null){
                    draftId=draftData.getString("id");
                }
            }

            YbhzZlbCalculateService.calculateYZEjjgSeftZlb(dataMap,draftId,draftpurpose,orgId,startdate,enddate,taxPayerType,deadLine);

        } else if ("draft_zzsybnsr_yz_zjg_sjjt".equals(templateType)) {
            dataMap = FormulaService.query(pageCache, "draft_zzsybnsr_ybhz_sjjt", orgId, startdate, enddate, true);
            zlbsbbTemplateType = "draft_zzsybnsr_ybhz_sjjt";

        }
        String draftId = pageCache.get("draftId");
        String draftpurpose = pageCache.get("draftpurpose");
        // The risk check gets the mapped template type and whatever dataMap the branch produced.
        draftService.calcDraftRiskInfoHasDraft(draftId, draftpurpose, orgId, startdate, enddate, zlbsbbTemplateType, dataMap, pageCache);
    }

    @Override
    public StringBuilder validDeductionDraft(DraftDto draftDto) {
        // Returns null for every draft.
        return null;
    }
}
