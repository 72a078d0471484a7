/*
 * Splits provision rules into normal ones and ones needing special data-source handling, then
 * sends the special ones to the remote provision service to create bills for drafts.
 * findDatasource drives the split by asking isHandleDataSource, which returns false here, so a
 * subclass overrides it and createRequestParam to claim rules and build their parameters. Shared
 * helpers turn a rule's condition filter into row members and load a draft's declaration dynamic
 * rows for those subclasses. createProvisionBill maps the service response back to draft ids
 * through the caller's bill-number map.
 */
package kd.taxc.tcvat.business.service.sjjt.provision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleResultDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.utils.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.utils.json.JsonUtil;

/**
 * @Description: 多组织生成计提单
 */
public class MultiProvisionBillCreateService {

    private static final Log LOGGER = LogFactory.getLog(MultiProvisionBillCreateService.class);

    /**
     * Key under which parseFilter stores the list of row-member numbers it extracts.
     */
    public static final String ROWMEMBER = "rowmember";
    /**
     * Returns a map with exactly the keys 'normal' and 'nonormal'. Each incoming result adds at
     * most one new result under each key, and a result with an empty rule list adds nothing. The
     * input objects are not modified.
     */
    public Map<String, List<ProvisionRuleResultDto>> hashandleDataSource(List<ProvisionRuleResultDto> normal){
        Map<String, List<ProvisionRuleResultDto>> rusulrMap = new HashMap<>(16);
        //常规数据源的规则
        rusulrMap.put("normal", new ArrayList<>());
        //需特殊处理数据源的规则
        rusulrMap.put("nonormal", new ArrayList<>());
        for (ProvisionRuleResultDto ruledto : normal) {
            List<DynamicObject> rules = ruledto.getRules();
            if (ObjectUtils.isEmpty(rules)) {
                continue;
            }
            Map<String, List<DynamicObject>> ruleMap = sortRules(rules);
            // An empty group makes buildProvisionRuleResultDto return null, so nothing is added
            // for it.
            ProvisionRuleResultDto provisionRuleResultDto = buildProvisionRuleResultDto(ruledto, ruleMap.get("normal"));
            if (ObjectUtils.isNotEmpty(provisionRuleResultDto)){
                rusulrMap.get("normal").add(provisionRuleResultDto);
            }
            ProvisionRuleResultDto provisionRuleResultDto1 = buildProvisionRuleResultDto(ruledto, ruleMap.get("nonormal"));
            if (ObjectUtils.isNotEmpty(provisionRuleResultDto1)){
                rusulrMap.get("nonormal").add(provisionRuleResultDto1);
            }
        }
        return rusulrMap;
    }

    /**
     * Copies org, tax type and template type from the source result and lists the given rules with
     * their ids; null or empty rules give null.
     */
    public ProvisionRuleResultDto buildProvisionRuleResultDto(ProvisionRuleResultDto ruledto, List<DynamicObject> rules) {
        if (ObjectUtils.isEmpty(rules)) {
            return null;
        }
        ProvisionRuleResultDto ruleResult = new ProvisionRuleResultDto();
        ruleResult.setOrgId(ruledto.getOrgId());
        ruleResult.setTaxtype(ruledto.getTaxtype());
        ruleResult.setTemplateType(ruledto.getTemplateType());
        ruleResult.setRuleIds(rules.stream().map(rule -> rule.getLong("id")).collect(Collectors.toList()));
        ruleResult.setRules(rules);
        return ruleResult;
    }

    /**
     * Keeps input order within each group, and every rule lands in exactly one of the two lists.
     */
    public Map<String, List<DynamicObject>> sortRules(List<DynamicObject> ruleList) {
        Map<String, List<DynamicObject>> rulesMap = new HashMap<>();
        List<DynamicObject> normalList = new ArrayList<>(12);
        List<DynamicObject> nonormalList = new ArrayList<>(12);
        for (DynamicObject rule : ruleList) {
            //找到特殊处理数据源的单子
            boolean findDatasource = findDatasource(rule);
            if (findDatasource){
                nonormalList.add(rule);
                continue;
            }
            normalList.add(rule);
        }
        rulesMap.put("normal", normalList);
        rulesMap.put("nonormal", nonormalList);
        return rulesMap;
    }

