// Stand-in for the shared tax library's declaration service (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.declare.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareService {
    /**
     * The tax-risk scan results stored for the org, template type and period (rows of tctrc_risk_result:
     * org, templatetype, skssqq, skssqz, riskname, risklevel, message), one map per result.
     */
    public List<Map<String, String>> queryTctrcResult(String orgId, String templateType, String startDate, String endDate) {
        List<Map<String, String>> result = new ArrayList<>();
        if (orgId == null || startDate == null || endDate == null) {
            return result;
        }
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId))
                .and(new QFilter("templatetype", "=", templateType))
                .and(new QFilter("skssqq", "=", DateUtils.stringToDate2(startDate)))
                .and(new QFilter("skssqz", "=", DateUtils.stringToDate2(endDate)));
        for (DynamicObject row : QueryServiceHelper.query("tctrc_risk_result", "riskname,risklevel,message", new QFilter[]{filter})) {
            Map<String, String> item = new HashMap<>();
            item.put("riskname", row.getString("riskname"));
            item.put("risklevel", row.getString("risklevel"));
            item.put("message", row.getString("message"));
            result.add(item);
        }
        return result;
    }
}
