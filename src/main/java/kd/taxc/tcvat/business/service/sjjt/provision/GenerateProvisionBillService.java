/*
 * Turns the selected draft records into provision bills. It looks up provision rules for each
 * draft's org and template type under four fixed tax type ids, then routes the rule results by
 * data source kind. Rules in the "normal" group are priced through fetched rule amounts, summed
 * per draft and provision item, and sent as one batch to the remote createTaxprovision service.
 * The multi, hzfp and sefp groups go to their own create services. Every route writes into one
 * shared success map and one fail map keyed by draft id, and createParamsMap builds each request
 * row after calling a replaceable field plugin.
 */
package kd.taxc.tcvat.business.service.sjjt.provision;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.business.subplugin.provision.IProvisionFieldSubPlugin;
import kd.taxc.bdtaxr.business.subplugin.provision.args.ProvisionFieldBeforeArgs;
import kd.taxc.bdtaxr.business.subplugin.provision.impl.DefaultProvisionFieldSubPlugin;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleAmountDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleFetchDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleQueryDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleResultDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.helper.ProvisionOpHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionRuleDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.json.JsonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class GenerateProvisionBillService {

    private static final Log LOGGER = LogFactory.getLog(GenerateProvisionBillService.class);
    public static final String ITP_PROVISTON_ITEM = "itp_proviston_item";
    /**
     * Entity type used to load the draft records by id.
     */
    public static final String TCVAT_SJJT_DRAFT_QUERY = "tcvat_sjjt_draft_query";
    /**
     * Stored as "entitytype" in every request row built by createParamsMap.
     */
    public static final String TPO_DECLARE_MAIN_TSD = "tpo_declare_main_tsd";


    /**
     * Returns draft id to empty string under TRUE for created bills, and draft id to error message
     * under FALSE. A null or empty id list returns both maps empty.
     */
    public Map<Boolean, Map<Long, String>> generateProvisionBill(
            List<Long> draftIdList
    ) {

        // Filled by createRequestParam with one map per draft and provision item; the same list is
        // sent to the batch service and read back to mark failures.
        ArrayList<Object> requestParamList = new ArrayList<>(12);
        Map<Boolean,Map<Long,String>> responseMap = new HashMap<>();
        Map<Long,String> successMap =  new HashMap<>();
        Map<Long,String> failMap = new HashMap<>();
        // Both keys are present even on empty input, so callers can read either map without a null
        // check.
        responseMap.put(Boolean.TRUE,successMap);
        responseMap.put(Boolean.FALSE,failMap);
        if (ObjectUtils.isEmpty(draftIdList)) {
            return responseMap;
        }
        // Maps bill number to draft id, because batch responses and request rows carry bill
        // numbers; a duplicate bill number keeps the last id.
        Map<String,Long> draftMap = new HashMap<>(12);
        DynamicObject[] draftObjects = BusinessDataServiceHelper.load(draftIdList.toArray(), MetadataServiceHelper.getDataEntityType(TCVAT_SJJT_DRAFT_QUERY));
        List<ProvisionRuleQueryDto> queryDtoList = new ArrayList<>(draftObjects.length);
        for (DynamicObject draftObject : draftObjects) {
            // Each draft yields one query per tax type id, so 3 drafts give 12 query DTOs.
            List<Long> taxTypeIds = getTaxTypeIds();
            for (Long taxTypeId : taxTypeIds) {
                ProvisionRuleQueryDto dto = new ProvisionRuleQueryDto();
                dto.setOrgId(draftObject.getDynamicObject("org").getLong("id"));
                dto.setTaxationsysId(TaxationSysEnum.CHAIN_MAINLAND.getId());
                dto.setTaxtype(taxTypeId);
                dto.setTemplateType(draftObject.getString("templatetype"));
                queryDtoList.add(dto);
            }
            draftMap.put(draftObject.getString("billno"),draftObject.getLong("id"));
        }
        TaxResult<List<ProvisionRuleResultDto>> provisionRules = ProvisionRuleDataServiceHelper.getProvisionRules(queryDtoList);
        // 按是否含多数据源规则分组
        MultiZlbProvisionBillCreateService multiZlbProvisionBillCreateService = new MultiZlbProvisionBillCreateService();
        // Results whose rules include a multi data source (per hasMultiZlbDataSource) go under
        // "multi", all others under "normal".
        Map<String, List<ProvisionRuleResultDto>> ruleGroup = provisionRules.getData().stream().collect(Collectors.groupingBy(a-> multiZlbProvisionBillCreateService.hasMultiZlbDataSource(a.getRules())?"multi":"normal"));
        List<ProvisionRuleResultDto> normal =  ruleGroup.getOrDefault( "normal", new ArrayList<>(16));
        List<ProvisionRuleResultDto> multi =  ruleGroup.getOrDefault( "multi", new ArrayList<>(16));
        // Whatever splitMultiOutNormal derives from the multi group joins the normal list, so it
        // is priced and sent through the batch call below.
        List<ProvisionRuleResultDto> splitNormal = multiZlbProvisionBillCreateService.splitMultiOutNormal(multi);
        normal.addAll(splitNormal);

        if (EmptyCheckUtils.isNotEmpty(normal)) {
            // 构建传参
            createRequestParam(draftObjects, requestParamList, normal);
            LOGGER.info("ybnsr createTaxprovision params:{}_{}", requestParamList.size(), JsonUtil.toJson(requestParamList));
            // The request list is sent as one JSON string and the reply is a JSON string parsed
            // into BaseResult.
            String responseList = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService", "createTaxprovision", new Object[]{SerializationUtils.toJsonString(requestParamList)});
            LOGGER.info("ybnsr createTaxprovision result:{}", responseList);
            BaseResult data = SerializationUtils.fromJsonString(responseList, BaseResult.class);
            // Successes from the batch are recorded only when the code is OK. Otherwise the
            // drafts of the request are recorded as failed with the returned message.
            if (data.getCode().equals(BaseResult.OK)) {
                // Each response row is keyed by draft bill number; only the keys are read, and
                // each marks its draft as a success with an empty message.
                List<Map<String, String>> responses = (List<Map<String, String>>) data.getData();
                responses.stream().forEach((rowMap) -> {
                    Set<Map.Entry<String, String>> entries = rowMap.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        String draftBillNo = entry.getKey();
                        successMap.put(draftMap.get(draftBillNo),"");
                    }
                });
            } else {
                // Each row's "entitynumber" is the draft bill number, so several rows of one draft
                // collapse into one fail entry.
                for (Object param : requestParamList) {
                    Object draftBillNo = ((Map<?, ?>) param).get("entitynumber");
                    failMap.put(draftMap.get(String.valueOf(draftBillNo)), data.getMessage());
                }
            }
        }
        // The multi group is created entirely by its own service; putAll keeps the later message
        // when a draft id is already in a map.
        if (EmptyCheckUtils.isNotEmpty(multi)) {
            Map<Boolean, Map<Long, String>> multiresponseMap = multiZlbProvisionBillCreateService.createProvisionBill(multi, draftObjects, draftMap);
            Map<Long, String> successMap1 = multiresponseMap.get(Boolean.TRUE);
            Map<Long, String> failMap1 = multiresponseMap.get(Boolean.FALSE);
            successMap.putAll(successMap1);
            failMap.putAll(failMap1);
        }
        MultiHzFpbdProvisionBillCreateService multiHzFpbdProvisionBillCreateService = new MultiHzFpbdProvisionBillCreateService();
        Set<String> tempkeys = new HashSet<>(12);
        List<ProvisionRuleResultDto> ruleResultDtoList = new ArrayList<>(12);
        // Keeps the first result for each template type, taxation system and tax type, joined with
        // no separator and without org id. Template "T", system 5, tax type 1 gives key "T51", and
        // results from other orgs with that key are dropped.
        for (ProvisionRuleResultDto normal1 : normal) {
            String tempkey = normal1.getTemplateType() + normal1.getTaxationsysId() + normal1.getTaxtype();
            if (tempkeys.add(tempkey)) {
                ruleResultDtoList.add(normal1);
            }
        }
        normal = ruleResultDtoList;
        // From here the normal list only feeds the next classification steps; it is not sent to
        // the batch service again.
        Map<String, List<ProvisionRuleResultDto>> ruleGroup1 = multiHzFpbdProvisionBillCreateService.hashandleDataSource(normal);
        normal =  ruleGroup1.getOrDefault( "normal", new ArrayList<>(16));
        List<ProvisionRuleResultDto> hzfp = ruleGroup1.getOrDefault( "nonormal", new ArrayList<>(16));
        List<ProvisionRuleResultDto> splitHzfp = multiHzFpbdProvisionBillCreateService.splitHzfpOutNormal(hzfp);
        normal.addAll(splitHzfp);
        // The hzfp group is created by its own service and merged into the shared maps.
        if (EmptyCheckUtils.isNotEmpty(hzfp)) {
            Map<Boolean, Map<Long, String>> multiresponseMap = multiHzFpbdProvisionBillCreateService.createProvisionBill(hzfp, draftObjects, draftMap);
            Map<Long, String> successMap1 = multiresponseMap.get(Boolean.TRUE);
            Map<Long, String> failMap1 = multiresponseMap.get(Boolean.FALSE);
            successMap.putAll(successMap1);
            failMap.putAll(failMap1);
        }
        MultiSeFpbdProvisionBillCreateService multiSeFpbdProvisionBillCreateService = new MultiSeFpbdProvisionBillCreateService();
        Map<String, List<ProvisionRuleResultDto>> ruleGroup2 = multiSeFpbdProvisionBillCreateService.hashandleDataSource(normal);
        normal =  ruleGroup2.getOrDefault( "normal", new ArrayList<>(16));
        List<ProvisionRuleResultDto> sefp = ruleGroup2.getOrDefault( "nonormal", new ArrayList<>(16));
        List<ProvisionRuleResultDto> splitsefp = multiHzFpbdProvisionBillCreateService.splitHzfpOutNormal(sefp);
        normal.addAll(splitsefp);
        // The sefp group is created by its own service and merged the same way.
        if (EmptyCheckUtils.isNotEmpty(sefp)) {
            Map<Boolean, Map<Long, String>> multiresponseMap = multiSeFpbdProvisionBillCreateService.createProvisionBill(sefp, draftObjects, draftMap);
            Map<Long, String> successMap1 = multiresponseMap.get(Boolean.TRUE);
            Map<Long, String> failMap1 = multiresponseMap.get(Boolean.FALSE);
            successMap.putAll(successMap1);
            failMap.putAll(failMap1);
        }

        return responseMap;
    }

    /**
     * Appends request rows to requestParamList. Rules are matched to drafts by org and template
     * type, one amount fetch is built per draft and rule id over the draft's skssqq to skssqz
     * period, amounts are summed per draft and provision item, and one row is built per sum.
     */
    private void createRequestParam(DynamicObject[] draftObjects, ArrayList<Object> requestParamList, List<ProvisionRuleResultDto> data) {
        if (CollectionUtils.isNotEmpty(data)) {
            // The key format org id, "_", template type must match the key built for each draft
            // below.
            Map<String, List<ProvisionRuleResultDto>> ruleMaps = data.stream().collect(Collectors.groupingBy(o -> o.getOrgId() + "_" + o.getTemplateType()));
            // Indexes rule objects by id; on a duplicate id the first object wins instead of toMap
            // throwing.
            Map<Long, DynamicObject> ruleIdMap = data.stream().map(ProvisionRuleResultDto::getRules)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toMap(o -> (long) o.getLong("id"), o -> o, (o1, o2) -> o1));

            List<ProvisionRuleFetchDto> fetchDtoList = new ArrayList<>();
            Map<Long, DynamicObject> draftIdMap = new HashMap<>(draftObjects.length);
            for (DynamicObject draftObject : draftObjects) {
                draftIdMap.put(draftObject.getLong("id"),draftObject);
                String key = draftObject.getDynamicObject("org").getLong("id") + "_" + draftObject.getString("templatetype");
                List<ProvisionRuleResultDto> ruleResultDtoList = ruleMaps.get(key);
                if (CollectionUtils.isNotEmpty(ruleResultDtoList)) {
                    for (ProvisionRuleResultDto ruleResultDto : ruleResultDtoList) {
                        List<Long> ruleIds = ruleResultDto.getRuleIds();
                        for (Long ruleId : ruleIds) {
                            ProvisionRuleFetchDto fetchDto = new ProvisionRuleFetchDto();
                            fetchDto.setId(draftObject.getLong("id"));
                            fetchDto.setOrgId(draftObject.getDynamicObject("org").getLong("id"));
                            fetchDto.setStartDate(draftObject.getDate("skssqq"));
                            fetchDto.setEndDate(draftObject.getDate("skssqz"));
                            fetchDto.setRuleId(ruleId);
                            fetchDtoList.add(fetchDto);
                        }
                    }
                }
            }
            TaxResult<List<ProvisionRuleAmountDto>> amountResultList = ProvisionRuleDataServiceHelper.getProvisionRuleAmount(fetchDtoList);
            List<ProvisionRuleAmountDto> resultList = amountResultList.getData();
            if (CollectionUtils.isNotEmpty(resultList)) {
                Map<String, BigDecimal> amountMap = new HashMap<>();
                Map<Long, DynamicObject> itemMap = new HashMap<>();
                for (ProvisionRuleAmountDto amountDto : resultList) {
                    DynamicObject rule = ruleIdMap.get(amountDto.getRuleId());
                    // Amounts whose rule is unknown or has no provision item are not included in
                    // any total.
                    if(rule == null || rule.get("provistonitem") == null){
                        continue;
                    }
                    BigDecimal fetchAmount = amountDto.getFetchAmount();
                    // Under the "NTE-ZERO" condition a zero amount is skipped; compareTo treats
                    // 0.00 as zero too.
                    if ("NTE-ZERO".equals(rule.getString("generatecondition")) && BigDecimal.ZERO.compareTo(fetchAmount) == 0) {
                        LOGGER.info("createTaxprovision NTE-ZERO:{}",rule.getString("id"));
                        continue;
                    }
                    DynamicObject item = rule.getDynamicObject("provistonitem");
                    long itemId = item.getLong("id");
                    itemMap.put(itemId, item);
                    Long draftId = amountDto.getId();
                    // Sums per draft and item: draft 100, item 7, amounts 30 and 12.5 give "100_7"
                    // = 42.5.
                    String key = draftId + "_" + itemId;
                    BigDecimal total = amountMap.computeIfAbsent(key, e -> BigDecimal.ZERO);
                    total = total.add(fetchAmount);
                    amountMap.put(key, total);
                }
                for (Map.Entry<String, BigDecimal> entry : amountMap.entrySet()) {
                    String key = entry.getKey();
                    // Splits the "draftId_itemId" key back into its two ids.
                    String[] split = key.split("_");
                    if (split.length == 2) {
                        long draftId = Long.parseLong(split[0]);
                        long itemId = Long.parseLong(split[1]);
                        BigDecimal amount = entry.getValue();
                        // Order is item id then the item's tax type id, matching data[0] and
                        // data[1] in createParamsMap.
                        Long[] provisionItemArray = {itemId,itemMap.get(itemId).getLong("taxtype.id")};
                        DynamicObject draft = draftIdMap.get(draftId);
                        // Sums for a draft id not among the loaded drafts are dropped; a null
                        // accounting org and empty detail map make createParamsMap look up the
                        // default accounting org and add no details.
                        if(draft != null){
                            requestParamList.add(createParamsMap(provisionItemArray, amount, draft,null, new HashMap<>()));
                        }

                    }
                }
            }
        }
    }

    /**
     * Fixed tax type ids queried for every draft.
     */
    private List<Long> getTaxTypeIds() {
        return Arrays.asList(1L, 6L, 19L, 20L);
    }


    /***
     * @param provisionItemArray   计提项目id、税种id
     * @param amount  计提金额
     * @param draftDynmicObject 底稿数据
     * @return 计提参数
     */
    public Map<String, Object> createParamsMap(Long[] provisionItemArray, BigDecimal amount, DynamicObject draftDynmicObject,Long acctOrg, Map<Object, BigDecimal> detailMap) {
        // Builds one request row for a provision item and amount from the draft's org, taxation
        // system, period and bill number; a null draft returns an empty map.
        Long[] data = provisionItemArray;
        Map<String, Object> map = new HashMap<>(16);
        if (draftDynmicObject == null) {
            return map;
        }
        //处理插件
        PluginProxy<IProvisionFieldSubPlugin> pluginProxy = PluginProxy.create(new DefaultProvisionFieldSubPlugin(), IProvisionFieldSubPlugin.class, "kd.taxc.bdtaxr.business.subplugin.provision.IProvisionFieldSubPlugin", null);
        ProvisionFieldBeforeArgs args = new ProvisionFieldBeforeArgs();
        args.setId(draftDynmicObject.getLong("id"));
        args.setDraftEntity(draftDynmicObject.getDynamicObjectType().getName());
        List<Map<String, Object>> list = pluginProxy.callReplaceIfPresent(plugin -> plugin.beforeSave(args));
        if (list != null && list.size() > 0) {
            map = list.get(0);
        }
        map.put("coins", 1);
        map.put("provistonitem", data[0]);   //计提项目
        map.put("taxorg", draftDynmicObject.getLong("org.id")); //纳税组织
        map.put("taxsystem", draftDynmicObject.getLong("taxsystem.id"));  //适用税制
        map.put("taxtype", data[1]);  //计提税种
        map.put("startdate", draftDynmicObject.get("skssqq")); //起始日期
        map.put("enddate", draftDynmicObject.get("skssqz")); //结束日期
        map.put("entitynumber", draftDynmicObject.getString("billno")); //来源底稿编号
        map.put("accountsettype", "");  //核算账簿类型
        String templatetype = draftDynmicObject.getString("templatetype");
        map.put("sourcedrafttype", ProvisionOpHelper.getTemplateType(templatetype));  //来源对象
        map.put("entitytype", TPO_DECLARE_MAIN_TSD);  //来源单据类型
        // A given non-zero accounting org is used as is; otherwise the default accounting org of
        // the draft's taxation org is looked up.
        if (acctOrg != null && acctOrg != 0) {
            map.put("accountorg", acctOrg);//核算组织
        } else {
            TaxResult<Long> orgId = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(draftDynmicObject.getLong("org.id"));
            map.put("accountorg", orgId.getData());//核算组织
        }
        Date entrydate = draftDynmicObject.getDate("skssqz");
        // For "VAT_RTA" drafts the entry date moves to the last day of the month after skssqz, so
        // a period ending in month M books on the last day of month M+1.
        if("VAT_RTA".equals(templatetype)){
            entrydate = DateUtils.getLastDateOfMonth(DateUtils.addMonth(entrydate, 1));
        }
        map.put("entrydate", entrydate); //记账日期
        map.put("total", amount); //金额

        // Creator and modifier are both the user of the current request.
        map.put("creator", RequestContext.get().getCurrUserId());
        map.put("modifier", RequestContext.get().getCurrUserId());

        // Each detail entry maps a flex aux property id to its amount; the draft's accrual plan
        // id, or 0 when it has none, is the plan on every detail row.
        if (EmptyCheckUtils.isNotEmpty(detailMap)) {
            List<Map<String, Object>> details = new ArrayList<>(16);
            Object accrualplan = draftDynmicObject.get("accrualplan") == null ? 0 : draftDynmicObject.get("accrualplan.id");
            detailMap.forEach((busDimensionId, sjjtAmount) -> {
                Map<String, Object> detail = new HashMap<>();
                detail.put("sjjt", sjjtAmount); //金额
                // Detail rows carry acctOrg as passed, even when null, while the header row above
                // falls back to the default accounting org.
                detail.put("accountorg", acctOrg); //核算组织
                detail.put("taxitem", "");//计提处理原因
                detail.put("taxplan", accrualplan); //计提处理方式
                setFlexDims(detail, busDimensionId);
                details.add(detail);
            });
            map.put("details", details);
        }

        return map;
    }

    /**
     * Same row as the other overload, except that the tax org comes from the org argument, and
     * that org is also the one used to look up the default accounting org.
     */
    public Map<String, Object> createParamsMap(Long[] provisionItemArray, BigDecimal amount, DynamicObject draftDynmicObject, Long org,Long acctOrg, Map<Object, BigDecimal> detailMap) {
        Long[] data = provisionItemArray;
        Map<String, Object> map = new HashMap<>(16);
        if (draftDynmicObject == null) {
            return map;
        }
        //处理插件
        PluginProxy<IProvisionFieldSubPlugin> pluginProxy = PluginProxy.create(new DefaultProvisionFieldSubPlugin(), IProvisionFieldSubPlugin.class, "kd.taxc.bdtaxr.business.subplugin.provision.IProvisionFieldSubPlugin", null);
        ProvisionFieldBeforeArgs args = new ProvisionFieldBeforeArgs();
        args.setId(draftDynmicObject.getLong("id"));
        args.setDraftEntity(draftDynmicObject.getDynamicObjectType().getName());
        List<Map<String, Object>> list = pluginProxy.callReplaceIfPresent(plugin -> plugin.beforeSave(args));
        if (list != null && list.size() > 0) {
            map = list.get(0);
        }
        map.put("coins", 1);
        map.put("provistonitem", data[0]);   //计提项目
        map.put("taxorg", org); //纳税组织
        map.put("taxsystem", draftDynmicObject.getLong("taxsystem.id"));  //适用税制
        map.put("taxtype", data[1]);  //计提税种
        map.put("startdate", draftDynmicObject.get("skssqq")); //起始日期
        map.put("enddate", draftDynmicObject.get("skssqz")); //结束日期
        map.put("entitynumber", draftDynmicObject.getString("billno")); //来源底稿编号
        map.put("accountsettype", "");  //核算账簿类型
        String templatetype = draftDynmicObject.getString("templatetype");
        map.put("sourcedrafttype", ProvisionOpHelper.getTemplateType(templatetype));  //来源对象
        map.put("entitytype", TPO_DECLARE_MAIN_TSD);  //来源单据类型
        if (acctOrg != null && acctOrg != 0) {
            map.put("accountorg", acctOrg);//核算组织
        } else {
            TaxResult<Long> orgId = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(org);
            map.put("accountorg", orgId.getData());//核算组织
        }
        Date entrydate = draftDynmicObject.getDate("skssqz");
        if("VAT_RTA".equals(templatetype)){
            entrydate = DateUtils.getLastDateOfMonth(DateUtils.addMonth(entrydate, 1));
        }
        map.put("entrydate", entrydate); //记账日期
        map.put("total", amount); //金额

        map.put("creator", RequestContext.get().getCurrUserId());
        map.put("modifier", RequestContext.get().getCurrUserId());

        if (EmptyCheckUtils.isNotEmpty(detailMap)) {
            List<Map<String, Object>> details = new ArrayList<>(16);
            Object accrualplan = draftDynmicObject.get("accrualplan") == null ? 0 : draftDynmicObject.get("accrualplan.id");
            detailMap.forEach((busDimensionId, sjjtAmount) -> {
                Map<String, Object> detail = new HashMap<>();
                detail.put("sjjt", sjjtAmount); //金额
                detail.put("accountorg", acctOrg); //核算组织
                detail.put("taxitem", "");//计提处理原因
                detail.put("taxplan", accrualplan); //计提处理方式
                setFlexDims(detail, busDimensionId);
                details.add(detail);
            });
            map.put("details", details);
        }

        return map;
    }

    /**
     * Loads the "bd_flexauxprop" record whose id is the key's string form, which must parse as a
     * long, and adds its business dimensions as "flexdims" entries of type name, localized name
     * and id. When there are none, the detail gets no "flexdims" key.
     */
    private void setFlexDims(Map<String, Object> detail, Object busdimensionid) {
        List<Map<String, Object>> flexdims = new ArrayList<>(16);
        DynamicObject flexDimensionObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(busdimensionid.toString()), "bd_flexauxprop");
        List<DynamicObject> bizdimensionObjects = FinanceSourceService.getBizDimension(flexDimensionObject);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(bizdimensionObjects)) {
            return;
        }
        for (DynamicObject object : bizdimensionObjects) {
            Map<String, Object> bizdimensionParams = new HashMap<>(16);
            bizdimensionParams.put("bizdimensiontype", object.getDataEntityType().getName());
            bizdimensionParams.put("bizdimensionname", object.getLocaleString("name").getLocaleValue());
            bizdimensionParams.put("bizdimensionid", object.get("id"));
            flexdims.add(bizdimensionParams);
        }
        detail.put("flexdims", flexdims);
    }
}
