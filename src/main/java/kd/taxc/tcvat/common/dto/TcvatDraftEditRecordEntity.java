/*
 * An immutable record of one edit: all ten values are set by the constructor and only read
 * afterwards, so a change captured here cannot be altered before it is saved. Codes such as
 * adjustType are plain Strings with no check against the allowed set.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One change to a draft cell, to be stored as a tcvat_draft_edit record. Each property matches a
 * field of that entity: adjustType→adjusttype ("1" rule, "2" manual, "3" linked), itemName→itemname,
 * taxOrg→taxorg, tzszq (value before), tzszh (value after), tzsm (reason), draftId→draftid (the
 * changed row's id), draftType→drafttype, rowCode→rowcode (the changed field) and
 * draftNumber→draftnumber.
 */
public class TcvatDraftEditRecordEntity implements Serializable {

    /**
     * Explicit serialization version; the BigDecimal and String fields serialize without extra
     * handling.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 调整类型
     */
    private String adjustType;
    /**
     * 申报项目
     */
    private String itemName;
    /**
     * 征收主体（组织id）
     */
    private String taxOrg;
    /**
     * 调整前
     */
    private BigDecimal tzszq;
    /**
     * 调整后
     */
    private BigDecimal tzszh;
    /**
     * 调整说明
     */
    private String tzsm;
    /**
     * 被修改行的id
     */
    private String draftId;
    /**
     * 底稿类型
     */
    private String draftType;
    /**
     * 被修改的字段
     */
    private String rowCode;
    /**
     * 底稿编号
     */
    private String draftNumber;

    /**
     * Arguments follow the field order above. The values are stored as passed, so a null amount
     * stays null.
     */
    public TcvatDraftEditRecordEntity(String adjustType, String itemName, String taxOrg, BigDecimal tzszq,
                                      BigDecimal tzszh, String tzsm, String draftId, String draftType,
                                      String rowCode, String draftNumber) {
        this.adjustType = adjustType;
        this.itemName = itemName;
        this.taxOrg = taxOrg;
        // The before and after amounts keep their scale; compare them with compareTo, because
        // BigDecimal.equals treats 1.0 and 1.00 as different.
        this.tzszq = tzszq;
        this.tzszh = tzszh;
        this.tzsm = tzsm;
        // draftId and draftType are both Strings, so swapping them, or rowCode and draftNumber,
        // compiles and records the wrong values.
        this.draftId = draftId;
        this.draftType = draftType;
        this.rowCode = rowCode;
        this.draftNumber = draftNumber;
    }

    public String getAdjustType() {
        return adjustType;
    }

    public String getItemName() {
        return itemName;
    }

    public String getTaxOrg() {
        return taxOrg;
    }

    /**
     * Callers that subtract tzszq from tzszh to get the change must guard for null first, or the
     * subtraction throws.
     */
    public BigDecimal getTzszq() {
        return tzszq;
    }

    public BigDecimal getTzszh() {
        return tzszh;
    }

    public String getTzsm() {
        return tzsm;
    }

    public String getDraftId() {
        return draftId;
    }

    public String getDraftType() {
        return draftType;
    }

    public String getRowCode() {
        return rowCode;
    }

    public String getDraftNumber() {
        return draftNumber;
    }
}
