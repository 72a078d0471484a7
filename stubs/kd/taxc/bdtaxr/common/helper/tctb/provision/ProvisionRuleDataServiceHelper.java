// Stand-in for the shared tax library's provision rule queries and amounts (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleAmountDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleFetchDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleQueryDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleResultDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareDataServiceHelper;

/**
 * Provision rules (itp_proviston_rule): enable "1", taxtype, taxationsys, templatetype (the draft
 * template it applies to; empty = any), orgentity (org; no rows = every org), provistonitem,
 * generatecondition, datasource (entityname: the report main table the amount is read from) and
 * the entry rows (entryentity) naming the report cells that make up the amount: cellnumber
 * ("table#row#field"), operator ("-" subtracts, otherwise adds), conditionjson.
 */
public class ProvisionRuleDataServiceHelper {

    private static final String RULE = "itp_proviston_rule";

    /** For each query (org, taxation system, tax type, template) that has rules: the matching enabled rules, in id order. */
    public static TaxResult<List<ProvisionRuleResultDto>> getProvisionRules(List<ProvisionRuleQueryDto> queries) {
        List<ProvisionRuleResultDto> results = new ArrayList<>();
        if (queries == null) {
            return new TaxResult<>(true, null, results);
        }
        for (ProvisionRuleQueryDto query : queries) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("enable", "=", "1"));
            if (query.getTaxtype() != null) {
                filters.add(new QFilter("taxtype", "=", query.getTaxtype()));
            }
            if (query.getTaxationsysId() != null) {
                filters.add(new QFilter("taxationsys", "=", query.getTaxationsysId()));
            }
            List<DynamicObject> rules = new ArrayList<>();
            for (DynamicObject rule : BusinessDataServiceHelper.load(RULE, "id,number,name,provistonitem,generatecondition,datasource,templatetype,orgentity,entryentity",
                    filters.toArray(new QFilter[0]), "id")) {
                String templateType = rule.getString("templatetype");
                boolean templateOk = templateType == null || templateType.isEmpty() || templateType.equals(query.getTemplateType());
                if (templateOk && appliesTo(rule.getDynamicObjectCollection("orgentity"), query.getOrgId())) {
                    rules.add(rule);
                }
            }
            if (rules.isEmpty()) {
                continue;
            }
            ProvisionRuleResultDto result = new ProvisionRuleResultDto();
            result.setOrgId(query.getOrgId());
            result.setTaxationsysId(query.getTaxationsysId());
            result.setTaxtype(query.getTaxtype());
            result.setTemplateType(query.getTemplateType());
            result.setRules(rules);
            result.setRuleIds(rules.stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
            results.add(result);
        }
        return new TaxResult<>(true, null, results);
    }

    /**
     * The amount of each rule for each draft: the signed sum of the rule's cells in the stored
     * report with the draft's id in the rule's data source (its model's cell table). A rule or
     * report that cannot be read gives 0.
     */
    public static TaxResult<List<ProvisionRuleAmountDto>> getProvisionRuleAmount(List<ProvisionRuleFetchDto> fetches) {
        List<ProvisionRuleAmountDto> amounts = new ArrayList<>();
        if (fetches == null) {
            return new TaxResult<>(true, null, amounts);
        }
        for (ProvisionRuleFetchDto fetch : fetches) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(fetch.getRuleId(), RULE);
            BigDecimal amount = BigDecimal.ZERO;
            if (rule != null) {
                Map<String, String> cells = cells(rule.getString("datasource.entityname"), fetch.getId());
                for (DynamicObject item : rule.getDynamicObjectCollection("entryentity")) {
                    String value = cells.get(item.getString("cellnumber"));
                    if (value == null || !value.trim().matches("-?\\d+(\\.\\d+)?")) {
                        continue;
                    }
                    BigDecimal v = new BigDecimal(value.trim());
                    amount = "-".equals(item.getString("operator")) ? amount.subtract(v) : amount.add(v);
                }
            }
            ProvisionRuleAmountDto dto = new ProvisionRuleAmountDto();
            dto.setId(fetch.getId());
            dto.setRuleId(fetch.getRuleId());
            dto.setFetchAmount(amount);
            amounts.add(dto);
        }
        return new TaxResult<>(true, null, amounts);
    }

    private static Map<String, String> cells(String mainTable, Long reportId) {
        for (MultiTableEnum table : MultiTableEnum.values()) {
            if (table.getDeclareMainTable().equals(mainTable)) {
                TaxResult<DeclareResponseModel> data = DeclareDataServiceHelper.queryDeclareData(table.getModelId(), reportId);
                if (data.isSuccess() && data.getData() != null) {
                    return data.getData().getData();
                }
            }
        }
        return new HashMap<>();
    }

    private static boolean appliesTo(DynamicObjectCollection orgs, Long orgId) {
        if (orgs == null || orgs.isEmpty()) {
            return true;
        }
        for (DynamicObject row : orgs) {
            Object org = row.get("org");
            Object id = org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org;
            if (id != null && orgId != null && String.valueOf(id).equals(String.valueOf(orgId))) {
                return true;
            }
        }
        return false;
    }
}
