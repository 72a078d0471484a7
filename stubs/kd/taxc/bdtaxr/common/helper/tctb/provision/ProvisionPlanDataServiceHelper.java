// Stand-in for the shared tax library's provision (accrual) plan queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ProvisionPlanDataServiceHelper {

    /** The provision plans (itp_proviston_plan: number, name, provisiondimension, cycle...) with these ids, in id order. */
    public static TaxResult<List<DynamicObject>> queryPlanByIds(List<Long> planIds) {
        if (planIds == null || planIds.isEmpty()) {
            return new TaxResult<>(true, null, new ArrayList<>());
        }
        DynamicObject[] plans = BusinessDataServiceHelper.load("itp_proviston_plan", "id,number,name,provisiondimension,cycle",
                new QFilter[]{new QFilter("id", "in", planIds)}, "id");
        return new TaxResult<>(true, null, new ArrayList<>(Arrays.asList(plans)));
    }
}
