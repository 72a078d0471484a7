/*
 * Recalculates linked dynamic-row tables of a declaration draft after cells are edited, and
 * returns the recomputed cells. For each changed cell key, cascadeCalculate takes the edited table
 * name from the key and looks up in tableRelationMap which tables depend on it. It then writes the
 * edited values into that table's row list in the response. Next it builds entity objects from the
 * shown rows of the income, deduction, edited and dependent tables into an engine model prepared
 * by a strategy chosen from the organisation's taxpayer type. Finally it runs that strategy's
 * rules for the dependent tables and reports every decimal result as a changed cell. The static
 * maps are filled once at class load and only read afterwards.
 */
package kd.taxc.tcvat.business.declarereport.extension;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declaredynamicrowcalculate.service.DeclareDynamicRowCalculateService;
import kd.taxc.bdtaxr.common.declare.model.param.DeclareDynamicRowCalculateServiceParam;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.DeclareDynamicRowCalculateServiceResult;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;
import kd.taxc.tcvat.common.enums.StrategyEnum;

/**
 * @Description 纳税申报底稿-动态行联动计算扩展实现
 */
public class TcvatNssbDraftDeclareDynamicRowCalculateServiceImpl implements DeclareDynamicRowCalculateService {
    private final static Log logger = LogFactory.getLog(TcvatNssbDraftDeclareDynamicRowCalculateServiceImpl.class);
    /**
     * Pairs each amount column key with its tax column key; filled once in the static block below.
     */
    public static Map<String, String> relationMap = new HashMap<String, String>(16);

    /**
     * Keyed by the table whose cell was edited; the value lists the tables whose rules are re-run.
     * A table with no key here triggers no cascade. The lists come from Arrays.asList (fixed size)
     * or Collections.singletonList (immutable), so code that looks them up must not add to them.
     */
    private final static Map<String, List<String>> tableRelationMap = new HashMap<>(16);

    static {
        relationMap.put("tcvat_account_summary_specialinvoiceamount", "tcvat_account_summary_specialtaxamount");
        relationMap.put("tcvat_account_summary_otherinvoiceamount", "tcvat_account_summary_othertaxamount");
        relationMap.put("tcvat_account_summary_accountingamount", "tcvat_account_summary_nonetaxamount");

        // 变更的动态表 -> 需要联动计算的动态表
        tableRelationMap.put(DraftConstant.YBNSR_INCOME_SUMMARY, Arrays.asList(DraftConstant.YBNSR_INCOME_SUMMARY, DraftConstant.YBNSR_ROLLOUT_SUMMARY, DraftConstant.YBNSR_DIFF_SUMMARY, DraftConstant.YBNSR_INCOME_ADD_TEMP, DraftConstant.YBNSR_JZJT_JXSE_SUMMARY, DraftConstant.YBNSR_SJKCE_SUMMARY));
        tableRelationMap.put(DraftConstant.YBNSR_DIFF_SUMMARY, Arrays.asList(DraftConstant.YBNSR_INCOME_SUMMARY, DraftConstant.YBNSR_SJKCE_SUMMARY));
        tableRelationMap.put(DraftConstant.YBNSR_DEDUCTION_SUMMARY, Arrays.asList(DraftConstant.YBNSR_INCOME_ADD_TEMP, DraftConstant.YBNSR_JZJT_JXSE_SUMMARY));
        tableRelationMap.put(DraftConstant.YBNSR_ROLLOUT_SUMMARY, Collections.singletonList(DraftConstant.YBNSR_INCOME_ADD_TEMP));
        tableRelationMap.put(DraftConstant.YBNSR_SJKCE_SUMMARY, Arrays.asList(DraftConstant.YBNSR_INCOME_SUMMARY, DraftConstant.YBNSR_DIFF_SUMMARY, DraftConstant.YBNSR_SJKCE_SUMMARY));


    }

    @Override
    public DeclareDynamicRowCalculateServiceResult dynamicRowCalculate(DeclareDynamicRowCalculateServiceParam param) {
        // No changed cells gives null, not an empty result, so callers must handle null.
        if (ObjectUtils.isEmpty(param.getChangeCellMap())) {
            return null;
        }
        // Of the three maps, only the changed-cell map is filled here.
        DeclareDynamicRowCalculateServiceResult result = new DeclareDynamicRowCalculateServiceResult(new HashMap<>(16), new HashMap<>(16), new HashMap<>(16));
        relationMap.keySet();
        // Each changed key runs its own cascade. When two keys yield the same cell, putAll keeps
        // the value from the key processed later.
        param.getChangeCellMap().entrySet().stream().forEach(entry -> {
            String entryKey = entry.getKey();
            if (ObjectUtils.isEmpty(entryKey)) {
                return;
            }
            //联动计算 看看那几个子表需要更改
            result.getChangeCells().putAll(cascadeCalculate(entryKey, param));
        });
        return result;
    }

