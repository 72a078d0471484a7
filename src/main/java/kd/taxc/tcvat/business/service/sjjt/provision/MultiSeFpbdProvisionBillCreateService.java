/*
 * Turns allocation-ratio data into provision request parameters. For each draft,
 * createRequestParam loads two sources once for the draft's org and tax period. The first is the
 * allocation-ratio table rows. The second is the surcharge allocation dynamic row from the
 * multi-tax declaration draft. Then, for every rule of every result DTO, buildSefpParamList and
 * buildFjParamList each sum the rule's configured amount fields per sub-organisation. Each sum
 * becomes a parameter map built by the shared GenerateProvisionBillService, and the maps are
 * collected into one flat list.
 */
package kd.taxc.tcvat.business.service.sjjt.provision;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleResultDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

/**
 * <p>
 * 分配比例暂估计提单生成服务类
 * </p>
 *
 */
public class MultiSeFpbdProvisionBillCreateService extends MultiProvisionBillCreateService{
    /**
     * The logger is created from the parent class, so entries from this subclass appear under the
     * parent's logger name.
     */
    private static final Log LOGGER = LogFactory.getLog(MultiProvisionBillCreateService.class);
    /**
     * Builds every parameter map in both builder methods, and this service holds its own instance.
     */
    private GenerateProvisionBillService generateProvisionBillService = new GenerateProvisionBillService();

    /**
     * Returns true for a detail whose table is the allocation-ratio table, or whose condition JSON
     * contains the localised surcharge dynamic-row text or the surcharge dynamic-row number.
     * Example: another table with an empty condition returns false.
     */
    @Override
    public boolean isHandleDataSource(DynamicObject detailDyn) {
        //分配比例中的表;有可能是组织分配比例表，有可能是附加动态行
        String dataSourceEntityname = detailDyn.getString("table.entityname");
        String condition = detailDyn.getString("conditionjson");
        // The non-empty check is evaluated before each contains call, so a null or empty condition
        // never reaches contains and simply fails those clauses.
        if (!"tcvat_ybhz_zlb_jgfpb_jt".equals(dataSourceEntityname)
                && !(ObjectUtils.isNotEmpty(condition) && condition.contains(ResManager.loadKDString("附加税费动态行", "MultiSeFpbdProvisionBillCreateService_0", "taxc-tcvat", new Object[0]))) && (!ObjectUtils.isNotEmpty(condition) || !condition.contains("tcvat_fjsffp_ybnsr_dynrow"))) {
            return false;
        }
        return true;
    }

    /**
     * Returns an empty list if there are no drafts or no rule results. Otherwise the maps from all
     * drafts and rules are appended to one list, in draft, DTO and rule order.
     */
    @Override
    public List<Object> createRequestParam(DynamicObject[] draftObjects, List<ProvisionRuleResultDto> data) {
        List<Object> requestParamList=new ArrayList<>(12);
        if (ObjectUtils.isEmpty(draftObjects) || ObjectUtils.isEmpty(data)) {
            return requestParamList;
        }
        //给每个组织算一次分配比例
        for (DynamicObject draftObject : draftObjects) {
            // 用当前草稿中的时间段数据
            DynamicObjectCollection dynamicObjects = querySefpzlData(draftObject.getLong("org.id"), draftObject.getDate("skssqq"), draftObject.getDate("skssqz"));
            // Both data sets are fetched once per draft and reused for all of its rules.
            List<DynamicRowModel> dynRowList = getDynRowList(draftObject, data);
            for (ProvisionRuleResultDto dto : data) {
                List<DynamicObject> rules = dto.getRules();
                for (DynamicObject rule : rules) {

                    // Each rule is passed to both builders. Each builder returns an empty list
                    // unless the rule's data source matches the one it handles.
                    requestParamList.addAll(buildSefpParamList(dynamicObjects, rule, draftObject));
                    requestParamList.addAll(buildFjParamList(dynRowList, rule, draftObject));
                }

            }
        }

        return requestParamList;
    }

    /**
     * 获取组织的分配比例数据
     *
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @return
     */
    public DynamicObjectCollection querySefpzlData(Long orgId, Date skssqq, Date skssqz) {
        // Start and end dates must equal the draft's period exactly, so rows with other period
        // boundaries are not returned.
        QFilter orgIdFilter = new QFilter("org", "=", orgId);
        orgIdFilter.and("startdate", "=", skssqq)
                .and("enddate", "=", skssqz);
        // Amount field names configured on rules are read from these rows, and suborg.id gives the
        // organisation each amount is charged to.
        return QueryServiceHelper.query("tcvat_ybhz_zlb_jgfpb_jt", "suborg.id,xssr,fpbl,fpse,jzjtxssr,jzjtfpbl,jzjtfpse,ysfwxssr,ysfwfpbl,ysfwfpse,ysfwjzjtxssr,ysfwjzjtfpbl,ysfwjzjtfpse,pbsehj",
                new QFilter[]{orgIdFilter});
    }


