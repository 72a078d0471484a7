/*
 * Maps each deduction item to a fixed base data number and resolves it against the difftype
 * records at run time. getId goes from a constant to a record id, and getEnumById goes from an id
 * back to a constant through the record's number. Both directions query the database on every call
 * and nothing is cached, so a loop over many rows pays one query per call. getYbnsrDiffTypeList
 * gives the constants in schedule row order for callers that walk the schedule.
 */
package kd.taxc.tcvat.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 差额扣除类型
 *
 * One constant per deduction item of the general taxpayer's schedule 3 (服务、不动产和无形资产扣除项目
 * 明细), in the schedule's row order. A type is the preset difftype base data record
 * (tpo_tcvat_bizdef_entity) with the constant's number; its id is read from that record.
 */
public enum DiffRuleTypeEnum {

    /**
     * 13%税率的项目
     */
    TYPE13("VAT_CEKCLX_001"),
    /**
     * 9%税率的项目
     */
    TYPE9("VAT_CEKCLX_002"),
    /**
     * 6%税率的项目（不含金融商品转让）
     */
    TYPE6_NOTCONTAINS("VAT_CEKCLX_003"),
    /**
     * 6%税率的金融商品转让项目; its balance does not carry over into a new year
     */
    TYPE6("VAT_CEKCLX_004"),
    /**
     * 5%征收率的项目
     */
    TYPE5("VAT_CEKCLX_005"),
    /**
     * 3%征收率的项目
     */
    TYPE3("VAT_CEKCLX_006"),
    /**
     * 免抵退税的项目
     */
    TYPE_MDTS("VAT_CEKCLX_007"),
    /**
     * 免税的项目
     */
    TYPE_MS("VAT_CEKCLX_008");

    /**
     * 差额扣除类型基础资料
     */
    private static final String DIFF_TYPE_ENTITY = "tpo_tcvat_bizdef_entity";

    /**
     * 基础资料编码
     */
    private final String number;

    DiffRuleTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * The id of the base data record with this number. It is looked up on every call, so it
     * follows the stored data; 0 when no such record exists.
     */
    public Long getId() {
        DynamicObject type = QueryServiceHelper.queryOne(DIFF_TYPE_ENTITY, "id",
                new QFilter[]{new QFilter("number", "=", number)});
        return type == null ? Long.valueOf(0L) : Long.valueOf(type.getLong("id"));
    }

    /**
     * The types of a general taxpayer in schedule 3 row order. Callers pair the list position with
     * the schedule row, so the order must not change. The list is unmodifiable.
     */
    public static List<DiffRuleTypeEnum> getYbnsrDiffTypeList() {
        return Collections.unmodifiableList(Arrays.asList(TYPE13, TYPE9, TYPE6_NOTCONTAINS, TYPE6, TYPE5, TYPE3,
                TYPE_MDTS, TYPE_MS));
    }

    /**
     * The type of a difftype base data id. The id may be a Number or its text; null, a non-numeric
     * value, or an id whose record is missing or has a number no constant holds gives null.
     */
    public static DiffRuleTypeEnum getEnumById(Object id) {
        // The id is normalised first, so a Long, an Integer, numeric text with spaces and a
        // DynamicObject (through its primary key) all resolve the same way.
        Long typeId = toLong(id);
        if (typeId == null) {
            return null;
        }
        DynamicObject type = QueryServiceHelper.queryOne(DIFF_TYPE_ENTITY, "number",
                new QFilter[]{new QFilter("id", "=", typeId)});
        if (type == null) {
            return null;
        }
        return getEnumByNumber(type.getString("number"));
    }

    private static DiffRuleTypeEnum getEnumByNumber(String number) {
        for (DiffRuleTypeEnum value : values()) {
            // value.number is never null, so comparing from the constant's side also copes with a
            // null number from the record, which simply yields no match.
            if (value.number.equals(number)) {
                return value;
            }
        }
        return null;
    }

    private static Long toLong(Object id) {
        if (id == null) {
            return null;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        // A DynamicObject is unwrapped to its primary key and converted again, so a whole
        // reference object passed in works like its id.
        if (id instanceof DynamicObject) {
            return toLong(((DynamicObject) id).getPkValue());
        }
        try {
            // trim allows surrounding spaces. Text such as "12a" or "1.5" throws
            // NumberFormatException, which returns null instead of failing the caller.
            return Long.valueOf(id.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