    /**
     * Only the first detail entry decides the result, because the loop returns on its first pass
     * whenever the data source is the TSD001 main table or tcvat_ybhz_zlb_jgfpb_jt. Any other data
     * source, or a rule with no detail entries, gives false.
     */
    public boolean findDatasource(DynamicObject rule) {
        final String dataSourceEntityname = rule.getString("datasource.entityname");
        //规则明细
        final DynamicObjectCollection ruleDetailDyns = rule.getDynamicObjectCollection("entryentity");
        for (DynamicObject detailDyn : ruleDetailDyns) {
            if (MultiTableEnum.TSD001.getDeclareMainTable().equals(dataSourceEntityname)) {

                //取数条件
                String condition = detailDyn.getString("conditionjson");
                // For the TSD001 source a null condition means false before the subclass is asked;
                // the other source passes the detail straight on.
                if (condition == null) {
                    return false;
                }
                //由子类判断是否需要特殊处理该数据源
                return isHandleDataSource(detailDyn);
            } else if ("tcvat_ybhz_zlb_jgfpb_jt".equals(dataSourceEntityname)){

                return isHandleDataSource(detailDyn);
            }
        }


        return false;
    }

    /**
     * The base default claims nothing, so with this class alone every rule is normal.
     */
    public boolean isHandleDataSource(DynamicObject detailDyn){
        return false;
    }

    /**
     * 生成计提单逻辑
     * @param multi 需特殊处理数据源的规则
     * @param draftObjects 草稿数据
     * @param draftMap 草稿单据编号与草稿单id的对应关系
     * @return 成功(TRUE)与失败(FALSE)的草稿单id
     */
    public Map<Boolean, Map<Long, String>> createProvisionBill(List<ProvisionRuleResultDto> multi, DynamicObject[] draftObjects, Map<String,Long> draftMap) {
        Map<Boolean, Map<Long, String>> responseMap = new HashMap<>();
        Map<Long, String> successMap = new HashMap<>();
        Map<Long, String> failMap = new HashMap<>();
        responseMap.put(Boolean.TRUE, successMap);
        responseMap.put(Boolean.FALSE, failMap);
        // Parameters come from the subclass; the base version returns an empty list, which is
        // still sent to the service.
        List<Object> requestParamList = createRequestParam(draftObjects, multi);

        LOGGER.info("createTaxprovision params:{}", JsonUtil.toJson(requestParamList));
        // The parameters travel as one JSON string, and the reply is a JSON string parsed into a
        // BaseResult.
        String responseList = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService", "createTaxprovision", new Object[]{SerializationUtils.toJsonString(requestParamList)});
        LOGGER.info("createTaxprovision result:{}", responseList);
        BaseResult data = SerializationUtils.fromJsonString(responseList, BaseResult.class);
        // Only an OK result fills the success map, keyed by the draft id that draftMap gives for
        // each returned bill number. Any other code records the drafts of the request as failed
        // with the returned message.
        if (data.getCode().equals(BaseResult.OK)) {
            List<Map<String, String>> responses = (List<Map<String, String>>) data.getData();
            responses.stream().forEach(rowMap -> {
                for (Map.Entry<String, String> entry : rowMap.entrySet()) {
                    String draftBillNo = entry.getKey();
                    //记录计提成功的草稿单
                    successMap.put(draftMap.get(draftBillNo), "");
                }
            });
        } else {
            // Each parameter map must carry the bill number under 'entitynumber' to be tied back
            // to a draft id; maps sharing a bill number collapse into one failure entry.
            for (Object param : requestParamList) {
                Object draftBillNo = ((Map<?, ?>) param).get("entitynumber");
                failMap.put(draftMap.get(String.valueOf(draftBillNo)), data.getMessage());
            }
        }


        return responseMap;
    }

    /**
     * Subclasses override this to build the parameter maps; the base yields none.
     */
    public List<Object> createRequestParam(DynamicObject[] draftObjects, List<ProvisionRuleResultDto> data) {
        ArrayList<Object> requestParamList = new ArrayList<>();
        return requestParamList;
    }

