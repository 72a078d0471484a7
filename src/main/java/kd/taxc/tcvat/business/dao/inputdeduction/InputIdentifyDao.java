/*
 * Queries signed input invoices for a set of tax orgs and reports each row under its tax org. It
 * first expands the tax org ids with their related orgs into one org set, plus a lookup from each
 * org back to its tax org. It then queries the sign entity with org, period, sign-status and
 * optional invoice-type filters. Finally it rewrites each row's org through that lookup. The class
 * keeps no mutable state, and getInstance hands out one shared instance.
 */
package kd.taxc.tcvat.business.dao.inputdeduction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The identified (signed) input invoices (tcvat_input_invoice_sign): which input invoices of an
 * org were signed for which tax period and use.
 */
public class InputIdentifyDao {

    private static final String INPUT_INVOICE_SIGN = "tcvat_input_invoice_sign";
    private static final String SIGN_FIELDS = "id,org,taxperiod,invoicetype,voucherno,invoicecode,effectivetaxamount,"
            + "taxamount,consumertype,currentsigntaxamount,invoicepkid";
    /**
     * Eager singleton, the instance returned by getInstance.
     */
    private static final InputIdentifyDao INSTANCE = new InputIdentifyDao();

    public static InputIdentifyDao getInstance() {
        return INSTANCE;
    }

    /**
     * The signed invoices of the tax orgs (and the accounting orgs related to them in
     * orgRelationMap, tax org id to org ids) in the tax periods (yyyy-MM), of the invoice types in
     * invoiceTypeMap (number to id) when it is given. Each row's org is the tax org it belongs to.
     */
    public DynamicObjectCollection queryInvoiceSign(Map<String, List<Long>> orgRelationMap, List<String> taxPeriods,
            List<Long> orgIds, Map<String, String> invoiceTypeMap) {
        // Maps every queried org to the tax org its rows are reported under; a tax org maps to
        // itself.
        Map<Long, Long> taxOrgByOrg = new HashMap<>();
        // Insertion-ordered and free of duplicates, so an org that is listed twice or related to
        // two tax orgs is queried only once.
        Set<Long> allOrgs = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            if (orgId == null) {
                continue;
            }
            allOrgs.add(orgId);
            taxOrgByOrg.put(orgId, orgId);
            // The relation map is keyed by the tax org id as text; for example, tax org 100 is
            // looked up under "100".
            List<Long> related = orgRelationMap == null ? null : orgRelationMap.get(String.valueOf(orgId));
            if (related != null) {
                for (Long org : related) {
                    allOrgs.add(org);
                    // An org related to several tax orgs keeps the first one met in orgIds. For
                    // example, org 7 related to tax orgs 1 and then 2 stays under 1, although a
                    // later entry of 7 itself in orgIds remaps it to 7 through put.
                    taxOrgByOrg.putIfAbsent(org, orgId);
                }
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        // No org or no period gives an empty collection without running a query.
        if (allOrgs.isEmpty() || taxPeriods == null || taxPeriods.isEmpty()) {
            return result;
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "in", new ArrayList<>(allOrgs)));
        filters.add(new QFilter("taxperiod", "in", taxPeriods));
        // Only rows whose sign status is "1" are returned.
        filters.add(new QFilter("signstatus", "=", "1"));
        // Invoice types are filtered on the map's values (ids), and the keys are not used. A null
        // or empty map admits every type.
        if (invoiceTypeMap != null && !invoiceTypeMap.isEmpty()) {
            filters.add(new QFilter("invoicetype", "in", new ArrayList<>(invoiceTypeMap.values())));
        }
        for (DynamicObject row : QueryServiceHelper.query(INPUT_INVOICE_SIGN, SIGN_FIELDS, filters.toArray(new QFilter[0]))) {
            // A row whose org has no entry in the lookup keeps its org as stored.
            Long taxOrg = taxOrgByOrg.get(row.getLong("org"));
            if (taxOrg != null) {
                row.set("org", taxOrg);
            }
            result.add(row);
        }
        return result;
    }
}
