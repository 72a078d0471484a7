/*
 * Builds the add-deduction summary rows for one declaration draft from its jjdj_jxse detail rows.
 * jjdjJxseRelationJjdjFlex first returns early if rule-generated rows already exist or if the
 * policy rate is "N". Otherwise it loads the draft's detail rows and passes them to getJjdjList
 * together with a dimension grouping function. It then deletes the existing add-deduction data and
 * submits the new rows to a thread pool for saving. getJjdjList groups rows by service type, tax
 * period and dimension key, and turns each group into one summary holding base amounts and
 * rate-scaled amounts.
 */
package kd.taxc.tcvat.business.service.engine.impl.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

public class JjdjEngineService {


    /**
     * Helper that builds the dimension grouping key function from a draft's org, period dates and
     * purpose.
     */
    private DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();

    /**
     * dataStatus is used only by the delete step, through the engine model's custom map.
     */
    public void jjdjJxseRelationJjdjFlex(DynamicObject draft, DraftMetaDataDTO draftMetaDataDTO, String dataStatus) {
        String jjdjEntryName = draftMetaDataDTO.getAddDeduction().getAccountMetaDataName();
        //若已存在方案产品信息，直接忽略
        if (QueryServiceHelper.exists(jjdjEntryName, new QFilter[]{new QFilter("sbbid", "=", draft.getString("id"))
                .and("ruleid", ">", 0L)
        })) {
            return;
        }
        String policyConfirmEntryName = draftMetaDataDTO.getPolicyConfirm().getAccountMetaDataName();
        // Reads the rate from the draft's policy-confirm row; a value such as "10%" becomes "10"
        // once the percent sign is stripped below.
        DynamicObject policyConfirm = QueryServiceHelper.queryOne(policyConfirmEntryName, "deductionrate", new QFilter[]{new QFilter("sbbid", "=", draft.getLong("id"))});

        String deductionRate = policyConfirm.getString("deductionrate");
        deductionRate = deductionRate.replace("%","");
        // "N" means no rate applies, so nothing is deleted or generated.
        if("N".equals(deductionRate)){
            return;
        }


        // This key function sets the innermost grouping in getJjdjList, so rows with the same
        // service type and period but different dimension keys produce separate summaries.
        Function<DynamicObject, String> groupByFunction = dimensionServiceHelper.dimensionGroupByFunction(draft.getLong("org"),
                draft.getDate("startdate"),
                draft.getDate("enddate"), draft.getString("draftpurpose"));
        String jjdjJxseEntryName = draftMetaDataDTO.getJjdjJxse().getAccountMetaDataName();

        DynamicObjectCollection jjdjJxseCollection = QueryServiceHelper.query(jjdjJxseEntryName, MetadataUtil.getAllFieldToQuery(jjdjJxseEntryName), new QFilter[]{new QFilter("sbbid", "=", draft.getString("id"))});
        // Rows are built against the add-deduction entity, the same entity checked above and
        // cleared below.
        List<DynamicObject> summaryList = getJjdjList(draftMetaDataDTO.getAddDeduction().getAccountMetaDataName(), jjdjJxseCollection, deductionRate, groupByFunction);
        //删除后重新生成数据

        TcvatEngineModel engineModel = new TcvatEngineModel("", "", "");
        engineModel.getCustom().put("sbbid",draft.getString("id"));
        engineModel.getCustom().put("datastatus",dataStatus);
        engineModel.setDraftMetaDataDTO(draftMetaDataDTO);
        // Old rows for this sbbid are deleted here, on the calling thread, before the new rows are
        // handed off for saving.
        DraftEngineEnum.YBNSR.deleteAddDeduction(engineModel);
        // Saving is asynchronous, so the method returns without waiting for the rows to be
        // persisted.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(summaryList));



    }

