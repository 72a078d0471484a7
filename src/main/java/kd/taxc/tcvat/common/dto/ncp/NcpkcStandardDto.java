/*
 * Bundles what the save check of an agricultural product deduction standard needs. That is the
 * referenced record ids, the deduction method code, the validity period and the id of the record
 * being saved. The class has only getters and no constructor with arguments, so each field stays
 * null until it is filled from outside. Readers must therefore handle null for every field.
 */
package kd.taxc.tcvat.common.dto.ncp;

import java.io.Serializable;
import java.util.Date;

/**
 * 农产品核定扣除标准：保存校验所需的字段
 *
 * The ids are the referenced records' ids (use org, tax office, product name, agricultural product
 * name, unit); pkValue is the id of the record being saved, so it is left out of the duplicate
 * search. A null endDate means the standard has no end. It holds only the getters its one reader,
 * NcpkcStandardService.checkSave, calls: nothing in the project fills one or calls that check.
 */
public class NcpkcStandardDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 使用组织
     */
    private Long orgId;
    /**
     * 主管税务机关
     */
    private Long taxoffice;
    /**
     * 农产品核定扣除方法
     */
    private String ncphdkcff;
    /**
     * 产品名称
     */
    private Long cpmc;
    /**
     * 耗用农产品名称
     */
    private Long hyncpmc;
    /**
     * 计量单位
     */
    private Long unit;
    /**
     * 有效期起
     */
    private Date startDate;
    /**
     * 有效期止
     */
    private Date endDate;
    /**
     * 当前单据id
     */
    private Long pkValue;

    public Long getOrgId() {
        return orgId;
    }

    public Long getTaxoffice() {
        return taxoffice;
    }

    public String getNcphdkcff() {
        return ncphdkcff;
    }

    public Long getCpmc() {
        return cpmc;
    }

    public Long getHyncpmc() {
        return hyncpmc;
    }

    public Long getUnit() {
        return unit;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Because null stands for an open end, an overlap test must treat it as having no upper limit
     * instead of calling a Date method on it.
     */
    public Date getEndDate() {
        return endDate;
    }

    public Long getPkValue() {
        return pkValue;
    }
}
