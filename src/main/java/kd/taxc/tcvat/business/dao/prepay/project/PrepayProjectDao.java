/*
 * Lists one accounting org's prepay projects with a single query of three and-ed conditions.
 */
package kd.taxc.tcvat.business.dao.prepay.project;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预缴项目信息 dao
 */
public class PrepayProjectDao {

    /**
     * The in-progress projects of an accounting org: audited (status C) and not closed, ordered by
     * number. An org without such a project gives an empty collection.
     */
    public DynamicObjectCollection queryProjectByOrg(Long orgId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        // "!=" excludes only projects whose status is close; any other project status value
        // passes.
        QFilter projectStatusFilter = new QFilter("projectstatus", "!=", "close");
        // Sorted by number, so the projects appear in a stable order.
        return QueryServiceHelper.query("tcvat_prepay_project_info", "id,number,name,org,taxorg,prepaytype",
                new QFilter[]{orgFilter, statusFilter, projectStatusFilter}, "number");
    }
}