    /**
     * 拆分出常规数据源的规则，原对象只保留需特殊处理数据源的规则
     *
     * @param multi 待拆分的规则
     * @return 常规数据源的规则
     */
    public List<ProvisionRuleResultDto> splitHzfpOutNormal(List<ProvisionRuleResultDto> multi) {
        // Changes the given results in place. Only a result holding both kinds of rules is split:
        // a new result gets its normal rules, plus a copied taxation system id, and goes into the
        // returned list, while the original keeps only the special rules. Results with one kind
        // stay unchanged and are not returned.
        List<ProvisionRuleResultDto> normalDtos = new ArrayList<>(16);
        if (multi != null) {
            Iterator<ProvisionRuleResultDto> iterator = multi.iterator();
            while (iterator.hasNext()) {
                ProvisionRuleResultDto next = iterator.next();
                //常规规则拆分为单独ProvisionRuleResultDto，特殊规则留在原对象
                //"0" 常规，"1" 需特殊处理数据源
                Map<String, List<DynamicObject>> group = next.getRules().stream().collect(Collectors.groupingBy(a -> {
                    return this.findDatasource(a) ? "1" : "0";
                }));
                // The group has size 2 only when both keys '0' and '1' are present.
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
                    List<DynamicObject> multiRules = group.get("1");
                    next.setRules(multiRules);
                    next.setRuleIds(multiRules.stream().map(a -> a.getLong("id")).collect(Collectors.toList()));
                }
            }
        }
        return normalDtos;

    }

    /**
     * Maps each detail entry's amount field number to the first row member its condition names;
     * e.g. amount field amt with a condition on row number sefpbd_dynrow gives amt →
     * sefpbd_dynrow. Entries sharing an amount field overwrite earlier ones, so the last one wins.
     */
    public Map<String, String> buildAmountRowmemberMap(DynamicObject rule){
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        Map<String, String> amountRowmemberMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : entryentity) {
            String condition = dynamicObject.getString("conditionjson");
            // The condition JSON is rebuilt as a QFilter against the TSD001 declaration main table
            // before being walked.
            QFilter q =  FilterBuilderUtils.buildFilter(condition, MultiTableEnum.TSD001.getDeclareMainTable());
            Map<String, Object> parseResult = new HashMap<>();
            LOGGER.info("multi zlb rule condition:{}", condition);
            this.parseFilter(q, parseResult);
            LOGGER.info("multi zlb rule condition parsed:{}", JsonUtil.toJson(parseResult));
            List<String> amountRowmembers = (List<String>)parseResult.get(ROWMEMBER);
            String amountfield = dynamicObject.getString("amountfield.number");
            // Only the first row member is kept even when the condition lists several.
            amountRowmemberMap.put(amountfield, amountRowmembers.get(0));
        }
        return amountRowmemberMap;
    }



    /**
     * Walks the filter depth-first, the node before its nests, and fills parseResult with the
     * first row-member list found; once ROWMEMBER is set, later matching nodes are ignored.
     */
    public Map<String, Object> parseFilter(QFilter filter, Map<String, Object> parseResult) {
        String property = filter.getProperty().toLowerCase();
        Object value =  filter.getValue();
        // Property names are lowercased first, so 'EntryEntity.Row.Number' matches as well as
        // 'entryentity.row.number'.
        if (property.startsWith("entryentity.row.") && !parseResult.containsKey(ROWMEMBER)){
            String field = property.replace("entryentity.row.", "");
            if (field.equals("number")){
                if (value instanceof  Collection) {
                    // A collection value is stored as is; a single value becomes a one-element
                    // string list.
                    parseResult.put(ROWMEMBER, value);
                }else {
                    parseResult.put(ROWMEMBER, Collections.singletonList(value.toString()));
                }
            }else if (field.equals("name")){
                // Names are resolved to row-member numbers through tpo_row_member, using 'in' for
                // a collection and '=' otherwise.
                QFilter qFilter = new QFilter("name", "=", value);
                if (value instanceof  Collection) {
                    qFilter = new QFilter("name", "in", value);
                }
                DynamicObjectCollection query = QueryServiceHelper.query("tpo_row_member", "number",
                        qFilter.toArray());
                // When no member matches the name nothing is stored, so a later nested node may
                // still supply the row members.
                if (query.size() > 0){
                    List<String> collect = query.stream().map(a -> a.getString("number")).collect(Collectors.toList());
                    parseResult.put(ROWMEMBER, collect);
                }
            }
        }


        List<QFilter.QFilterNest> nests = filter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            this.parseFilter(nest.getFilter(), parseResult);
        }
        return parseResult;
    }

    public List<DynamicRowModel> getDynRowList(DynamicObject draftObject, List<ProvisionRuleResultDto> data){
        // Declaration data is read for the TSD001 model using the draft's id.
        TaxResult<DeclareResponseModel> taxResult = DeclareDataServiceHelper.queryDeclareData(
                MultiTableEnum.TSD001.getModelId(), draftObject.getLong("id"));
        if (ObjectUtils.isNotEmpty(taxResult) && taxResult.isSuccess()) {
            DeclareResponseModel data1 = taxResult.getData();
            //动态行数据
            List<DynamicRowModel> dynRowList = data1.getDynRowList();
            return dynRowList;

        }
        // A null or failed query gives an empty list, so callers iterate nothing for that draft.
        return new ArrayList<>();
    }
}
