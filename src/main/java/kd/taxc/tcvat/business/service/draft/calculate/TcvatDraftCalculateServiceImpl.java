/*
 * Turns a gradual summary request into draft query results for a report. It fills a
 * DraftDynamicRowDTO from the request and its business map, gathers the sub report ids and the
 * entity fields behind the rolling cells, and builds a CalculateContext whose strategy returns one
 * dataset per draft entity. Datasets carrying an ewblxh field become static cell values in
 * preData, and the rest become dynamic rows for the template in dynList.
 */
package kd.taxc.tcvat.business.service.draft.calculate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.GradualSummaryCalculateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.GradualSummaryParams;
import kd.taxc.bdtaxr.common.vo.GradualSummaryResult;
import kd.taxc.tcvat.business.service.draft.DataConvertService;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

public class TcvatDraftCalculateServiceImpl implements GradualSummaryCalculateService {

    private static final Log logger = LogFactory.getLog(TcvatDraftCalculateServiceImpl.class);


    /**
     * Builds the draft query inputs from the declaration request, runs the strategy and splits its
     * datasets into static cells and dynamic rows. A null params or request model, or a taxpayer
     * type without a strategy, gives an empty result.
     */
    @Override
    public GradualSummaryResult calculate(GradualSummaryParams gradualSummaryParams) {
        GradualSummaryResult result = new GradualSummaryResult();
        if (gradualSummaryParams == null || gradualSummaryParams.getRequestModel() == null) {
            return result;
        }
        DeclareRequestModel declareRequestModel = gradualSummaryParams.getRequestModel();
        Map<String, String> businessMap = declareRequestModel.getBusinessMap();
        DraftDynamicRowDTO draftDynamicRowDTO = new DraftDynamicRowDTO();
        draftDynamicRowDTO.setOrgId(declareRequestModel.getOrgId());
        draftDynamicRowDTO.setStartDate(DateUtils.stringToDate(declareRequestModel.getSkssqq()));
        draftDynamicRowDTO.setEndDate(DateUtils.stringToDate(declareRequestModel.getSkssqz()));
        draftDynamicRowDTO.setTemplateId(declareRequestModel.getTemplateId());
        draftDynamicRowDTO.setDraftPurpose(businessMap.get("draftpurpose"));
        draftDynamicRowDTO.setTaxPayerType(businessMap.get("taxPayerType"));
        //核算主体
        Long accountorg = StringUtils.isNotBlank(businessMap.get("accountorg")) ? Long.parseLong(businessMap.get("accountorg")) : 0L;
        Long bizdimension = StringUtils.isNotBlank(businessMap.get("flexbizdims")) ? Long.parseLong(businessMap.get("flexbizdims")) : 0L;
        draftDynamicRowDTO.setAccountorg(accountorg);
        draftDynamicRowDTO.setBizdimension(bizdimension);

        List<Long> subReportIds = declareRequestModel.getGradualSummaryVo().getSubReportIds();
        Set<String> sbbids = new HashSet<>();
        // The ids become strings because the strategy filters sbbid with an in condition on this
        // set, and a null or empty list leaves the set empty.
        if (!CollectionUtils.isEmpty(subReportIds)) {
            for (Long subReportId : subReportIds) {
                sbbids.add(subReportId.toString());
            }
        }
        Map<String, String> rollingCellMap = declareRequestModel.getGradualSummaryVo().getRollingCellMap();
        Map<String, String> reportItemsMappings = declareRequestModel.getReportItemsMappings();
        Set<String> set = new HashSet<>(16);
        //根据卷积单元格找到对应的实体字段名称
        rollingCellMap.entrySet().stream().forEach(entry -> {
            String itemValue = reportItemsMappings.get(entry.getKey());
            if (StringUtils.isNotBlank(itemValue)) {
                set.add(itemValue);
            }
        });

        CalculateContext calculateContext = new CalculateContext(draftDynamicRowDTO, sbbids, DataConvertService.bulidTableMap(set));
        // The strategy is null when the taxpayer type has none, so the result stays empty.
        if (calculateContext.getCalculateStrategy() == null) {
            return result;
        }
        Map<String, DataSet> calculateResult = calculateContext.getCalculateStrategy().getFetchList();
        List<DynamicRowModel> dynamicRowList = new ArrayList<>(16);

        Map<String, String> staticCellMap = new HashMap<>(16);
        // calculateResult is a HashMap, so its visiting order is not fixed, and null datasets are
        // skipped.
        calculateResult.forEach((key, dataSet) -> {
            if (null != dataSet) {
                String[] fileAry = dataSet.getRowMeta().getFieldNames();
                // This is a substring match, so any field name containing ewblxh sends the dataset
                // to static cells, keyed by the entity name.
                if (Arrays.stream(fileAry).anyMatch(s -> s.contains("ewblxh"))) {
                    staticCellMap.putAll(DataConvertService.buildStaticCellMap(dataSet, key));
                } else {
                    // Other datasets are turned into row maps per key and then into
                    // DynamicRowModel entries for the request's template.
                    Map<String, List<Map<String, Object>>> buildFetchRowList = DataConvertService.buildFetchRowList(dataSet, key);
                    //基于上述数据组装可以回写到fetch*节点下，进行表数据回填的行数据
                    dynamicRowList.addAll(DataConvertService.buildDynamicRowModelList(declareRequestModel.getTemplateId(), buildFetchRowList));
                }
            }
        });
        // The result is new at this point, so preData is normally null and a new map is made, and
        // on clashing keys the static cell value from whichever entity came last wins.
        Map<String, String> preData = result.getPreData();
        if (preData == null) {
            preData = new HashMap<>(16);
        }
        preData.putAll(staticCellMap);
        result.setDynList(dynamicRowList);
        result.setPreData(preData);
        return result;
    }


}