    /**
     * 根据草稿，获取附加税费分配动态行
     *
     * @param draftObject
     * @param data
     * @return
     */
    @Override
    public List<DynamicRowModel> getDynRowList(DynamicObject draftObject, List<ProvisionRuleResultDto> data) {
        List<DynamicRowModel> result = new ArrayList<>(2);
        // Selects the surcharge allocation draft created for this purpose, for the same org and
        // period as the provision draft.
        QFilter filter = new QFilter("org", "=", draftObject.getLong("org.id"))
                .and("skssqq", "=", draftObject.getDate("skssqq"))
                .and("skssqz", "=", draftObject.getDate("skssqz"))
                .and("templatetype", "=", "draft_zzsybnsr_ybhz_fjsffp")
                .and("draftpurpose", "=", "sjjt");

        DynamicObject dynamicObject = QueryServiceHelper.queryOne(MultiTableEnum.TSCOO1.getDeclareMainTable(), "id", new QFilter[]{filter});
        // When no such draft exists, id 0 is still passed to the declaration query.
        Long id  = ObjectUtils.isNotEmpty(dynamicObject) ? dynamicObject.getLong("id") : 0l;

        LOGGER.info("MultiSeFpbdProvisionBillCreateService getDynRowList id:{}", id);
        TaxResult<DeclareResponseModel> taxResult = DeclareDataServiceHelper.queryDeclareData(MultiTableEnum.TSCOO1.getModelId(), id);
        // An unsuccessful result or a declaration without dynamic rows yields an empty list.
        if (ObjectUtils.isEmpty(taxResult) || !taxResult.isSuccess() || ObjectUtils.isEmpty(taxResult.getData().getDynRowList())) {
            return new ArrayList<>();
        }

        List<DynamicRowModel> dynRowList = taxResult.getData().getDynRowList();
        LOGGER.info("MultiSeFpbdProvisionBillCreateService getDynRowList taxResult:{}", dynRowList.size());
        for (DynamicRowModel dynRow : dynRowList) {
            // The dynamic-row number is the row number with its final two characters removed.
            String dynnumber = dynRow.getDynRowNo().substring(0, dynRow.getDynRowNo().length() - 2);
            if ("tcvat_fjsffp_ybnsr_dynrow".equals(dynnumber)) {
                result.add(dynRow);
                // Stops at the first match, so the result holds at most one dynamic row.
                break;
            }
        }
        LOGGER.info("MultiSeFpbdProvisionBillCreateService getDynRowList result:{}", result.size());
        return result;
    }

    /**
     * 表分配比例中获取计提数据集合
     *
     * @param dynamicObjects
     * @param rule
     * @param draftObject
     * @return
     */
    public List<Object> buildSefpParamList(DynamicObjectCollection dynamicObjects, DynamicObject rule, DynamicObject draftObject) {
        List<Object> requestParamList = new ArrayList<>(12);
        // Returns nothing when no allocation rows were found or the rule does not draw from the
        // allocation-ratio table.
        if (!ObjectUtils.isNotEmpty(dynamicObjects) || !"tcvat_ybhz_zlb_jgfpb_jt".equals(rule.get("datasource.entityname"))) {
            return requestParamList;
        }
        //计提项目id -基础资料会计准则分录配置  税种-基础资料下的
        DynamicObject item = rule.getDynamicObject("provistonitem");
        long itemId = item.getLong("id");
        // Pairs the provision item id with the id of its tax type, in that order.
        Long[] provisionItemArray = {itemId, item.getLong("taxtype.id")};
        //计提规则 配置的数据实体字段编码
        List<String> amountRowmemberList = buildAmountRowmemberList(rule);
        // One parameter map is produced per allocation row, charged to that row's
        // sub-organisation.
        for (DynamicObject dynamicObject : dynamicObjects) {
            //金额
            BigDecimal total = BigDecimal.ZERO;
            for (String amountRowmember : amountRowmemberList) {
                // Adds every configured field. Example: fields xssr=100 and fpse=13 give a total
                // of 113.
                total = total.add(dynamicObject.getBigDecimal(amountRowmember));
            }
            Map<String, Object> paramsMap = generateProvisionBillService.createParamsMap(provisionItemArray, total, draftObject, dynamicObject.getLong("suborg.id"), null, null);
            requestParamList.add(paramsMap);
        }
        return requestParamList;
    }

