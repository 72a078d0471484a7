/*
 * Filled field by field: the name through its setter, orgs and rules by adding to the lists the
 * getters return, since neither list has a setter.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One saved rule share plan (tcvat_sbx_shareplan) as the duplicate checks need it: the plan's
 * name, the organisations it shares to (orgentity.org) and the rules it shares (ruleentity.rule).
 */
public class SharePlanEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 方案名称
     */
    private String name;
    /**
     * 共享组织
     */
    private List<DynamicObject> orgs = new ArrayList<>(8);
    /**
     * 共享规则
     */
    private List<DynamicObject> rules = new ArrayList<>(8);

    public String getName() {
        return name;
    }

    /**
     * Stored unchecked; a null or blank name is kept as it is.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The live list; both lists start empty.
     */
    public List<DynamicObject> getOrgs() {
        return orgs;
    }

    public List<DynamicObject> getRules() {
        return rules;
    }
}
