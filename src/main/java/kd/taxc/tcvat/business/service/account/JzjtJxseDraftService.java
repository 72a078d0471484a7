/*
 * Loads input-tax composition drafts and recalculates their centralized-sales figures.
 * queryJzjtJxseDraft reads draft rows with header and entry fields for one organisation, a range
 * of tax periods and one declaration deadline. The model-based updateJzjtJxseDraft builds the
 * period date list from the model and passes the model's income rows and composition rows to the
 * list-based overload. That overload asks the engine service for the centralized sales amount,
 * total sales amount and split rate, and writes them onto matching rows in place. The wrapper then
 * records the rows and their collection names in the DraftDynamicRowDTO under the JZJT key, and
 * stores them back on the model.
 */
package kd.taxc.tcvat.business.service.account;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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

//进项构成比例草稿工具类
public class JzjtJxseDraftService {
    /**
     * Each instance of this service creates its own engine service, which computes the period
     * amounts and the split rate.
     */
    private JzjtJxseEngineService engineService = new JzjtJxseEngineService();
    /**
     * 查询进项构成比例草稿
     */
    public DynamicObjectCollection queryJzjtJxseDraft(String orgId, Date skssqq, Date skssqz, DraftMetaDataDTO draftMetaDataDTO, String deadLine) {
        String accountMetaDataName = draftMetaDataDTO.getJzjtjxse().getAccountMetaDataName();//实体名称
        QFilter orgFilter = new QFilter("org","=",Long.parseLong(orgId));//组织
        // A null deadline is turned into an empty string, so the query then matches rows whose
        // deadline is stored as an empty string.
        QFilter deadLineFilter = new QFilter("deadline","=",Objects.isNull(deadLine)?"":deadLine);// 申报类型
        // Matches every tax period that PeriodService derives for the range from skssqq to skssqz.
        QFilter taxPeriodFilter = new QFilter("taxperiod","in", PeriodService.getPeriodList(skssqq, skssqz));//属期
        //查询进项构成比例草稿
        DynamicObjectCollection draftCollection = QueryServiceHelper.query(accountMetaDataName//元数据实体名称
                        ,MetadataUtil.getAllSubFieldString(accountMetaDataName)//主表+明细字段查询
                        ,new QFilter[]{orgFilter,taxPeriodFilter,deadLineFilter});//组织 + 属期 + 申报类型
        return draftCollection;
    }


    /**
     * The model's custom map must hold skssqq and skssqz as strings, and getOrgId must parse as a
     * Long. The income draft rows must already be loaded on the model, because the recalculation
     * reads them.
     */
    public void updateJzjtJxseDraft(TcvatEngineModel model,DraftDynamicRowDTO draftDynamicRowDTO){
        List<String> dateList = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String) model.getCustom().get("skssqq"), (String) model.getCustom().get("skssqz"));
        List<DynamicObject> dynamicObjects = updateJzjtJxseDraft(Long.valueOf(model.getOrgId()), dateList, model.getDraftMetaDataDTO().getIncome().getDynamicRowList(), model.getDraftMetaDataDTO().getJzjtjxse().getDynamicRowList());
        Map<String,List<DynamicObject>> ruleFetchMap = new HashMap<>(8);
        Map<String, List<String>> collnameMap = new HashMap<>(16);
        ruleFetchMap.put(DraftDynamicRowDTO.JZJT_DYNAMIC_ROW_LIST_KEY, dynamicObjects);
        // The collection names are looked up by the composition draft's account entity name, so
        // the rule-fetch rows and their field names stay paired under one key.
        collnameMap.put(DraftDynamicRowDTO.JZJT_DYNAMIC_ROW_LIST_KEY, draftDynamicRowDTO.getCollNameList(model.getDraftMetaDataDTO().getJzjtjxse().getAccountMetaDataName()));
        // putAll replaces any entry already stored under the same key, so a second call overwrites
        // the rows from the first.
        draftDynamicRowDTO.getRuleFetchMap().putAll(ruleFetchMap);
        draftDynamicRowDTO.getCollNameMap().putAll(collnameMap);
        // The list set here is the same list the model already held, and its rows were changed in
        // place.
        model.getDraftMetaDataDTO().getJzjtjxse().setDynamicRowList(dynamicObjects);
    }

    /**
     * 校验和重算进项集中构成比例分录
     */
    public List<DynamicObject> updateJzjtJxseDraft(Long orgid, List<String> dateList, List<DynamicObject> incomeSummaryList, List<DynamicObject> jzjtJxseDraftList) {
        // 应用参数 jzjttscl
        Object jzjttscl = SystemParamUtil.getAppParameter("tcvat", "jzjttscl", orgid);
        // A missing parameter counts as false. A non-null value that is not a Boolean fails on the
        // cast.
        boolean jzjttsclB = jzjttscl != null && (boolean) jzjttscl;
        // 计算精度
        int splitRateScale = TaxDeclarationService.getJzjtJxseSplitRateScale(orgid);
        // 集中销售额 总销售额
        Map<String, BigDecimal> resultMap = engineService.getIncomePeriodAmount(incomeSummaryList, jzjttsclB, splitRateScale, dateList);
        BigDecimal jzjtSellAmount = resultMap.get("jzjtSellAmount");
        BigDecimal totalSellAmount = resultMap.get("totalSellAmount");
        BigDecimal splitRate = resultMap.get("splitRate");
        // Only rows whose jzjtlx is "wfhf" are overwritten, and each of them gets the same three
        // values. Other rows keep their stored figures, and an empty list passes through
        // unchanged.
        for (DynamicObject jzjtjxseObject : jzjtJxseDraftList) {
            if ("wfhf".equals(jzjtjxseObject.getString("jzjtlx"))){
                jzjtjxseObject.set("jzjtamount",jzjtSellAmount);//集中整合销售额
                jzjtjxseObject.set("amountsum",totalSellAmount);// 总销售额
                jzjtjxseObject.set("splitrate",splitRate);// 比例
            }
        }
        // Returns the same list object that was passed in, not a copy.
        return jzjtJxseDraftList;
    }
}
