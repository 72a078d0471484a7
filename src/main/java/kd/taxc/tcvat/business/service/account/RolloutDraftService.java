/*
 * Loads and recalculates drafts for the share of deductible input tax to be transferred out.
 * queryRolloutDraft reads only header rows with pid 0 for one organisation, a range of tax periods
 * and one deadline. The model-based updateRolloutDraft builds the period date list and passes the
 * model's income rows and rollout rows to the list-based overload. That overload writes the
 * engine's centralized sales amount, total sales amount and split rate onto matching rows. The
 * wrapper then registers the rows and their collection names in the DraftDynamicRowDTO under the
 * ROLLOUT key and stores them back on the model.
 */
package kd.taxc.tcvat.business.service.account;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.JzjtJxseEngineService;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

//可抵扣进项税额转出构成比例草稿工具类
public class RolloutDraftService {
    private JzjtJxseEngineService engineService = new JzjtJxseEngineService();
    /**
     * 查询可抵扣进项税额转出构成比例草稿
     */
    public DynamicObjectCollection queryRolloutDraft(String orgId, Date skssqq, Date skssqz, DraftMetaDataDTO draftMetaDataDTO, String deadLine) {
        String accountMetaDataName = draftMetaDataDTO.getRollOut().getAccountMetaDataName(); // 实体名称
        QFilter orgFilter = new QFilter("org","=",Long.parseLong(orgId)); // 组织
        QFilter taxPeriodFilter = new QFilter("taxperiod","in",PeriodService.getPeriodList(skssqq, skssqz));// 属期
        // A pid of 0 limits the result to top-level rows.
        QFilter pidFilter = new QFilter("pid","=",0L); // PID为0的主表数据
        // The deadline is used as given, so a null is passed to the filter unchanged.
        QFilter deadLineFilter = new QFilter("deadline","=",deadLine); // 申报类型
        //查询可抵扣进项税额转出构成比例草稿
        DynamicObjectCollection draftCollection = QueryServiceHelper.query(accountMetaDataName//元数据实体名称
                ,MetadataUtil.getAllSubFieldString(accountMetaDataName)//主表+明细字段查询
                ,new QFilter[]{orgFilter,pidFilter,taxPeriodFilter,deadLineFilter});//组织 + PID为0的主表数据 + 属期 + 申报类型
        return draftCollection;
    }

    /**
     * The model's custom map must hold skssqq and skssqz as strings, and the model's income rows
     * must already be loaded.
     */
    public void updateRolloutDraft(TcvatEngineModel model, DraftDynamicRowDTO draftDynamicRowDTO) {
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        List<DynamicObject> dynamicObjects = updateRolloutDraft(Long.valueOf(model.getOrgId()), dateList, model.getDraftMetaDataDTO().getIncome().getDynamicRowList(), model.getDraftMetaDataDTO().getRollOut().getDynamicRowList());
        Map<String,List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
        Map<String, List<String>> collnameMap = new HashMap<>(16);
        ruleFetchMap.put(DraftDynamicRowDTO.ROLLOUT_DYNAMIC_ROW_LIST_KEY, dynamicObjects);
        collnameMap.put(DraftDynamicRowDTO.ROLLOUT_DYNAMIC_ROW_LIST_KEY, draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getRollOut().getAccountMetaDataName()));
        // putAll replaces an existing entry under the rollout key.
        draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
        draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);
        model.getDraftMetaDataDTO().getRollOut().setDynamicRowList(dynamicObjects);
    }

    /**
     * 校验和重算可抵扣进项税额转出构成比例分录
     */
    public List<DynamicObject> updateRolloutDraft(Long orgid, List<String> dateList, List<DynamicObject> incomeSummaryList, List<DynamicObject> rolloutDraftList) {
        // 集中销售额
        BigDecimal jzjtSum = incomeSummaryList.stream().filter(income -> income.getBoolean("jzjt")).map(o -> o.getBigDecimal("taxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // 总销售额
        BigDecimal totalSum = incomeSummaryList.stream().map(o -> o.getBigDecimal("taxamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // 应用参数 jzjttscl
        Object jzjttscl = SystemParamUtil.getAppParameter("tcvat","jzjttscl",orgid);
        // A missing parameter counts as false, and a value that is not a Boolean fails on the
        // cast.
        boolean jzjttsclB = jzjttscl != null && (boolean) jzjttscl;
        // 计算精度
        int splitRateScale = TaxDeclarationService.getJzjtJxseSplitRateScale(orgid);
        // 集中销售额 总销售额
        Map<String, BigDecimal> resultMap = engineService.getIncomePeriodAmount(incomeSummaryList, jzjttsclB, splitRateScale, dateList);
        BigDecimal jzjtSellAmount = resultMap.get("jzjtSellAmount");
        BigDecimal totalSellAmount = resultMap.get("totalSellAmount");
        BigDecimal splitRate = resultMap.get("splitRate");
        // Only rows whose jzjt is "2" receive the engine results, and all of them get the same
        // values. Other rows are unchanged.
        for (DynamicObject rolloutObject : rolloutDraftList) {
            if ("2".equals(rolloutObject.getString("jzjt"))){
                rolloutObject.set("jzjtamount",jzjtSellAmount);//集中整合销售额
                rolloutObject.set("amountsum",totalSellAmount);// 总销售额
                rolloutObject.set("splitrate",splitRate);// 比例
            }
        }
        // Returns the list that was passed in, with its rows changed in place.
        return rolloutDraftList;
    }
}
