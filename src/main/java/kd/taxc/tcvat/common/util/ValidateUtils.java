/*
 * Detects duplicated fetch settings in rules. validateByDirector runs the whole RuleSaveValidator
 * chain per rule, validate compares every pair of rows inside each entry of one rule, and
 * judgeRepetation compares one field across an organisation's rules. Each value is normalised
 * first: referenced records become their id, and text is trimmed with blank treated as empty, so
 * equality depends neither on object identity nor on stray spaces. Errors are single-entry maps
 * under the "msg" key, collected in input order.
 */
package kd.taxc.tcvat.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.tcvat.business.service.rule.validator.RuleSaveValidator;

/**
 * Save checks of fetch rules.
 *
 * A rule's entry rows configure where amounts are fetched: the setting fields bizname, table,
 * amountfield, datatype, absolute, datadirection and filtercondition, each with the entry's
 * suffix ("entryentity2" uses bizname2, table2 ...). Two rows with the same settings would fetch
 * the same amount twice.
 */
public final class ValidateUtils {

    /**
     * Every error map carries its message under this key, for validate and judgeRepetation alike.
     */
    private static final String MSG = "msg";

    private ValidateUtils() {
    }

    /**
     * Message for two entry rows with the same settings; the two arguments are the rows' sequence
     * numbers, and the caller puts the entry's name in front.
     */
    public static String getErrorFormatAccounting() {
        return ResManager.loadKDString("第%1$s行与第%2$s行的取数配置相同，请勿重复配置。", "ValidateUtils_0", "taxc-tcvat");
    }

    /**
     * Runs the full rule check through RuleSaveValidator, one result per rule, in the rules'
     * order: organisation, VAT rates, duplicate rows within the rule, duplicate rows against the
     * organisation's other rules, then the validator's custom check. The two organisation checks
     * are skipped for a rule without an org. A result's data holds its messages; it is empty when
     * the rule passed.
     */
    @SuppressWarnings("rawtypes")
    public static List<BaseResult> validateByDirector(List<DynamicObject> rules) {
        List<BaseResult> results = new ArrayList<>(rules.size());
        for (DynamicObject rule : rules) {
            // A fresh validator is made per rule, so the messages of one rule never leak into the
            // next rule's result.
            RuleSaveValidator validator = new RuleSaveValidator(rule);
            // The org is looked up once and reused for both org-dependent checks.
            boolean hasOrg = rule.getDynamicObject("org") != null;
            if (hasOrg) {
                validator.checkOrg();
            }
            validator.checkVatrate();
            validator.checkInOneRule();
            if (hasOrg) {
                validator.checkInOneOrg();
            }
            validator.checkCustom();
            results.add(validator.getResult());
        }
        return results;
    }

    /**
     * {@link #validate(DynamicObject)} for each rule, the errors appended in the rules' order.
     */
    public static List<Map<String, Object>> validate(List<DynamicObject> rules) {
        List<Map<String, Object>> errors = new ArrayList<>(8);
        for (DynamicObject rule : rules) {
            errors.addAll(validate(rule));
        }
        return errors;
    }

