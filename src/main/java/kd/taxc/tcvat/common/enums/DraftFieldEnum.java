/*
 * Translates popup field names into draft column names using a table of (draft type, popup field,
 * draft column) constants, searched in declaration order. A name is translated only when both the
 * draft type and the field match. The same field name under another draft type therefore keeps its
 * own name.
 */
package kd.taxc.tcvat.common.enums;

/**
 * Maps the field name a draft detail popup is opened with to the draft column its edits belong to.
 *
 * Edit records (tcvat_draft_edit) store the draft column in their rowcode, and the engines and
 * grids read them back by that column. Most popups are opened with the column itself; the general
 * taxpayer income draft opens its "not invoiced sales" popup with the source field
 * accountingamount, while the column is noneinvoiceamount.
 */
public enum DraftFieldEnum {

    /**
     * 一般纳税人收入底稿：未开具发票销售额
     */
    INCOME_NONE_INVOICE_AMOUNT("tcvat_income_list", "accountingamount", "noneinvoiceamount");

    /**
     * 底稿类型
     */
    private final String draftType;
    /**
     * 弹框字段
     */
    private final String fieldName;
    /**
     * 底稿字段
     */
    private final String draftField;

    DraftFieldEnum(String draftType, String fieldName, String draftField) {
        this.draftType = draftType;
        this.fieldName = fieldName;
        this.draftField = draftField;
    }

    /**
     * The draft column for a popup field of the given draft type. A field with no mapping, for
     * example accountingamount of the roll-out draft, is returned unchanged, null included.
     */
    public static String mapping(String draftType, String fieldName) {
        for (DraftFieldEnum value : values()) {
            // equals is called on the constant's values, so a null draftType or fieldName simply
            // matches nothing instead of throwing.
            if (value.draftType.equals(draftType) && value.fieldName.equals(fieldName)) {
                return value.draftField;
            }
        }
        return fieldName;
    }
}
