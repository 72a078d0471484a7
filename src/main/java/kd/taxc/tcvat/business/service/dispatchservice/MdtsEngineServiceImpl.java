/*
 * Fetches the mdts rule amounts for a declaration period. It fills a new TcvatEngineModel with the
 * org, period, purpose and draft metadata. When the org heads a summary filing, it widens the org
 * scope to the whole collected group. It then adds the org relation map for that scope and period,
 * and hands the model to ZlbService.fetchMdtsYtse with the requested rule types.
 */
package kd.taxc.tcvat.business.service.dispatchservice;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.zlb.ZlbService;

/**
 * 免抵退引擎服务（tcvat 应用服务 MdtsEngineServiceImpl）：按免抵退规则（tcvat_rule_mdts）抓取所属期的金额。
 *
 * The result is keyed by rule type ("mdt", "md", "jzjtsjtse"), then by accounting org and
 * dimension as DimensionServiceHelper.dimensionGroupByFunction builds the key ("0#0" without an
 * accrual plan).
 */
public class MdtsEngineServiceImpl {

    private static final Log logger = LogFactory.getLog(MdtsEngineServiceImpl.class);

    /**
     * The amounts that the org's enabled mdts rules of the given types fetch for the period (dates
     * yyyy-MM-dd). A summary filing head fetches for every org of its group, as its drafts do.
     */
    public Map<String, Map<String, BigDecimal>> fetchMdtsYtse(String draftpurpose, String orgId, String skssqq, String skssqz,
            String[] ruleTypes) throws Exception {
        logger.info("fetchMdtsYtse org:{}, period:{}~{}, purpose:{}", orgId, skssqq, skssqz, draftpurpose);
        TcvatEngineModel engineModel = new TcvatEngineModel(orgId, skssqq, skssqz);
        engineModel.addCustom("taxorg", orgId);
        engineModel.addCustom("skssqq", skssqq);
        engineModel.addCustom("skssqz", skssqz);
        engineModel.addCustom("draftpurpose", draftpurpose);
        engineModel.addCustom("rulePurpose", draftpurpose);
        // The metadata always comes from the zzsybnsr template type, whatever the purpose.
        engineModel.setDraftMetaDataDTO(DraftMetaDataDTO.getMetaData(draftpurpose, "zzsybnsr"));
        // 汇总纳税：集团内的组织一并取数
        DynamicObjectCollection groupRows = OrgUtils.queryOrgGroupDetailForCollectedOrg("zzs", orgId, skssqz);
        // Without group rows the scope is just this org; otherwise it is the distinct group org
        // ids, so rows for orgs 5, 6, 5 give [5, 6]. orgId must be numeric text in the first case,
        // or Long.parseLong throws.
        List<Long> orgList = groupRows.isEmpty() ? Collections.singletonList(Long.parseLong(orgId))
                : groupRows.stream().map(o -> o.getLong("orgid")).distinct().collect(Collectors.toList());
        engineModel.addCustom("orglist", orgList);
        // 关联核算主体，规则取数按其过滤组织
        engineModel.addCustom("OrgRelationMap", TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgList,
                DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz)));
        return new ZlbService().fetchMdtsYtse(ruleTypes, engineModel);
    }
}