    /**
     * @param entryKey 编辑的CellKey
     * @param param    动态参数
     * @return 联动计算后变更的单元格
     */
    public Map<String, String> cascadeCalculate(String entryKey, DeclareDynamicRowCalculateServiceParam param) {
        long startTime = System.currentTimeMillis();
        Map<String, String> result = new HashMap<>(16);
        DeclareResponseModel responseModel = param.getResponseModel();
        DeclareRequestModel requestModel = param.getRequestModel();
        List<DynamicRowModel> dynRowList = responseModel.getDynRowList();
        Map<String, String> newData = param.getNewData();
        // Worked example: key t_x_1#2#t_x_amount splits into t_x_1, 2 and t_x_amount. colName
        // takes the last part, and entityName drops the text after the last underscore of the
        // first part, giving t_x. A first part with no underscore makes substring throw
        // StringIndexOutOfBoundsException.
        String[] split = entryKey.split("#");
        String entityName = split[0];
        String colName = split[split.length - 1];
        entityName = entityName.substring(0, entityName.lastIndexOf("_"));

        //改变的动态表名，没有配置不需要联动
        if (!tableRelationMap.containsKey(entityName)) {
            return result;
        }

        // 找到改变的动态行数据
        List<Map<String, String>> dynList = null;

        // Matching is by substring, so the first row model whose number contains the table name
        // wins; buildDynamicObject uses the same rule.
        for (DynamicRowModel dynRowModel : dynRowList) {
            if (dynRowModel.getDynRowNo().contains(entityName)) {
                dynList = dynRowModel.getRowList();
                break;
            }
        }

        if (dynList != null) {
            // Writes the changed values into the row maps in place, so the objects built below
            // carry the edit instead of the earlier screen values.
            reflushDynData(dynList, param.getChangeCellMap());
            //联动计算走这里
            DraftDynamicRowDTO draftDynamicRowDTO = new DraftDynamicRowDTO();
            draftDynamicRowDTO.setOrgId(requestModel.getOrgId());
            draftDynamicRowDTO.setColName(colName);
            // Period start and end are parsed from the request's skssqq and skssqz strings.
            draftDynamicRowDTO.setStartDate(DateUtils.stringToDate(requestModel.getSkssqq()));
            draftDynamicRowDTO.setEndDate(DateUtils.stringToDate(requestModel.getSkssqz()));
            draftDynamicRowDTO.setTemplateId(requestModel.getTemplateId());
            // A missing draftpurpose defaults to nssb.
            String draftPurpose = (String) requestModel.getExtendParams().getOrDefault("draftpurpose", "nssb");
            draftDynamicRowDTO.setDraftPurpose(draftPurpose);

            Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(requestModel.getOrgId().toString(),
                    DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz()));
            // The taxpayer type is stored on the DTO and also selects the strategy below.
            String taxpayertype = (String) taxPayerTypeMap.get("taxpayertype");
            draftDynamicRowDTO.setTaxPayerType(taxpayertype);
            draftDynamicRowDTO.setDataStatus(DraftDynamicRowDTO.TEMPORARY);
            // flexbizdims and accountorg default to 0. A non-numeric value makes Long.valueOf
            // throw NumberFormatException, which is outside the try block.
            draftDynamicRowDTO.setBizdimension(Long.valueOf(requestModel.getExtendParams().getOrDefault("flexbizdims", "0").toString()));
            draftDynamicRowDTO.setAccountorg(Long.valueOf(requestModel.getExtendParams().getOrDefault("accountorg", "0").toString()));
            draftDynamicRowDTO.setDraftNumber(requestModel.getBillNo());
            Map<String, List<Map<String, Object>>> map = new HashMap<>(16);

            TcvatStrategy strategy = StrategyEnum.getByTaxPayerType(taxpayertype).getStrategy();

            // beforeExecute prepares the engine model. It has to run before the build calls below,
            // because they replace dynamic row lists inside that model.
            TcvatEngineModel engineModel = strategy.beforeExecute(draftDynamicRowDTO);

            List<String> relationDraft = tableRelationMap.get(entityName);

            // The income and input-tax sheets as shown, which the recalculated sheets read, are built first, then the edited
            // table and every related table. A table listed twice is built again, which just replaces its row list.
            buildDynamicObject(DraftConstant.YBNSR_INCOME_SUMMARY, dynRowList, engineModel, newData);
            buildDynamicObject(DraftConstant.YBNSR_DEDUCTION_SUMMARY, dynRowList, engineModel, newData);
            buildDynamicObject(entityName, dynRowList, engineModel, newData);
            for (String draftEntryName : relationDraft) {
                buildDynamicObject(draftEntryName, dynRowList, engineModel, newData);
            }
            try {
                // Only the dependent tables of the edited table are recalculated; the returned map
                // holds each table's recomputed rows.
                map = strategy.executeRuleFetchByTable(draftDynamicRowDTO,tableRelationMap.get(entityName) , engineModel);
                map.entrySet().stream().forEach(entry -> {
                    entry.getValue().stream().forEach(dynRow -> {
                        dynRow.entrySet().stream().forEach(dynRowEntry -> {
                            // Only BigDecimal values are returned, written with String.valueOf;
                            // values of any other type are dropped.
                            if (dynRowEntry.getValue() != null && dynRowEntry.getValue() instanceof BigDecimal) {
                                result.put(dynRowEntry.getKey(), String.valueOf(dynRowEntry.getValue()));
                            }
                        });
                    });
                });
            } catch (Exception e) {
                // A failure during rule execution or result copying is logged and swallowed. The
                // caller then gets whatever cells were put before it, possibly none.
                logger.error("动态行级联计算Exception:%s", e);
            }

        }
        // Elapsed milliseconds are logged on every path that reaches here, including when no row
        // list was found.
        logger.info("动态行级联计算CascadeCalculate耗时：{}", System.currentTimeMillis() - startTime);
        return result;
    }

    /**
     * 构建引擎模型里动态单据体对象
     *
     * @param entityName
     * @param allDynRowList
     * @param engineModel
     */
    private void buildDynamicObject(String entityName, List<DynamicRowModel> allDynRowList, TcvatEngineModel engineModel, Map<String, String> newData) {
        // Starts empty so that a table absent from the response returns early. The engine model's
        // list for that table then stays as beforeExecute left it.
        List<Map<String, String>> dynList = new ArrayList<>(1);

        for (DynamicRowModel dynRowModel : allDynRowList) {
            if (dynRowModel.getDynRowNo().contains(entityName)) {
                dynList = dynRowModel.getRowList();
                break;
            }
        }
        if (CollectionUtils.isEmpty(dynList)) {
            return;
        }

        // Cell keys look like t_x_1#2#t_x_amount, and group 1 captures the field name, amount
        // here. find is used, so the pattern may match anywhere in the key. The table name is put
        // into the regex as is.
        Pattern fieldPattern = Pattern.compile(entityName + "_\\d+#\\d+#" + entityName + "_(.+)");
        //查询实体属性
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> result = new ArrayList<>(16);
        for (Map<String, String> rowObject : dynList) {
            //组装动态数据DynamicObject
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            for (Map.Entry<String, String> rowMap : rowObject.entrySet()) {
                Matcher fieldMatcher = fieldPattern.matcher(rowMap.getKey());
                // Keys the pattern does not match are applied to the id property.
                String fieldName = "id";
                //找出字段名
                if (fieldMatcher.find()) {
                    fieldName = fieldMatcher.group(1);
                }
                String value = rowMap.getValue();
                // Keys naming no property of the entity are skipped.
                IDataEntityProperty property = entityType.getProperties().get(fieldName);
                if (null == property) {
                    continue;
                }
                if (property.getPropertyType() == java.util.Date.class) {
                    //日期类型字段需转换为日期
                    dynamicObject.set(property.getName(), DateUtils.stringToDate2(value));
                } else {
                    // A lone dash is stored as 0; every other value is passed to set as the raw
                    // string.
                    dynamicObject.set(property.getName(), "-".equals(value) ? "0" : value);
                }
            }
            result.add(dynamicObject);
        }
        // 放进engineModel
        if (DraftConstant.YBNSR_INCOME_SUMMARY.equals(entityName)) {
            engineModel.getDraftMetaDataDTO().getIncome().setDynamicRowList(result);
        }
        if (DraftConstant.YBNSR_DIFF_SUMMARY.equals(entityName)) {
            engineModel.getDraftMetaDataDTO().getDiff().setDynamicRowList(result);
        }
        if (DraftConstant.YBNSR_SJKCE_SUMMARY.equals(entityName)) {
            engineModel.getDraftMetaDataDTO().getDiffDeduct().setDynamicRowList(result);
        }
        if (DraftConstant.YBNSR_ROLLOUT_SUMMARY.equals(entityName)) {
            engineModel.getDraftMetaDataDTO().getRollOut().setDynamicRowList(result);
        }
        if (DraftConstant.YBNSR_INCOME_ADD_TEMP.equals(entityName)) {
            engineModel.getDraftMetaDataDTO().getAddDeduction().setDynamicRowList(result);
        }
        if (DraftConstant.YBNSR_JZJT_JXSE_SUMMARY.equals(entityName)) {
            engineModel.getDraftMetaDataDTO().getJzjtjxse().setDynamicRowList(result);
        }
        if (DraftConstant.YBNSR_DEDUCTION_SUMMARY.equals(entityName)) {
            engineModel.getDraftMetaDataDTO().getDeduction().setDynamicRowList(result);
        }
    }

    /**
     * 刷新动态行数据
     * @param dynRowList 原动态行数据
     * @param newData 新动态行数据
     */
    private void reflushDynData(List<Map<String, String>> dynRowList, Map<String, String> newData){
        // A null list is ignored. Only values for keys a row already holds are replaced; keys in
        // the new data that no row has are not added.
        if(dynRowList == null){
            return;
        }
        for(Map<String, String> dynRow : dynRowList){
            for(String key : dynRow.keySet()){
                if(newData.containsKey(key)){
                    dynRow.put(key, newData.get(key));
                }
            }
        }
    }
}
