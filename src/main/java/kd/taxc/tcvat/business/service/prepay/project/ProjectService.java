/*
 * Swaps in a list data provider for the prepaid project list that fills in a missing tax org on
 * each fetched page before it is shown. The standard provider loads the page first; then only rows
 * that lack a tax org but have an accounting org are looked up, one call per such row.
 */
package kd.taxc.tcvat.business.service.prepay.project;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;

/**
 * 预缴项目信息列表 service
 */
public class ProjectService {

    private ProjectService() {
    }

    /**
     * The project list shows each project's tax organisation. Projects kept before the tax org was
     * stored on the project have none; for those the tax org mapped to the project's accounting
     * org today is shown instead (the stored rows are not changed).
     */
    public static void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // Taken once per page, so every row of the page is mapped as of the same moment;
                // it is passed as both the start and the end date of the lookup.
                Date today = new Date();
                for (DynamicObject row : rows) {
                    if (row.get("taxorg") != null || row.get("org") == null) {
                        continue;
                    }
                    DynamicObject taxOrgInfo = OrgCheckUtil.getTaxOrgInfo(row.getLong("org"), today, today);
                    if (taxOrgInfo != null && taxOrgInfo.get("taxorg") != null) {
                        // When the lookup finds nothing or has no tax org, the cell stays blank.
                        row.set("taxorg", taxOrgInfo.get("taxorg"));
                    }
                }
                return rows;
            }
        });
    }
}
