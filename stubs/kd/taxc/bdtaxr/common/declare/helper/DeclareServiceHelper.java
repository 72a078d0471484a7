// Stand-in for the shared tax library's declaration service helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.declare.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeclareServiceHelper {

    /**
     * A new bill number for the entity: "SBB" + today's yyyyMMdd + a 4-digit sequence one above the
     * highest number of that day already stored in the entity's billno field, e.g. SBB202401150003.
     */
    public static synchronized String generateSBBNo(String entityName) {
        String prefix = "SBB" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(entityName, "billno", new QFilter[0])) {
            String billno = row.getString("billno");
            if (billno != null && billno.startsWith(prefix) && billno.substring(prefix.length()).matches("\\d+")) {
                max = Math.max(max, Integer.parseInt(billno.substring(prefix.length())));
            }
        }
        return prefix + String.format("%04d", max + 1);
    }
}