    /**
     * Checks the rule's own entry rows for duplicates: two rows of one entry whose setting fields
     * hold the same values, at least one of them filled. Each pair found gives one error, a map
     * whose "msg" is the entry name followed by the {@link #getErrorFormatAccounting()} text. Rows
     * with every setting empty, and entries without setting fields, are not compared. An empty
     * list means the rule passed.
     */
    public static List<Map<String, Object>> validate(DynamicObject rule) {
        List<Map<String, Object>> errors = new ArrayList<>(8);
        // Walks every property of the rule's type, but only entry properties hold rows to compare.
        for (IDataEntityProperty property : rule.getDataEntityType().getProperties()) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            String entryName = property.getName();
            DynamicObjectCollection rows = rule.getDynamicObjectCollection(entryName);
            // A duplicate needs a pair, so an entry with zero or one row is skipped.
            if (rows == null || rows.size() < 2) {
                continue;
            }
            // The fields are chosen from the first row only, on the basis that all rows of one
            // entry share its properties.
            List<String> settingFields = getSettingFields(entryName, rows.get(0));
            if (settingFields.isEmpty()) {
                continue;
            }
            String entryDisplayName = property.getDisplayName() == null ? entryName
                    : property.getDisplayName().getLocaleValue();
            // Each unordered pair is checked once, so three identical rows give three errors: 1
            // with 2, 1 with 3, and 2 with 3.
            for (int i = 0; i < rows.size(); i++) {
                for (int j = i + 1; j < rows.size(); j++) {
                    if (sameSettings(rows.get(i), rows.get(j), settingFields)) {
                        errors.add(error(entryDisplayName + String.format(getErrorFormatAccounting(),
                                seqOf(rows.get(i), i), seqOf(rows.get(j), j))));
                    }
                }
            }
        }
        return errors;
    }

    /**
     * Compares the rule with the organisation's other rules on one field (for example
     * filtercondition) and adds an error map with a "msg" to msgList for every other rule with the
     * same value. Values are compared as trimmed text, with an empty value equal to a missing one,
     * so two rules without any condition are duplicates too. The caller leaves the rule itself out
     * of rules.
     */
    public static void judgeRepetation(DynamicObject rule, List<DynamicObject> rules, List<Map<String, Object>> msgList,
                                       String field) {
        if (rules == null || rules.isEmpty()) {
            return;
        }
        // textOf turns null and blank into "", so a rule without a condition matches every other
        // rule without one, and " a " matches "a".
        String value = textOf(rule.get(field));
        for (DynamicObject other : rules) {
            if (value.equals(textOf(other.get(field)))) {
                msgList.add(error(String.format(ResManager.loadKDString("与编码“%s”的规则取数条件重复，请勿重复配置。",
                        "ValidateUtils_1", "taxc-tcvat"), other.getString("number"))));
            }
        }
    }

    /**
     * The entry's setting fields (as RuleSaveValidator names them) that its rows actually have.
     */
    private static List<String> getSettingFields(String entryName, DynamicObject row) {
        List<String> fields = new ArrayList<>(7);
        // Only the fields the row really has are kept, so later row.get calls read existing
        // properties.
        for (String field : new RuleSaveValidator().getSettingFields(entryName)) {
            if (row.containsProperty(field)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static boolean sameSettings(DynamicObject row1, DynamicObject row2, List<String> settingFields) {
        // Stops at the first field that differs, and anyFilled keeps two rows whose settings are
        // all empty from being reported. Example: bizname "A" and "A", with table null and "  "
        // (both normalised to null), gives true because bizname is filled.
        boolean anyFilled = false;
        for (String field : settingFields) {
            Object value1 = valueOf(row1.get(field));
            Object value2 = valueOf(row2.get(field));
            if (!Objects.equals(value1, value2)) {
                return false;
            }
            if (value1 != null) {
                anyFilled = true;
            }
        }
        return anyFilled;
    }

    /**
     * Referenced records compare by id, text trimmed, with blank text the same as no value.
     */
    private static Object valueOf(Object value) {
        if (value instanceof DynamicObject) {
            // Two references to the same record can be different objects, so the primary key is
            // compared instead.
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? null : text;
        }
        return value;
    }

    /**
     * Unlike valueOf, this always yields text: numbers compare by toString, and a referenced
     * record without a key becomes "".
     */
    private static String textOf(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? "" : pk.toString();
        }
        return value == null ? "" : value.toString().trim();
    }

    private static Object seqOf(DynamicObject row, int index) {
        Object seq = row.containsProperty("seq") ? row.get("seq") : null;
        // Uses the row's seq when present, and otherwise the 1-based position, so index 0 is
        // reported as row 1.
        return seq == null ? Integer.valueOf(index + 1) : seq;
    }

    private static Map<String, Object> error(String msg) {
        Map<String, Object> error = new HashMap<>(1);
        error.put(MSG, msg);
        return error;
    }
}