    /**
     * Returns one new, unsaved object of the jjdjEntryName entity for each service type, tax
     * period and dimension key among rows whose calcjjdj is "1". Empty input, or input with no
     * flagged rows, gives an empty list.
     */
    public List<DynamicObject> getJjdjList(String jjdjEntryName,
                                           List<DynamicObject> jjdjJxseDraftList, String deductionRate, Function<DynamicObject, String> groupByFunction) {
        List<DynamicObject> summaryList = new ArrayList<>(16);
        // Converts the percentage string to a fraction with two decimals; for example "10" becomes
        // "0.10", which then multiplies the base amounts.
        deductionRate = BigDecimalUtil.divideObject(BigDecimalUtil.toBigDecimal(deductionRate), 100, 2).toPlainString();
        Map<String, Map<String, Map<String, List<DynamicObject>>>> jjdjJxseGruopMap = jjdjJxseDraftList.stream()
                .filter(j -> "1".equals(j.getString("calcjjdj")))
                .collect(Collectors.groupingBy(j -> j.getString("servicetype"),
                        Collectors.groupingBy(s -> s.getString("taxperiod"),
                                Collectors.groupingBy(groupByFunction))));
        for (Map.Entry<String, Map<String, Map<String, List<DynamicObject>>>> serviceTypeMapEntry : jjdjJxseGruopMap.entrySet()) {
            String serviceType = serviceTypeMapEntry.getKey();
            for (Map.Entry<String, Map<String, List<DynamicObject>>> taxperiodMapEntry : serviceTypeMapEntry.getValue().entrySet()) {
                String taxperiod = taxperiodMapEntry.getKey();
                for (Map.Entry<String, List<DynamicObject>> accountBizDimensionMapEntry : taxperiodMapEntry.getValue().entrySet()) {
                    DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(jjdjEntryName);
                    summary.set("servicetype",serviceType);
                    summary.set("taxperiod", taxperiod);
                    BigDecimal jjdj_rate = new BigDecimal(deductionRate);
                    summary.set("jjdj_rate", jjdj_rate);
                    //当期发生进项可抵扣加计抵减额
                    BigDecimal currentAmount = BigDecimal.ZERO;
                    //当期减少可抵扣加计抵减额
                    BigDecimal reductionAmount = BigDecimal.ZERO;
                    // Within a group, currentoccurrence rows add to the occurrence base when
                    // not_jjdj_type is 0 and subtract from it otherwise, while currentreduction
                    // rows always add to the reduction base. Example: occurrence 1000 (type 0),
                    // occurrence 200 (type 1) and reduction 100 at rate 0.10 give bases 800 and
                    // 100 and amounts 80.00 and 10.00.
                    for (DynamicObject jjdjJxseObj : accountBizDimensionMapEntry.getValue()) {
                        if ("currentoccurrence".equals(jjdjJxseObj.getString("jjdj"))) {
                            if (jjdjJxseObj.getLong("not_jjdj_type") == 0L) {
                                currentAmount = currentAmount.add(jjdjJxseObj.getBigDecimal("jjdj_jxse"));
                            } else {
                                currentAmount = currentAmount.subtract(jjdjJxseObj.getBigDecimal("jjdj_jxse"));
                            }
                        }
                        if ("currentreduction".equals(jjdjJxseObj.getString("jjdj"))) {
                            reductionAmount = reductionAmount.add(jjdjJxseObj.getBigDecimal("jjdj_jxse"));
                        }
                        // These header fields are overwritten on every row, so the summary keeps
                        // the values from the last row in the group.
                        summary.set("deadline",jjdjJxseObj.getString("deadline"));
                        summary.set("sbbid", jjdjJxseObj.getString("sbbid"));
                        summary.set("org",jjdjJxseObj.getLong("org"));
                        summary.set("accountorg",jjdjJxseObj.getLong("accountorg"));
                        summary.set("bizdimension",jjdjJxseObj.getLong("bizdimension"));
                        summary.set("taxplan",jjdjJxseObj.getLong("taxplan"));
                    }
                    summary.set("jjdj_currentamount", currentAmount);
                    // Scaled amounts are rounded half-up to two decimals, and the unscaled bases
                    // are stored next to them.
                    summary.set("currentamount", currentAmount.multiply(jjdj_rate).setScale(2, RoundingMode.HALF_UP));
                    summary.set("jjdj_currentdecrease", reductionAmount);
                    summary.set("currentdecrease", reductionAmount.multiply(jjdj_rate).setScale(2, RoundingMode.HALF_UP));
                    summaryList.add(summary);
                }
            }
        }
        return summaryList;


    }
}
