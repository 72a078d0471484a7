/*
 * Describes each filterable column of the sign report by its property path, label, data type and
 * two flags, and turns a raw filter field name into its constant. getInstance normalises the name
 * first, so callers can pass either the grid form or the property form. The two list methods then
 * split the constants, in declaration order, into the invoice-side and sign-side groups for the
 * two query stages. DEFAULT never appears in a lookup result or a list except as the value
 * returned on a miss.
 */
package kd.taxc.tcvat.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * Filter fields of the output invoice immediate-refund (即征即退) sign report.
 *
 * Each field lives either on the issued invoice (sim_vatinvoice and its items) or on the sign
 * record (tcvat_output_invoice_sign); the report filters the first in the invoice query and the
 * second on the joined rows. Names are the property paths the filters carry once "items_" has
 * become "items.". Only sign fields of text or id type can be filtered for "is empty", since the
 * empty test is built from the field's data type; for them an empty filter value is a valid
 * condition, for every other field it means the filter was left unfilled.
 */
public enum OutputJzjtSignFieldEnum {

    /**
     * The fourth argument says which side the field is on (true for the invoice, false for the
     * sign record). The fifth says whether an empty filter value is kept as an is-empty condition.
     * Both flags decide how the lists and the empty test treat a new constant.
     */
    TAXORG("taxorg.id", new MultiLangEnumBridge("税务组织", "OutputJzjtSignFieldEnum_0", "taxc-tcvat"),
            DataType.LongType, true, false),
    BASEINVOICETYPE("baseinvoicetype.id", new MultiLangEnumBridge("发票类型", "OutputJzjtSignFieldEnum_1", "taxc-tcvat"),
            DataType.LongType, true, false),
    INVOICENO("invoiceno", new MultiLangEnumBridge("发票号码", "OutputJzjtSignFieldEnum_2", "taxc-tcvat"),
            DataType.StringType, true, false),
    INVOICECODE("invoicecode", new MultiLangEnumBridge("发票代码", "OutputJzjtSignFieldEnum_3", "taxc-tcvat"),
            DataType.StringType, true, false),
    BUYERNAME("buyername", new MultiLangEnumBridge("购方名称", "OutputJzjtSignFieldEnum_4", "taxc-tcvat"),
            DataType.StringType, true, false),
    ISSUETIME("issuetime", new MultiLangEnumBridge("开票日期", "OutputJzjtSignFieldEnum_5", "taxc-tcvat"),
            DataType.TimestampType, true, false),
    INVOICESTATUS("invoicestatus", new MultiLangEnumBridge("发票状态", "OutputJzjtSignFieldEnum_6", "taxc-tcvat"),
            DataType.StringType, true, false),
    GOODSNAME("items.goodsname", new MultiLangEnumBridge("商品名称", "OutputJzjtSignFieldEnum_7", "taxc-tcvat"),
            DataType.StringType, true, false),
    SPECIFICATION("items.specification", new MultiLangEnumBridge("规格型号", "OutputJzjtSignFieldEnum_8", "taxc-tcvat"),
            DataType.StringType, true, false),
    TAXRATE("items.taxrate", new MultiLangEnumBridge("税率", "OutputJzjtSignFieldEnum_9", "taxc-tcvat"),
            DataType.StringType, true, false),
    AMOUNT("items.amount", new MultiLangEnumBridge("金额", "OutputJzjtSignFieldEnum_10", "taxc-tcvat"),
            DataType.BigDecimalType, true, false),
    TAX("items.tax", new MultiLangEnumBridge("税额", "OutputJzjtSignFieldEnum_11", "taxc-tcvat"),
            DataType.BigDecimalType, true, false),
    /**
     * Of the sign fields, only JZJTSIGN, JZJTPRODUCT and OPERATOR set the fifth flag, matching the
     * text-or-id rule; SIGNEDTAX and SIGNTIME do not.
     */
    JZJTSIGN("jzjtsign", new MultiLangEnumBridge("即征即退标识", "OutputJzjtSignFieldEnum_12", "taxc-tcvat"),
            DataType.StringType, false, true),
    SIGNEDTAX("signedtax", new MultiLangEnumBridge("已标记税额", "OutputJzjtSignFieldEnum_13", "taxc-tcvat"),
            DataType.BigDecimalType, false, false),
    JZJTPRODUCT("jzjtproduct.id", new MultiLangEnumBridge("即征即退产品", "OutputJzjtSignFieldEnum_14", "taxc-tcvat"),
            DataType.LongType, false, true),
    SIGNTIME("signtime", new MultiLangEnumBridge("标记时间", "OutputJzjtSignFieldEnum_15", "taxc-tcvat"),
            DataType.TimestampType, false, false),
    OPERATOR("operator.id", new MultiLangEnumBridge("标记人", "OutputJzjtSignFieldEnum_16", "taxc-tcvat"),
            DataType.LongType, false, true),
    /**
     * Any field not listed above; it is neither filtered nor checked.
     */
    DEFAULT("", new MultiLangEnumBridge("", "OutputJzjtSignFieldEnum_17", "taxc-tcvat"),
            DataType.StringType, false, false);

