/*
 * Turns provision rules that read the multi-dimension declaration table through a fetch-item
 * condition into tax provision bill requests, and sends them to a remote service.
 * splitMultiOutNormal moves the other rules out of mixed rule groups. createProvisionBill then
 * calls createRequestParam, which parses each rule condition with parseFilter and reads matching
 * declaration cells through queryMultiDetailColumnDataByCol. listGroupTwiceSumReduceOneKey sums
 * those cells per accounting org and business dimension, and createParamsBygroupingData turns each
 * org's sums into one request map. The remote reply is mapped back to draft ids as success or
 * failure entries.
 */
package kd.taxc.tcvat.business.service.sjjt.provision;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleResultDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.utils.json.JsonUtil;

import org.apache.commons.collections4.CollectionUtils;

public class MultiZlbProvisionBillCreateService {

    private static final Log LOGGER = LogFactory.getLog(MultiZlbProvisionBillCreateService.class);

    /**
     * Shared helper that builds each request map from an item, an amount, a draft, an accounting
     * org and optional dimension amounts.
     */
    private GenerateProvisionBillService generateProvisionBillService = new GenerateProvisionBillService();
    /**
     * 多维度取数
     */
    public static final String TCVAT_ZLB_FETCHITEM = "tcvat_zlb_fetchitem";
    /**
     * Keys of the map that parseFilter fills. FETCHITEMTYPE is also compared with the lowercased
     * filter property, and FETCHITEM plus "." is used as a property prefix.
     */
    public static final String ROWMEMBER = "rowmember";
    public static final String FETCHITEMTYPE = "fetchitemtype";
    public static final String FETCHITEM = "fetchitem";

