/*
 * Builds provision-bill request parameters for rules whose conditions target the tax-amount or
 * surcharge allocation comparison dynamic rows. The base class calls isHandleDataSource while
 * sorting rules, so rules claimed here are later passed to createRequestParam. For each draft,
 * createRequestParam reads the declaration's dynamic rows and sums each row's amounts per rule. It
 * then emits one parameter map for each row that carries an org value.
 */
package kd.taxc.tcvat.business.service.sjjt.provision;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleResultDto;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

/**
 * @Description: 计提 汇总分配比对动态行
 */
public class MultiHzFpbdProvisionBillCreateService extends MultiProvisionBillCreateService{
    /**
     * Builds each parameter map from the provision item ids, the summed amount, the draft and the
     * org id.
     */
    private GenerateProvisionBillService generateProvisionBillService =  new GenerateProvisionBillService();
    @Override
    public boolean isHandleDataSource(DynamicObject detailDyn) {
        String condition = detailDyn.getString("conditionjson");
        // A detail is claimed when its condition JSON mentions either dynamic-row key or either
        // localized row caption; contains is called directly, so the condition must not be null.
        if (!condition.contains("sefpbd_dynrow")
                && !condition.contains(ResManager.loadKDString("税额分配比对动态行", "MultiHzFpbdProvisionBillCreateService_0", "taxc-tcvat", new Object[0]))
                && !condition.contains(ResManager.loadKDString("附加税（费）分配比对动态行", "MultiHzFpbdProvisionBillCreateService_1", "taxc-tcvat", new Object[0]))
                && !condition.contains("fjsffpbd_dynrow")) {
            return false;
        }
        return true;
    }
    @Override
    public List<Object> createRequestParam(DynamicObject[] draftObjects, List<ProvisionRuleResultDto> data) {
        // 组装传参数
        ArrayList<Object> requestParamList = new ArrayList<>(12);
        // With no drafts or no rule results nothing is requested, and the caller still gets an
        // empty, non-null list.
        if (ObjectUtils.isEmpty(draftObjects) || ObjectUtils.isEmpty(data)) {
            return requestParamList;
        }
        for (DynamicObject draftObject : draftObjects) {
            List<DynamicRowModel> dynRowList = getDynRowList(draftObject, data);
            for (ProvisionRuleResultDto dto : data) {
                List<DynamicObject> rules = dto.getRules();
                for (DynamicObject rule : rules) {
                    String dataSourceEntityname = rule.getString("datasource.entityname");
                    // Only rules sourcing from the TSD001 declaration main table carry row members
                    // that map onto dynamic rows; all other rules are skipped.
                    if (!MultiTableEnum.TSD001.getDeclareMainTable().equals(dataSourceEntityname)) {
                        continue;
                    }
                    Map<String, String> amountRowmemberMap = buildAmountRowmemberMap(rule);
                    // A rule with no detail entries yields an empty map and contributes nothing.
                    if (ObjectUtils.isEmpty(amountRowmemberMap)) {
                        continue;
                    }
                    Collection<String> values = amountRowmemberMap.values();
                    Set<Map.Entry<String, String>> entries = amountRowmemberMap.entrySet();

                    for (DynamicRowModel dynRow : dynRowList) {
                        // The last two characters of the dynamic-row number are dropped before
                        // matching; e.g. a 15-character number keeps its first 13, the length of
                        // 'sefpbd_dynrow'.
                        String dynnumber = dynRow.getDynRowNo().substring(0, dynRow.getDynRowNo().length() - 2);
                        if (!values.contains(dynnumber)) {
                            continue;
                        }
                        // 找到组织
                        String orgkey = "sefpbd_dynrow".equals(dynnumber) ? "sefpbd_orgnumber" : "fjsffpbd_orgnumber";
                        List<Map<String, String>> rowList = dynRow.getRowList();
                        // 遍历每一行，按行成员和金额字段累加该行的数值
                        for (int i = 0; i < rowList.size(); i++) {
                            BigDecimal total = BigDecimal.ZERO;
                            Map<String, String> row = rowList.get(i);
                            for (Map.Entry<String, String> entry : entries) {
                                // Cells are keyed rowmember#rowIndex#amountField with a 1-based
                                // index; e.g. for entry amt → sefpbd_dynrow the first row reads
                                // 'sefpbd_dynrow#1#amt'. Every entry of the rule adds into the row
                                // total, so each cell must parse as a BigDecimal.
                                String templeKey = entry.getValue() + "#" + (i + 1) + "#" + entry.getKey();
                                total = total.add(new BigDecimal(row.get(templeKey)));
                            }
                            // 构建参数数据
                            DynamicObject item = rule.getDynamicObject("provistonitem");
                            long itemId = item.getLong("id");
                            // The item id and its tax type id travel together as a two-element
                            // array.
                            Long[] provisionItemArray = new Long[]{itemId,item.getLong("taxtype.id")};
                            String tempkey = dynRow.getDynRowNo().substring(0, dynRow.getDynRowNo().length() - 2)
                                    + "#" + (i + 1) + "#" + orgkey;
                            // Rows lacking an org cell produce no parameter map.
                            if (row.containsKey(tempkey)) {
                                // For surcharge rows, a row is kept only when its tax-name cell
                                // equals the provision item's tax type number, so each item picks
                                // up only its own tax's rows.
                                if ("fjsffpbd_dynrow".equals(dynnumber)){
                                    String taxkey = dynnumber + "#" + (i + 1) + "#fjsffpbd_taxname";
                                    if (!item.getString("taxtype.number").equals(row.get(taxkey))) {
                                        continue;
                                    }
                                }
                                // The org cell is parsed as a long, so a non-numeric value throws;
                                // one map is added for each qualifying row.
                                Map<String, Object> paramsMap = generateProvisionBillService.createParamsMap(provisionItemArray, total, draftObject, Long.valueOf(Long.parseLong(row.get(tempkey))), null,null);
                                requestParamList.add(paramsMap);
                            }
                        }
                    }
                }
            }
        }
        return requestParamList;
    }

}
