/*
 * Finds one draft record of the entity named by entryid for an organization, a period and a draft
 * purpose, then loads it in full, sets its status field and saves it. The two updateStatus
 * overloads differ only in how the period is matched: one takes a yyyy-MM month and matches
 * reportperiod anywhere within that month, the other requires startdate and enddate to match
 * exactly.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class StatusService {


    public static boolean updateStatus(String orgid,String taxperiod,String status,String entryid,String draftpurpose){

        DynamicObject dispatchorder = null;

        QFilter q1 = new QFilter("orgid","=", Long.parseLong(orgid));
        // The parsed yyyy-MM string gives the first day of that month and this call gives its last
        // day, so reportperiod is bounded inclusively on both ends.
        Date lastMonthLastDay = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
        // 上个月的第一天
        Date lastMonthFirstDay = DateUtils.stringToDate(taxperiod,"yyyy-MM");

        QFilter q2 = new QFilter("reportperiod",">=", lastMonthFirstDay).and(new QFilter("reportperiod","<=",lastMonthLastDay));

        QFilter draftPurposeFilter = new QFilter("draftpurpose","=",draftpurpose);

        // queryOne fetches only the id; the record is then loaded through loadSingle so that the
        // full object can be changed and saved.
        DynamicObject dobj = QueryServiceHelper.queryOne(entryid,"id",new QFilter[]{q1,q2,draftPurposeFilter});

        if(dobj != null){
            String fid=String.valueOf(dobj.getLong("id"));
            dispatchorder = BusinessDataServiceHelper.loadSingle(fid, entryid);
            dispatchorder.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{dispatchorder});
        }

        // Returns true whether or not a matching record was found and saved.
        return true;
    }

    public static boolean updateStatus(String orgid,Date startdate,Date enddate,String status,String entryid,String draftpurpose){

        DynamicObject dispatchorder = null;

        QFilter q1 = new QFilter("orgid","=", Long.parseLong(orgid));


        // Both dates must equal the stored values exactly, unlike the month-range match in the
        // other overload.
        QFilter q2 = new QFilter("startdate","=", startdate).and(new QFilter("enddate","=",enddate));

        QFilter draftPurposeFilter = new QFilter("draftpurpose","=",draftpurpose);


        DynamicObject dobj = QueryServiceHelper.queryOne(entryid,"id",new QFilter[]{q1,q2,draftPurposeFilter});

        if(dobj != null){
            String fid=String.valueOf(dobj.getLong("id"));
            dispatchorder = BusinessDataServiceHelper.loadSingle(fid, entryid);
            dispatchorder.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{dispatchorder});
        }

        return true;
    }

}