    /**
     * <p>从多税申报中获取附税分配比例</p>
     *
     * @param dynRowList
     * @param rule
     * @param draftObject
     * @return
     */
    public List<Object> buildFjParamList(List<DynamicRowModel> dynRowList, DynamicObject rule, DynamicObject draftObject) {

        List<Object> requestParamList = new ArrayList<>(12);

        String dataSourceEntityname = rule.getString("datasource.entityname");
        LOGGER.info("MultiSeFpbdProvisionBillCreateService buildFjParamList dataSourceEntityname:{}", dataSourceEntityname);

        // Only rules whose data source is the declaration main table are handled here.
        if (!MultiTableEnum.TSD001.getDeclareMainTable().equals(dataSourceEntityname)) {
            return requestParamList;
        }
        // The map's values are dynamic-row numbers and its keys are field keys within those rows.
        // An empty map means nothing is configured.
        Map<String, String> amountRowmemberMap = buildAmountRowmemberMap(rule);
        if (ObjectUtils.isEmpty(amountRowmemberMap)) {
            return requestParamList;
        }
        Collection<String> values = amountRowmemberMap.values();
        LOGGER.info("MultiSeFpbdProvisionBillCreateService buildFjParamList amountRowmemberMap:{}", amountRowmemberMap);
        Set<Map.Entry<String, String>> entries = amountRowmemberMap.entrySet();
        for (DynamicRowModel dynRow : dynRowList) {
            // 仅取规则中配置的动态行
            String dynnumber = dynRow.getDynRowNo().substring(0, dynRow.getDynRowNo().length() - 2);
            // Dynamic rows not referenced by the rule are skipped.
            if (!values.contains(dynnumber)) {
                continue;
            }
            //附加税费动态行key
            String orgkey = "tcvat_fjsffp_ybnsr_orgnumber";
            // Cells of each line are keyed as number#position#field, with a 1-based position.
            List<Map<String, String>> rowList = dynRow.getRowList();
            for (int i = 0; i < rowList.size(); i++) {
                BigDecimal total = BigDecimal.ZERO;
                Map<String, String> row = rowList.get(i);
                for (Map.Entry<String, String> entry : entries) {
                    // Example: value tcvat_fjsffp_ybnsr_dynrow, key x and i=0 give
                    // tcvat_fjsffp_ybnsr_dynrow#1#x. Every configured entry is summed for this
                    // line.
                    String templeKey = entry.getValue() + "#" + (i + 1) + "#" + entry.getKey();
                    total = total.add(new BigDecimal(row.get(templeKey)));
                }
                //计提项目id -基础资料会计准则分录配置  税种-基础资料下的
                DynamicObject item = rule.getDynamicObject("provistonitem");
                long itemId = item.getLong("id");
                Long[] provisionItemArray = {itemId, item.getLong("taxtype.id")};
                //获取组织
                String tempkey = dynRow.getDynRowNo().substring(0, dynRow.getDynRowNo().length() - 2) + "#" + (i + 1) + "#" + orgkey;
                // Lines without an organisation cell produce no parameter map.
                if (row.containsKey(tempkey)) {
                    // On the surcharge row, a line is used only when its tax-name cell equals the
                    // provision item's tax type number.
                    if ("tcvat_fjsffp_ybnsr_dynrow".equals(dynnumber)) {
                        String taxkey = dynnumber + "#" + (i + 1) + "#tcvat_fjsffp_ybnsr_taxname";
                        if (!item.getString("taxtype.number").equals(row.get(taxkey))) {
                            continue;
                        }
                    }
                    Map<String, Object> paramsMap = generateProvisionBillService.createParamsMap(provisionItemArray, total, draftObject, Long.parseLong(row.get(tempkey)), null, null);
                    requestParamList.add(paramsMap);
                }
            }

        }
        LOGGER.info("MultiSeFpbdProvisionBillCreateService buildFjParamList requestParamList:{}", requestParamList);
        return requestParamList;
    }

    /**
     * 取得来源数据里的配置的实体字段
     *
     * @param rule
     * @return
     */
    public List<String> buildAmountRowmemberList(DynamicObject rule) {
        // Collects amount field names from rule entries whose table is the allocation-ratio table.
        // It ignores other entries and keeps order and duplicates, so a repeated field is summed
        // twice.
        List<String> amountRowmemberList = new ArrayList<>(12);
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : entryentity) {
            String dataSourceEntityname = dynamicObject.getString("table.entityname");
            if ("tcvat_ybhz_zlb_jgfpb_jt".equals(dataSourceEntityname)) {
                amountRowmemberList.add(dynamicObject.getString("amountfield.fieldname"));
            }
        }
        return amountRowmemberList;
    }


}
