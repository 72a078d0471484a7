// Stand-in for the tax base application's (tctb) tax provision bill service: working replacement written from the project's callers.
package kd.taxc.tctb.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

/**
 * Tax provision (accrual) bills, tctb_taxprovision: one bill per request, with the request's org,
 * tax system, tax type, provision item, accounting org, period, entry date, source draft
 * (entitynumber, sourcedrafttype, entitytype) and amount (total), and its details as the entry
 * "entryentity" (sjjt amount, accountorg, taxitem, taxplan, and the business dimensions flexdims).
 */
public class TaxprovisionService {

    private static final String BILL = "tctb_taxprovision";
    private static final String[] REFERENCES = {"coins", "provistonitem", "taxorg", "taxsystem", "taxtype", "accountorg", "creator", "modifier"};
    private static final String[] TEXTS = {"entitynumber", "accountsettype", "sourcedrafttype", "entitytype"};
    private static final String[] DATES = {"startdate", "enddate", "entrydate"};

    /**
     * Stores a bill per request of the JSON list; answers a BaseResult JSON whose data holds, per
     * bill, the source draft's bill number mapped to the new bill's number.
     */
    public static String createTaxprovision(String requestJson) {
        JSONArray requests = JSON.parseArray(requestJson);
        List<Map<String, String>> made = new ArrayList<>();
        for (int i = 0; requests != null && i < requests.size(); i++) {
            JSONObject request = requests.getJSONObject(i);
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
            bill.set("billno", nextBillNo());
            bill.set("billstatus", "A");
            for (String key : REFERENCES) {
                bill.set(key, request.getLong(key));
            }
            for (String key : TEXTS) {
                bill.set(key, request.getString(key));
            }
            for (String key : DATES) {
                bill.set(key, request.getDate(key));
            }
            bill.set("total", request.getBigDecimal("total"));
            JSONArray details = request.getJSONArray("details");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
            for (int d = 0; details != null && d < details.size(); d++) {
                JSONObject detail = details.getJSONObject(d);
                DynamicObject row = entry.addNew();
                row.set("sjjt", detail.getBigDecimal("sjjt"));
                row.set("accountorg", detail.getLong("accountorg"));
                row.set("taxitem", detail.getString("taxitem"));
                row.set("taxplan", detail.getLong("taxplan"));
                JSONArray flexdims = detail.getJSONArray("flexdims");
                DynamicObjectCollection dims = row.getDynamicObjectCollection("flexdims");
                for (int f = 0; flexdims != null && f < flexdims.size(); f++) {
                    DynamicObject dim = dims.addNew();
                    flexdims.getJSONObject(f).forEach(dim::set);
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
            made.add(Collections.singletonMap(request.getString("entitynumber"), bill.getString("billno")));
        }
        return JSON.toJSONString(new BaseResult<>(BaseResult.OK, null, made));
    }

    /**
     * Deletes the bills made from the source drafts of the JSON list (each: taxorg, entitynumber), whatever
     * their org (a group draft makes bills of its member orgs);
     * answers a BaseResult JSON whose data holds, per deleted bill, the source draft's bill number
     * mapped to the bill's number.
     */
    public static String deleteTaxprovision(String requestJson) {
        JSONArray requests = JSON.parseArray(requestJson);
        List<Map<String, String>> deleted = new ArrayList<>();
        for (int i = 0; requests != null && i < requests.size(); i++) {
            JSONObject request = requests.getJSONObject(i);
            QFilter[] filters = {new QFilter("entitynumber", "=", request.getString("entitynumber"))};
            for (DynamicObject bill : QueryServiceHelper.query(BILL, "id,billno,entitynumber", filters)) {
                deleted.add(Collections.singletonMap(bill.getString("entitynumber"), bill.getString("billno")));
            }
            DeleteServiceHelper.delete(BILL, filters);
        }
        return JSON.toJSONString(new BaseResult<>(BaseResult.OK, null, deleted));
    }

    /** "JTD" and a running count not yet used by a stored bill. */
    private static String nextBillNo() {
        Set<String> used = new HashSet<>();
        for (DynamicObject bill : QueryServiceHelper.query(BILL, "billno", null)) {
            used.add(bill.getString("billno"));
        }
        int n = used.size() + 1;
        while (used.contains(String.format("JTD%05d", n))) {
            n++;
        }
        return String.format("JTD%05d", n);
    }
}
