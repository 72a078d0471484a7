/*
 * Supplies the income fetch rule form with the taxations and tax rates it may offer, taken from
 * the entry rows of the tax business types the user picked. megerTaxBusinessType loads those types
 * once; getTaxRateList and getTaxActionList then read their rows through collect, which drops rows
 * of another taxpayer type and repeated values. The form also uses isExporting to add the export
 * taxations, and validateEntityEmpty to reject a rule whose grids name no data source.
 */
package kd.taxc.tcvat.business.service.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Helpers of the income (sales) fetch rule form. A tax business type (tpo_tcvat_taxrateentry)
 * lists in its entry (entryentity) the taxation methods and tax rates it allows, each row for a
 * taxpayer type (taxpayertype, blank for any). The rule offers the taxations and rates of the
 * business types it references.
 */
public class IncomeRuleService {

    /**
     * Taxation numbers of export sales, offered in addition whenever the rule is an export rule.
     */
    public static final List<String> export_taxation = Arrays.asList("Export_02", "Export_01");

    private static final String BUSINESS_TYPE_ENTITY = "tpo_tcvat_taxrateentry";

    /**
     * Whether the rule's export flag is on (a check box value, or its text "1"/"true").
     */
    public boolean isExporting(Object exporting) {
        // For example, Boolean.TRUE gives true, and the text "TRUE" or "1" gives true, while "0",
        // "yes" or null give false.
        if (exporting instanceof Boolean) {
            return (Boolean) exporting;
        }
        return exporting != null && ("1".equals(exporting.toString()) || "true".equalsIgnoreCase(exporting.toString()));
    }

    /**
     * Tax rates the rule may pick: the numbers listed in taxratestr ("13%,9%"), which the picked
     * business types allow. The taxation needs no narrowing here: exempt and export taxations
     * fix the rate and lock the field, so its picker is not opened for them.
     */
    public QFilter getTaxRateNumberFilter(String taxratestr, DynamicObject taxation) {
        // For example, "13%,9%" gives the filter number in ["13%", "9%"].
        return new QFilter("number", "in", Arrays.asList(taxratestr.split(",")));
    }

    /**
     * Loads the business types picked in the F7 list (the org's list), keyed by id,
     * with their taxation and rate rows; the taxpayer type is applied when reading them.
     */
    public Map<String, DynamicObject> megerTaxBusinessType(ListSelectedRowCollection rows, String orgId, String taxPayerType) {
        // Keyed by the id as text, so a type selected twice appears once; the map keeps the order
        // the load returns.
        Map<String, DynamicObject> businessTypes = new LinkedHashMap<>(rows.size());
        List<Object> ids = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }
        // orgId and taxPayerType are not read here; the whole entry is loaded and is filtered
        // later by collect.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(BUSINESS_TYPE_ENTITY, "id,number,name,mergecode,entryentity",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject businessType : loaded) {
            businessTypes.put(businessType.getString("id"), businessType);
        }
        return businessTypes;
    }

    /**
     * The tax rate numbers the business types allow for the taxpayer type, without repeats.
     */
    public List<String> getTaxRateList(Map<String, DynamicObject> businessTypes, String taxPayerType) {
        return collect(businessTypes, taxPayerType, "taxrate.number");
    }

    /**
     * The taxation numbers the business types allow for the taxpayer type, plus the export
     * taxations when the rule is an export rule.
     */
    public List<String> getTaxActionList(Map<String, DynamicObject> businessTypes, String taxPayerType, Object exporting) {
        List<String> taxations = collect(businessTypes, taxPayerType, "taxation.number");
        // Export taxations are appended after the collected ones, Export_02 before Export_01,
        // skipping any already present.
        if (isExporting(exporting)) {
            for (String number : export_taxation) {
                if (!taxations.contains(number)) {
                    taxations.add(number);
                }
            }
        }
        return taxations;
    }

    /**
     * True when none of the three grids (special invoice, other invoice, uninvoiced income) holds
     * a row with a data source, i.e. the rule fetches nothing.
     */
    public boolean validateEntityEmpty(DynamicObjectCollection invoiceEntity, DynamicObjectCollection entryEntity,
                                       DynamicObjectCollection entryEntity1) {
        // Each grid is checked against its own source field (table12, table and table1); a null
        // grid counts as having no source.
        return !hasSource(invoiceEntity, "table12") && !hasSource(entryEntity, "table") && !hasSource(entryEntity1, "table1");
    }

    private boolean hasSource(DynamicObjectCollection rows, String tableField) {
        if (rows == null) {
            return false;
        }
        for (DynamicObject row : rows) {
            if (row.get(tableField) != null) {
                return true;
            }
        }
        return false;
    }

    private List<String> collect(Map<String, DynamicObject> businessTypes, String taxPayerType, String field) {
        // A LinkedHashSet drops repeats while keeping first-seen order; for example, rates 13%,
        // 9%, 13% give [13%, 9%].
        Set<String> values = new LinkedHashSet<>();
        for (DynamicObject businessType : businessTypes.values()) {
            for (DynamicObject row : businessType.getDynamicObjectCollection("entryentity")) {
                String rowPayerType = row.getString("taxpayertype");
                // A row is skipped only when both its taxpayer type and the requested one are set
                // and differ. For example, with "1" requested, rows "1" and blank pass and row "2"
                // is skipped; a blank request passes every row.
                if (StringUtils.isNotBlank(rowPayerType) && StringUtils.isNotBlank(taxPayerType) && !rowPayerType.equals(taxPayerType)) {
                    continue;
                }
                String value = row.getString(field);
                // Blank values are not offered.
                if (StringUtils.isNotBlank(value)) {
                    values.add(value);
                }
            }
        }
        return new ArrayList<>(values);
    }
}
