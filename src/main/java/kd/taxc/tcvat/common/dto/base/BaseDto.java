/*
 * Generic base for request objects that carry an organisation id and the start and end of a
 * period, with the types chosen by the subclass. All three properties are mutable and unchecked.
 * Nothing here requires startDate to fall on or before endDate, or any property to be set before
 * use.
 */
package kd.taxc.tcvat.common.dto.base;

import java.io.Serializable;

/**
 * Common part of the module's request DTOs: the organisation and the period they are about.
 * Subclasses fix the types, e.g. BaseDto&lt;Long, Date&gt; for an org id and period dates.
 * Plain properties with a public no-argument constructor, so subclasses can be built from JSON.
 *
 * @param <ID> 组织id的类型
 * @param <D>  期间的类型
 */
public class BaseDto<ID, D> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 组织id
     */
    private ID orgId;
    /**
     * 期间起
     */
    private D startDate;
    /**
     * 期间止
     */
    private D endDate;

    /**
     * All three properties are null until set.
     */
    public ID getOrgId() {
        return orgId;
    }

    public void setOrgId(ID orgId) {
        this.orgId = orgId;
    }

    public D getStartDate() {
        return startDate;
    }

    /**
     * Any value, including one after endDate, is stored as given.
     */
    public void setStartDate(D startDate) {
        this.startDate = startDate;
    }

    public D getEndDate() {
        return endDate;
    }

    public void setEndDate(D endDate) {
        this.endDate = endDate;
    }
}