    /**
     * 过滤字段
     */
    private final String field;
    private final MultiLangEnumBridge name;
    /**
     * 字段数据类型
     */
    private final DataType type;
    /**
     * true: 发票字段；false: 标记字段
     */
    private final boolean mainInvoiceField;
    /**
     * 可按“为空”过滤
     */
    private final boolean schemeEmptyFilter;

    OutputJzjtSignFieldEnum(String field, MultiLangEnumBridge name, DataType type, boolean mainInvoiceField,
                            boolean schemeEmptyFilter) {
        this.field = field;
        this.name = name;
        this.type = type;
        this.mainInvoiceField = mainInvoiceField;
        this.schemeEmptyFilter = schemeEmptyFilter;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }

    public boolean hasSchemeEmptyFilter() {
        return schemeEmptyFilter;
    }

    /**
     * The constant of a filter field. Item fields may come as "items_xxx" or "items.xxx", and a
     * base-data field as "taxorg" or "taxorg.id"; each pair gives the same constant. An unknown or
     * null field gives DEFAULT, never null.
     */
    public static OutputJzjtSignFieldEnum getInstance(String field) {
        // Null and "" return before the loop, so neither can match DEFAULT's empty path.
        if (field == null || field.isEmpty()) {
            return DEFAULT;
        }
        // String.replace changes every occurrence, so "items_goodsname" becomes "items.goodsname"
        // and matches GOODSNAME; a name without the prefix is left untouched.
        String name = field.replace("items_", "items.");
        for (OutputJzjtSignFieldEnum value : values()) {
            // The second test lets a bare base-data name match: "taxorg" plus ".id" equals
            // "taxorg.id" and gives TAXORG, while "invoiceno" matches directly. DEFAULT is
            // skipped, so it is only ever the fall-through result.
            if (value != DEFAULT && (value.field.equals(name) || value.field.equals(name + ".id"))) {
                return value;
            }
        }
        return DEFAULT;
    }

    /**
     * 发票（含明细）字段; a new list on each call
     */
    public static List<OutputJzjtSignFieldEnum> getMainInvoiceFieldList() {
        // Twelve invoice fields are declared, so the initial capacity of 16 holds them without
        // growing; the list follows declaration order.
        List<OutputJzjtSignFieldEnum> list = new ArrayList<>(16);
        for (OutputJzjtSignFieldEnum value : values()) {
            if (value != DEFAULT && value.mainInvoiceField) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * 即征即退标记字段; a new list on each call
     */
    public static List<OutputJzjtSignFieldEnum> getJzjtSignFieldList() {
        // Five sign fields are declared, which fits within the capacity of 8.
        List<OutputJzjtSignFieldEnum> list = new ArrayList<>(8);
        for (OutputJzjtSignFieldEnum value : values()) {
            if (value != DEFAULT && !value.mainInvoiceField) {
                list.add(value);
            }
        }
        return list;
    }
}