    /**
     * 判断规则是否有多维度取数
     *
     * @param ruleList 规则
     * @return
     */
    public boolean hasMultiZlbDataSource(List<DynamicObject> ruleList) {
        for (DynamicObject rule : ruleList) {
            // Stops at the first rule that qualifies, so an empty list gives false.
            if (findMultiZlb(rule)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A rule qualifies only if its data source is the TSCOO1 declaration main table and at least
     * one entry's conditionjson text contains the fetch-item entity name. This is a plain
     * substring test on the JSON, and null conditions are skipped.
     */
    private static boolean findMultiZlb(DynamicObject rule) {
        String dataSourceEntityname = (String) rule.get("datasource.entityname");
        if (MultiTableEnum.TSCOO1.getDeclareMainTable().equals(dataSourceEntityname)) {
            DynamicObjectCollection ruleDetailDyns = rule.getDynamicObjectCollection("entryentity");
            for (DynamicObject detailDyn : ruleDetailDyns) {
                String condition = detailDyn.getString("conditionjson");
                if (condition != null && condition.contains(TCVAT_ZLB_FETCHITEM)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 1.所有规则， 有不含多维度取数的规则，则抽象新规则， 规则包含组织，纳税人类型
     *
     * @param multi
     * @return
     */
    public List<ProvisionRuleResultDto> splitMultiOutNormal(List<ProvisionRuleResultDto> multi) {

        List<ProvisionRuleResultDto> normalDtos = new ArrayList<>(16);
        if (multi != null) {
            Iterator<ProvisionRuleResultDto> iterator = multi.iterator();
            while (iterator.hasNext()) {
                ProvisionRuleResultDto next = iterator.next();

                // Key "1" holds the fetch-item rules and key "0" the others, so the map has one or
                // two keys.
                Map<String, List<DynamicObject>> group = next.getRules().stream().collect(Collectors.groupingBy(a -> findMultiZlb(a) ? "1" : "0"));

                // Only DTOs holding both kinds are split. For rules A (fetch-item) and B (plain),
                // a new DTO with B and copied org, tax type, template and taxation system is
                // returned, while the original keeps only A. DTOs holding one kind are left
                // untouched and add nothing to the result.
                if (group.size() == 2) {
                    ProvisionRuleResultDto newDto = new ProvisionRuleResultDto();
                    newDto.setOrgId(next.getOrgId());
                    newDto.setTaxtype(next.getTaxtype());
                    newDto.setTemplateType(next.getTemplateType());
                    newDto.setTaxationsysId(next.getTaxationsysId());

                    List<DynamicObject> normalRules = group.get("0");
                    newDto.setRules(normalRules);
                    newDto.setRuleIds(normalRules.stream().map(a -> a.getLong("id")).collect(Collectors.toList()));
                    normalDtos.add(newDto);

                    //这部分修改原对象
                    List<DynamicObject> multiRules = group.get("1");
                    // This overwrites the rules and rule ids of the caller's DTO in place.
                    next.setRules(multiRules);
                    next.setRuleIds(multiRules.stream().map(a -> a.getLong("id")).collect(Collectors.toList()));
                }
            }
        }
        return normalDtos;
    }


    /**
     * draftMap maps a draft bill number to its draft id. The result always holds both keys: true
     * for drafts the service accepted, false for drafts with the error message.
     */
    public Map<Boolean, Map<Long, String>> createProvisionBill(List<ProvisionRuleResultDto> multi, DynamicObject[] draftObjects, Map<String, Long> draftMap) {

        Map<Boolean, Map<Long, String>> responseMap = new HashMap<>();
        Map<Long, String> successMap = new HashMap<>();
        Map<Long, String> failMap = new HashMap<>();

        responseMap.put(true, successMap);
        responseMap.put(false, failMap);


        List<Object> requestParamList = createRequestParam(draftObjects, multi);


        LOGGER.info("createTaxprovision params:{}", JsonUtil.toJson(requestParamList));

        // All request maps of all drafts go to the remote service in one call, and the reply is a
        // JSON string.
        String responseList = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService", "createTaxprovision", new Object[]{SerializationUtils.toJsonString(requestParamList)});

        LOGGER.info("createTaxprovision result:{}", responseList);

        BaseResult data = SerializationUtils.fromJsonString(responseList, BaseResult.class);
        // Only an OK result fills the success map, keyed by the draft id looked up from each
        // returned bill number. Any other code records the drafts of the request as failed with
        // the returned message.
        if (data.getCode().equals(BaseResult.OK)) {
            List<Map<String, String>> responses = (List<Map<String, String>>) data.getData();
            responses.stream().forEach(a -> {
                for (Map.Entry<String, String> entry : a.entrySet()) {
                    String draftBillNo = entry.getKey();
                    // Each reply entry's key is the draft bill number. Its value is ignored, and
                    // success is recorded with an empty message. A number absent from draftMap
                    // gives a null key.
                    successMap.put(draftMap.get(draftBillNo), "");
                }
            });
        } else {
            // On failure every request map's entitynumber is marked failed with the same message.
            // Several maps of one draft collapse into one entry.
            for (Object param : requestParamList) {
                Object draftBillNo = ((Map<?, ?>) param).get("entitynumber");
                failMap.put(draftMap.get(String.valueOf(draftBillNo)), data.getMessage());
            }
        }


        return responseMap;

    }

    /**
     * DTOs are grouped by "orgId_templateType" and matched to each draft by the same key built
     * from the draft. For org 100 and template "x" the key is "100_x". Drafts without a matching
     * group add no requests.
     */
    private List<Object> createRequestParam(DynamicObject[] draftObjects, List<ProvisionRuleResultDto> data) {

        ArrayList<Object> requestParamList = new ArrayList<>(12);
        Map<String, List<ProvisionRuleResultDto>> ruleMaps = data.stream().collect(Collectors.groupingBy(o -> o.getOrgId() + "_" + o.getTemplateType()));

        for (DynamicObject draftObject : draftObjects) {

            String key = draftObject.getDynamicObject("org").getLong("id") + "_" + draftObject.getString("templatetype");

            Long taxorg = draftObject.getLong("org.id");
            Date skssqq = draftObject.getDate("skssqq");
            Date skssqz = draftObject.getDate("skssqz");


            List<ProvisionRuleResultDto> ruleResultDtoList = ruleMaps.get(key);
            if (CollectionUtils.isNotEmpty(ruleResultDtoList)) {

                // 进一步聚合，多维度的，还要进一步拆出不同的参数
                for (ProvisionRuleResultDto ruleResultDto : ruleResultDtoList) {
                    List<DynamicObject> rules = ruleResultDto.getRules();
                    for (DynamicObject rule : rules) {

                        //基于原始维度分组、原始维度内多维度分组的分组
                        List<MultiDimeColumnDto> collectColumnDatas = new ArrayList<>(16);
                        List<String> collectAmountRowmembers = new ArrayList<>(16);


                        // 规则条件取数处理
                        String dataSourceEntityname = (String) rule.get("datasource.entityname");
                        // Rules on other data sources skip the parsing. They reach
                        // createParamsBygroupingData with empty lists and so produce no request.
                        if (MultiTableEnum.TSCOO1.getDeclareMainTable().equals(dataSourceEntityname)) {
                            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
                            for (DynamicObject dynamicObject : entryentity) {
                                String condition = dynamicObject.getString("conditionjson");
                                QFilter q = FilterBuilderUtils.buildFilter(condition,
                                        MultiTableEnum.TSCOO1.getDeclareMainTable());
                                Map<String, Object> parseResult = new HashMap<>();
                                LOGGER.info("multi zlb rule condition:{}", condition);
                                parseFilter(q, parseResult);
                                LOGGER.info("multi zlb rule condition parsed:{}", JsonUtil.toJson(parseResult));
                                // 解析后常用的数据
                                String fetchitemtype = (String) parseResult.get(FETCHITEMTYPE);
                                List<String> fetchitem = (List<String>) parseResult.get(FETCHITEM);
                                List<String> amountRowmembers = (List<String>) parseResult.get(ROWMEMBER);
                                // 多维度取数并且有行次， 才作为特殊规则
                                if (TCVAT_ZLB_FETCHITEM.equals(fetchitemtype)
                                        && EmptyCheckUtils.isNotEmpty(amountRowmembers)
                                        && EmptyCheckUtils.isNotEmpty(fetchitem)) {

                                    // Reads column "hszz". fwdzlb_xm holds the fetch item,
                                    // fwdzlb_hszz the accounting org and fwdzlb_ywwdid the
                                    // business dimension of each column instance.
                                    List<MultiDimeColumnDto> columnDatas = queryMultiDetailColumnDataByCol(taxorg, skssqq, skssqz, fetchitem, "hszz", "fwdzlb_xm", "fwdzlb_hszz", "fwdzlb_ywwdid", amountRowmembers);

                                    collectColumnDatas.addAll(columnDatas);
                                    collectAmountRowmembers.addAll(amountRowmembers);

                                }


                            }
                        }

                        LOGGER.info("createParamsBygroupingData datas:{},rowmembers:{}", JsonUtil.toJson(collectColumnDatas), collectAmountRowmembers);

                        ArrayList<Object> oneRequestParamList = createParamsBygroupingData(rule, draftObject, collectColumnDatas, collectAmountRowmembers);

                        requestParamList.addAll(oneRequestParamList);

                    }
                }

            }


        }

        return requestParamList;
    }

    /**
     * Builds one request map per accounting org found in the column data. An empty column list
     * gives an empty result.
     */
    private ArrayList<Object> createParamsBygroupingData(DynamicObject rule, DynamicObject daraft, List<MultiDimeColumnDto> columnDatas, List<String> amountRowmembers) {

        ArrayList<Object> requestParamList = new ArrayList<>(12);

        Map<Object, Map<Object, BigDecimal>> group = listGroupTwiceSumReduceOneKey(columnDatas, amountRowmembers);

        DynamicObject item = rule.getDynamicObject("provistonitem");
        long itemId = item.getLong("id");
        // The provision item id and the id of the item's tax type are passed together to the
        // helper.
        Long[] provisionItemArray = new Long[]{itemId, item.getLong("taxtype.id")};


        for (Map.Entry<Object, Map<Object, BigDecimal>> entry : group.entrySet()) {
            // Keys are the accounting org values set in queryMultiDetailColumnDataByCol, where
            // they are parsed with Long.parseLong, so this cast matches them.
            Long accorg = (Long) entry.getKey();
            Map<Object, BigDecimal> detailMap = entry.getValue();

            // 所有业务维度金额合计
            BigDecimal total = BigDecimal.ZERO;
            // The org total is the sum of its per-dimension amounts. For dimensions {A: 30, B: 20}
            // it is 50.
            for (Map.Entry<Object, BigDecimal> diEntry : detailMap.entrySet()) {
                BigDecimal detailAmount = diEntry.getValue();
                total = total.add(detailAmount);
            }
            // 生成条件为非零且合计为 0 时不生成
            if ("NTE-ZERO".equals(rule.getString("generatecondition"))
                    && BigDecimal.ZERO.compareTo(total) == 0) {
                continue;
            }
            // 如果只有一个维度，并且维度为0 业务维度，作为没有维度的
            Object firstKey = detailMap.size() > 0 ? detailMap.keySet().stream().findFirst().get() : null;
            Map<Object, BigDecimal> detailPar = detailMap;
            if (detailMap.size() == 1 && (firstKey == null || "0".equals(firstKey))) {
                detailPar = null;
            }

            Map<String, Object> paramsMap = this.generateProvisionBillService.createParamsMap(provisionItemArray, total, daraft, accorg, detailPar);
            requestParamList.add(paramsMap);

        }

        return requestParamList;

    }

    /**
     * 两次 group by 求和
     * 业务维度单独，其他行次相加
     *
     * @param entryentity
     * @return
     */
    public static Map<Object, Map<Object, BigDecimal>> listGroupTwiceSumReduceOneKey(List<MultiDimeColumnDto> entryentity, List<String> rowmembers) {
        HashMap<Object, Map<Object, BigDecimal>> hashMap = new HashMap<>();

        if (EmptyCheckUtils.isNotEmpty(entryentity)) {

            //先按核算组织分组
            Map<Object, List<MultiDimeColumnDto>> firstGroup = entryentity.stream().collect(Collectors.groupingBy(a -> a.getAccOrg()));
            for (Map.Entry<Object, List<MultiDimeColumnDto>> entry : firstGroup.entrySet()) {
                Object key = entry.getKey();
                List<MultiDimeColumnDto> value = entry.getValue();
                //再次按维度分组
                Map<Object, BigDecimal> secondGroup = value.stream().collect(Collectors.groupingBy(a -> a.getBizDimension(), Collectors.mapping(b -> {
                    // A selected cell whose value is not numeric text makes the BigDecimal
                    // constructor throw and aborts the whole request build.
                    BigDecimal res = b.getCellDtoMap().values().stream().filter(k -> rowmembers.contains(k.getRowmember())).map(cc -> new BigDecimal(cc.getValue())).reduce(BigDecimal.ZERO, BigDecimal::add);
                    return res;
                }, Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

                //key为firstGroup分组key，value为secondGroup
                hashMap.put(key, secondGroup);

            }
        }
        return hashMap;
    }

    /**
     * 主要只支持 And 递归
     *
     * @param filter
     * @param parseResult
     * @return
     */
    private Map<String, Object> parseFilter(QFilter filter, Map<String, Object> parseResult) {
        // Lowercasing makes the property comparisons case-insensitive.
        String property = filter.getProperty().toLowerCase();
        Object value = filter.getValue();
        if (FETCHITEMTYPE.equals(property) && !parseResult.containsKey(FETCHITEMTYPE)) {
            parseResult.put(FETCHITEMTYPE, value.toString());
        } else if (property.startsWith("entryentity.row.") && !parseResult.containsKey(ROWMEMBER)) {

            // Row members may be given by number, stored as a list, or by name. Names are resolved
            // to numbers through tpo_row_member. If no name matches, nothing is stored and a later
            // nested filter may still set the key.
            String field = property.replace("entryentity.row.", "");
            if (field.equals("number")) {
                if (value instanceof Collection) {
                    parseResult.put(ROWMEMBER, value);
                } else {
                    parseResult.put(ROWMEMBER, Collections.singletonList(value.toString()));
                }
            } else if (field.equals("name")) {
                QFilter qFilter = new QFilter("name", "=", value);
                if (value instanceof Collection) {
                    qFilter = new QFilter("name", "in", value);
                }
                DynamicObjectCollection query = QueryServiceHelper.query("tpo_row_member", "number", qFilter.toArray());
                if (query.size() > 0) {
                    List<String> collect = query.stream().map(a -> a.getString("number")).collect(Collectors.toList());
                    parseResult.put(ROWMEMBER, collect);
                }
            }
        } else if (property.startsWith(FETCHITEM + ".") && !parseResult.containsKey(FETCHITEM) && value instanceof MultiBaseDataFilterValue) {
            Object value1 = ((MultiBaseDataFilterValue) value).getValue();
            parseResult.put(FETCHITEM, value1);

            String field = property.replace(FETCHITEM + ".", "");
            if (field.equals("number")) {
                if (value1 instanceof Collection) {
                    parseResult.put(FETCHITEM, value1);
                } else {
                    // A single number is wrapped as-is, not converted to text, unlike the row
                    // member case.
                    parseResult.put(FETCHITEM, Collections.singletonList(value1));
                }
            } else if (field.equals("name")) {
                QFilter qFilter = new QFilter("name", "=", value1);
                if (value1 instanceof Collection) {
                    qFilter = new QFilter("name", "in", value1);
                }
                // Fetch item names are resolved to numbers in the fetch-item entity itself. No
                // match leaves the raw value stored above.
                DynamicObjectCollection query = QueryServiceHelper.query(TCVAT_ZLB_FETCHITEM, "number", qFilter.toArray());
                if (query.size() > 0) {
                    List<String> collect = query.stream().map(a -> a.getString("number")).collect(Collectors.toList());
                    parseResult.put(FETCHITEM, collect);
                }
            }

        }

        // 递归 获取 And 关系的其他FILTER
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            parseFilter(nest.getFilter(), parseResult);
        }
        return parseResult;
    }

    /**
     * 查询多维度单个列的所有数据
     *
     * @param taxOrgId
     * @param skssqq
     * @param skssqz
     * @param colMember
     * @return
     */
    private List<MultiDimeColumnDto> queryMultiDetailColumnDataByCol(Long taxOrgId, Date skssqq, Date skssqz, List<String> fetchitem, String colMember, String fetchitemRowMember, String accOrgRowMember, String bizDimeRowMember, List<String> rowmembers) {

        String zlbTemplateType = "draft_zzsybnsr_sjjt_multi";

        List<MultiDimeColumnDto> fetchDatas = new ArrayList<>(4);

        // The amount rows are joined by the three identity rows so that each instance carries its
        // fetch item, org and dimension cells.
        Set<String> rangeRow = new HashSet<>(rowmembers);

        rangeRow.add(fetchitemRowMember);
        rangeRow.add(accOrgRowMember);
        rangeRow.add(bizDimeRowMember);

        // Looks up the declaration for the tax org, the fixed multi template type and the
        // formatted period. If none is found, the result is an empty list.
        DynamicObject dyo = YbnsrServiceHelper.queryMultiDeclareMain(
                MultiTableEnum.TSCOO1.getDeclareMainTable(), taxOrgId, zlbTemplateType,
                DateUtils.format(skssqq), DateUtils.format(skssqz), null);

        if (dyo != null) {
            TaxResult<DeclareResponseModel> taxResult = MultiDeclareDataServiceHelper.queryDeclareDataById(dyo.getLong("id"));
            Map<String, List<CellDto>> result = new HashMap<>(16);
            // If the data query fails, no cells are grouped and an empty list is returned.
            if (taxResult.isSuccess()) {
                DeclareResponseModel responseModel = taxResult.getData();
                Map<String, String> data = responseModel.getData();
                data.forEach((k, v) -> {
                    if (k.endsWith("#" + colMember)) {
                        String[] split = k.split("#");
                        if (rangeRow.contains(split[0])) {
                            String index = split.length == 3 ? split[1] : "1";

                            String key = index + "#" + colMember;
                            List<CellDto> orDefault = result.getOrDefault(key, new ArrayList<>(4));
                            orDefault.add(new CellDto(split[0], colMember, index, k, v));
                            result.put(key, orDefault);
                        }
                    }
                });
            }


            result.forEach((k, v) -> {
                // If an instance has two cells with the same row member, the first one is kept.
                Map<String, CellDto> cellMap = v.stream().collect(Collectors.toMap(a -> a.getRowmember(), b -> b, (m, n) -> m));
                // An instance is kept only if its fetch item value is one of the wanted items and
                // both its org and dimension cells exist. Instances for other items are dropped.
                if (cellMap.get(fetchitemRowMember) != null && fetchitem.contains(cellMap.get(fetchitemRowMember).getValue())
                        && cellMap.get(accOrgRowMember) != null && cellMap.get(bizDimeRowMember) != null
                ) {
                    String accorg = cellMap.get(accOrgRowMember).getValue();
                    String bizDimension = cellMap.get(bizDimeRowMember).getValue();
                    // An org cell value that is not a whole number makes Long.parseLong throw.
                    fetchDatas.add(new MultiDimeColumnDto(Long.parseLong(accorg), bizDimension, cellMap));
                }

            });


        }

        return fetchDatas;


    }


}
