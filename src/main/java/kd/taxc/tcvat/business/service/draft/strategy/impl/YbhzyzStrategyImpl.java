/*
 * Prepares and runs the summarized general-taxpayer VAT draft. It supplies the step map, flags an
 * org change that resolves to the branch template, and builds the engine model from the
 * collected-org group, the declaration plan and the policy confirmation. It then runs the summary
 * engine, rebuilds check data and computes supplementary-table values for head-office templates.
 * The page cache is shared state: buildEngineModel writes "planid" and "declaremap" into it, and
 * calculate reads "taxPayerType", "prelevyrate", "draftId" and "draftpurpose" from it.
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

public class YbhzyzStrategyImpl extends TcvatStrategy {

    @Override
    public Map<String, DeclarePageType> getDeclareMapAndStatusMap() {
        return TaxStepsConstant.getTcvatYbnsrYBHz();
    }

    /**
     * Resolves the org from the new value, or from the cached "orgid" when the value is null, and
     * looks up the template type for the cached period. It returns true and shows the cached
     * "taxpayertypemsg" confirm only when that template is "draft_zzsybnsr_yz_fzjg"; any other
     * template returns false with no dialog.
     */
    @Override
    public Boolean propertyChangedCheck(Object value, IPageCache pageCache, IFormView view) {
        String orgId = pageCache.get("orgid");
        if (value != null) {
            // 使用参数
            orgId = ((DynamicObject)value).get("id").toString();
        }
        String startDate = pageCache.get("skssqq");
        String endDate = pageCache.get("skssqz");
        Map<String, Object> cache = TaxDeclareHelper.getTemplateType("draft", orgId, startDate, endDate, "nssb");
        String templatetype = (String) cache.get("templatetype");
        boolean result = "draft_zzsybnsr_yz_fzjg".equals(templatetype);
        if (result) {
            view.showConfirm((String) cache.get("taxpayertypemsg"), MessageBoxOptions.OK, ConfirmTypes.Save, null);
        }
        return result;
    }

    @Override
    public EngineModel buildEngineModel(String orgId,
                                        String skssqq,
                                        String skssqz,
                                        String taxPayerType,
                                        IPageCache pageCache,
                                        String draftPurpose, String dataStatus) {
        // The cast relies on the parent building a TcvatEngineModel for this tax type.
        TcvatEngineModel engineModel = (TcvatEngineModel) super.buildEngineModel(orgId, skssqq, skssqz, taxPayerType, pageCache, draftPurpose, dataStatus);
        List<Long> curOrgList = Collections.singletonList(Long.parseLong(orgId));
        // Rebinds to the model's own cache, so every put below lands in the cache the engine sees,
        // not necessarily the one passed in.
        pageCache = engineModel.getPageCache();
        // Both dates are parsed from skssqz, so both plan lookups below use the period end as
        // start and end.
        Date startDate = DateUtils.stringToDate(skssqz);
        Date endDate = DateUtils.stringToDate(skssqz);
        // Members of the VAT group collected under this org as of the period end; this decides the
        // org list below.
        DynamicObjectCollection collection = OrgUtils.queryOrgGroupDetailForCollectedOrg("zzs", orgId, skssqz);
        DynamicObject hzplan = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
        // Without a plan, neither "prelevyrate" nor "planid" is set here.
        if (hzplan != null) {
            engineModel.addCustom("prelevyrate", hzplan.getString("prelevyrate"));
            pageCache.put("planid", hzplan.getString("id"));
        }

        // With no group members, the org list stays just the current org, the cache gets an empty
        // JSON object and no "declaremap" custom entry is added.
        if (collection.isEmpty()) {
            pageCache.put("declaremap", JSON.toJSONString(new HashMap()));
        } else {
            curOrgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
            // Maps each member org id to its level name; if an org repeats, the first level name
            // is kept.
            Map<String, String> declareMap = collection.stream().collect(Collectors.toMap(o -> o.getString("orgid"), o -> o.getString("levelname"), (k1, k2) -> k1));
            pageCache.put("declaremap", JSON.toJSONString(declareMap));
            engineModel.addCustom("declaremap", declareMap);
        }
        engineModel.addCustom("orglist", curOrgList);
        DraftMetaDataDTO dto = engineModel.getDraftMetaDataDTO();
        DynamicObject confirm = TcvatDraftService.loadPolicyConfirm(dto.getDraftPurpose(), dto.getTaxPayerType(), dto.getTemplateType(), orgId, skssqq, skssqz);
        // 如果政策确认没有填写 从汇总规划取值
        if (null == confirm) {
            // Without a policy confirmation, only the plan id is refreshed and "hzsbOrgList" is
            // never added to the model.
            DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
            if (declarePlanObject != null) {
                pageCache.put("planid", declarePlanObject.getString("id"));
            }
        } else {
            DynamicObjectCollection hzentryCollection = confirm.getDynamicObjectCollection("hzentryentity");
            // Starts from every assigned org on the summary entries, then drops the sub-orgs whose
            // "nrhzsb" flag is false. Example: assigned {1, 2, 3} with org 2 unflagged leaves {1,
            // 3}.
            List<Long> hzsbOrgList = hzentryCollection.stream().map(h -> h.getDynamicObject("assignorg").getLong("id")).collect(Collectors.toList());

            DynamicObjectCollection list = confirm.getDynamicObjectCollection("entryentity");
            Set<Long> not_nrhzsb = list.stream().filter(l -> !l.getBoolean("nrhzsb")).map(confirmRule -> confirmRule.getLong("suborg.id")).collect(Collectors.toSet());
            hzsbOrgList.removeAll(not_nrhzsb);
            engineModel.addCustom("hzsbOrgList",hzsbOrgList);
        }

        engineModel.addCustom("policyconfirmentry", dto.getPolicyConfirm().getAccountMetaDataName());
        // Null when neither plan lookup found a plan.
        engineModel.addCustom("planid", pageCache.get("planid"));

        // The relation map covers the whole org list, one org or every group member, over the full
        // period from skssqq to skssqz.
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(curOrgList, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        engineModel.addCustom("OrgRelationMap", orgRelationMap);
        return engineModel;
    }

    @Override
    public TcvatEngineModel engineExecute(TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
        // The engine fills the given model in place, and that same instance is returned.
        YbhzEngineUtils.execute(RequestContext.getOrCreate(), engineModel);
        return engineModel;
    }

    @Override
    public void insertCheckData(TcvatEngineModel engineModel, String orgId, String startdate, String enddate, String planid) {
        super.insertCheckData(engineModel, orgId, startdate, enddate, planid);
        Map<String, String> invoiceTypeMap = getInvoiceTypeMap();
        String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
        // One filter on org, period and draft purpose clears all three check-data entities, so a
        // rerun replaces earlier rows instead of adding to them.
        QFilter filter = getDeleteCheckDataFilter(orgId, startdate, enddate ,draftPurpose);
        DeleteServiceHelper.delete("tcvat_checkdata_rule", new QFilter[]{filter});
        DeleteServiceHelper.delete("tcvat_checkdata_invoice", new QFilter[]{filter});
        DeleteServiceHelper.delete("tcvat_ybnsr_rule_invoice", new QFilter[]{filter});
        // 查该汇总规划下的级次，用map对象存放
        DynamicObjectCollection declarePlanObject = QueryServiceHelper.query("tctb_org_group_detail",
                "orgid, declaration",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(planid))});
        // Maps org id to its declaration type; for a repeated org the first row wins.
        Map<String, String> declareTypeMap = declarePlanObject.stream().collect(Collectors.toMap(k -> k.getString("orgid"), v -> v.getString("declaration"), (k1, k2) -> k1));
        //存放明细数据
        saveRepInvoiceData(orgId, engineModel, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate), invoiceTypeMap, "tcvat_checkdata_rule", declareTypeMap);
        //存放差异数据
        saveInvoiceNotConfigData(engineModel, orgId, engineModel.getEntryIds(), DateUtils.stringToDate(startdate), DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(enddate)), invoiceTypeMap, "tcvat_checkdata_invoice", declareTypeMap);
    }


    @Override
    public void calculate(String orgId, String startdate, String enddate, String templateType, IPageCache pageCache) {
        // Templates other than the two head-office ones skip all formula work, so the risk check
        // receives an empty map and the original template type.
        Map<String, String> dataMap = new HashMap<>();
        String zlbsbbTemplateType = templateType;
        pageCache.put("originaltype", templateType);
        // The head-office template is computed with the summary formula set, then tax, tax-sharing
        // and, for prelevy rate "2", extra supplementary values are filled into the same map.
        if ("draft_zzsybnsr_yz_zjg".equals(templateType)) {
            dataMap = FormulaService.query(pageCache, "draft_zzsybnsr_ybhz", orgId, startdate, enddate, true);
            zlbsbbTemplateType = "draft_zzsybnsr_ybhz";
            // 复用税金计算
            YbhzTaxCalculateService.calculate(dataMap, orgId, startdate, enddate, templateType);
            String taxPayerType = pageCache.get("taxPayerType");
            YbhzZlbCalculateService.calculateSkftZlb(dataMap, orgId, startdate, enddate, taxPayerType);
            if ("2".equals(pageCache.get("prelevyrate"))) {
                YbhzZlbCalculateService.calculateYzcs(dataMap, orgId, startdate, enddate, taxPayerType);
            }
        } else if ("draft_zzsybnsr_yz_zjg_sjjt".equals(templateType)) {
            // The tiered variant only queries its formula set; no tax or supplementary calculation
            // follows.
            dataMap = FormulaService.query(pageCache, "draft_zzsybnsr_ybhz_sjjt", orgId, startdate, enddate, true);
            zlbsbbTemplateType = "draft_zzsybnsr_ybhz_sjjt";
        }

        // Risk info is computed against the mapped template type, while "originaltype" keeps the
        // one the caller passed.
        String draftId = pageCache.get("draftId");
        String draftpurpose = pageCache.get("draftpurpose");
        draftService.calcDraftRiskInfoHasDraft(draftId, draftpurpose, orgId, startdate, enddate, zlbsbbTemplateType, dataMap, pageCache);
    }

    @Override
    public void changeZlbData(Map<String, String> sejszlbData, String orgId, String startdate, String enddate, String taxpayerType, String prelevyrate) {

        // Repeats the supplementary-table step of calculate on data the caller supplies, with the
        // taxpayer type and prelevy rate given directly instead of read from the cache.
        YbhzZlbCalculateService.calculateSkftZlb(sejszlbData, orgId, startdate, enddate, taxpayerType);
        if ("2".equals(prelevyrate)) {
            YbhzZlbCalculateService.calculateYzcs(sejszlbData, orgId, startdate, enddate, taxpayerType);
        }
    }

    @Override
    public StringBuilder validDeductionDraft(DraftDto draftDto) {
        // Returns null, not an empty builder, for every draft.
        return null;
    }
}
