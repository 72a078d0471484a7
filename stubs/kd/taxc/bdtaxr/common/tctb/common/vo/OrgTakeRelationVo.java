// Stand-in for the shared tax library's tax org / accounting org relation (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.tctb.common.vo;

/** One relation: the tax org, the accounting org whose data it takes, and whether it is the default one. */
public class OrgTakeRelationVo {
    private final Long taxOrgId;
    private final Long accountOrgId;
    private final boolean defaultOrg;

    public OrgTakeRelationVo(Long taxOrgId, Long accountOrgId, boolean defaultOrg) {
        this.taxOrgId = taxOrgId;
        this.accountOrgId = accountOrgId;
        this.defaultOrg = defaultOrg;
    }

    public Long getTaxOrgId() {
        return taxOrgId;
    }

    public Long getAccountOrgId() {
        return accountOrgId;
    }

    public boolean isDefaultOrg() {
        return defaultOrg;
    }
}
