/*
 * Reads agricultural product deduction standards. One lookup returns the latest-starting standard
 * that matches the caller's filters. Two existence checks add a not-null condition on the product
 * name or the consumed product name to those filters. The private helper always builds a new
 * array, so the caller's array is never changed.
 */
package kd.taxc.tcvat.business.dao.ncp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 农产品核定扣除标准 dao
 *
 * Reads the deduction standards (use org, tax office, deduction method, product name, consumed
 * agricultural product, unit, rate and validity period) from tcvat_ncpkc_standard.
 */
public class NcpkcStandardDao {

    public static final String ENTITY = "tcvat_ncpkc_standard";

    /**
     * unit.id is aliased to unitId so that the unit's id can be read as its own column next to
     * unit.
     */
    private static final String FIELDS = "id,number,useorg,taxoffice,ncphdkcff,cpmc,hyncpmc,unit,unit.id as unitId,"
            + "rate,startdate,enddate";

    /**
     * The first standard matching the filters (ordered by start date, newest first), or null.
     */
    public DynamicObject queryOneNcpkcStandardData(QFilter[] filters) {
        // All matches are loaded and sorted by start date, newest first, and the first one is
        // taken. With overlapping standards, the latest-starting one wins; with no match the
        // result is null.
        return QueryServiceHelper.query(ENTITY, FIELDS, filters, "startdate desc").stream().findFirst().orElse(null);
    }

    /**
     * Whether any standard with a product name matches the filters.
     */
    public boolean existsProductName(QFilter[] filters) {
        return QueryServiceHelper.exists(ENTITY, append(filters, QFilter.isNotNull("cpmc")));
    }

    /**
     * Whether any standard with a consumed agricultural product name matches the filters.
     */
    public boolean existsHyncpName(QFilter[] filters) {
        return QueryServiceHelper.exists(ENTITY, append(filters, QFilter.isNotNull("hyncpmc")));
    }

    private static QFilter[] append(QFilter[] filters, QFilter extra) {
        // A null filter array is treated as empty, so the result then holds only the extra
        // condition. For example, two filters give a new array of three, with the extra condition
        // last.
        int size = filters == null ? 0 : filters.length;
        QFilter[] all = new QFilter[size + 1];
        if (size > 0) {
            System.arraycopy(filters, 0, all, 0, size);
        }
        all[size] = extra;
        return all;
    }
}
