/*
 * Read-only query helpers for VAT declaration data. Each method builds QFilter conditions and
 * passes them to QueryServiceHelper, which returns a single row, a collection or an existence
 * flag. Most methods read the "tcvat_nsrxx" declaration header, filtered by org, declaration type,
 * tax period start and end, status or id. Two methods read main-form rows by report id, and one
 * method checks "tcvat_declare_sjyt". The only shared state is a static deadline-to-taxlimit map,
 * filled once when the class loads.
 */
package kd.taxc.tcvat.business.dao.declare;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

public class DeclareReportDao {

	/**
	 * Translates the deadline argument of queryNsrxx into the stored taxlimit value. A code that
	 * is not in the map gives null from get, and that null becomes the filter value.
	 */
	private static final Map<String, String> DEADLINE_TAXLIMIT = new HashMap<>();

	static {
		DEADLINE_TAXLIMIT.put("ajsb","season");
		DEADLINE_TAXLIMIT.put("aysb","month");
	}
    /**
     * 根据条件查询一般纳税人申报(以下简称申报)
     * @param filterList
     * @return
     */
    public DynamicObject queryOneDeclareReport(List<QFilter> filterList){
        return QueryServiceHelper.queryOne("tcvat_nsrxx","id",filterList.toArray(new QFilter[0]));
    }

    /**
     * 根据税款所属期查询指定年月,一般纳税人申报(以下简称申报)
     * @param orgid
     * @param period
     * @return
     */
    public DynamicObjectCollection queryYbnsrDeclaredReport(String orgid, String period){
        // Long.parseLong throws NumberFormatException when orgid is null or not numeric, so
        // callers must pass a numeric id string.
        QFilter filter=new QFilter("org", "=",Long.parseLong(orgid));
        QFilter typefilter=new QFilter("type","=","zzsybnsr");

        // The period must match the pattern yyyy-MM. The first and last days of that month set the
        // bounds, so only declared records whose whole tax period lies inside the month match; a
        // quarterly period that starts before the month or ends after it is excluded.
        Date perioddate = DateUtils.stringToDate(period, "yyyy-MM");
        Date startdate = DateUtils.getFirstDateOfMonth(perioddate);
        Date enddate = DateUtils.getLastDateOfMonth(perioddate);
        QFilter skssqq = new QFilter("skssqq",">=",startdate);
        QFilter skssqz = new QFilter("skssqz","<=",enddate);
        QFilter declarestatus = new QFilter("declarestatus","=","declared");
        // query is used rather than queryOne, so every declared record that matches is returned,
        // not just the first.
        return QueryServiceHelper.query("tcvat_nsrxx", "id,declarestatus", new QFilter[]{filter, typefilter,skssqq, skssqz, declarestatus});

    }

    /**
     * 根据所属期及限报类型查询本期应纳税额/本期应补(退)税额
     *
     * @param orgid
     * @param startdate
     * @param enddate
     * @param typefilter
     * @param deadline
     * @return
     */
    public DynamicObject queryNsrxx(String orgid, Date startdate, Date enddate, QFilter typefilter, String deadline) {
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgid));
        // Both bounds use exact equality. startdate is compared as passed, while enddate goes
        // through DateUtils.trunc first, so the caller's start value must already equal the stored
        // one.
        QFilter skssqq = new QFilter("skssqq", "=", startdate);
        QFilter skssqz = new QFilter("skssqz", "=", DateUtils.trunc(enddate));
        // The taxlimit filter separates monthly and quarterly declarations of the same org and
        // period.
        QFilter taxlimit = new QFilter("taxlimit","=",DEADLINE_TAXLIMIT.get(deadline));
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,bqybtse,yssr", new QFilter[]{filter, typefilter, skssqq, skssqz,taxlimit});
    }

    /**
     * 根据申报表主表ID查询一般纳税人申请表主表信息
     * @param sbbid
     * @return
     */
    public DynamicObjectCollection queryZzsZb(String sbbid){
        // Only form rows whose ewblxh is 1 or 3 are read. Each returned row carries its own ewblxh
        // and ynsehj, plus xse, computed per row as the sum of four sales columns.
        QFilter qFilter =new QFilter("ewblxh", "in", new String[]{"1","3"}).and("sbbid", "=", sbbid);
        return QueryServiceHelper.query("tcvat_ybnsr_zb","ewblxh,ynsehj,(asysljsxse+ajybfjsxse+mdtbfckxse+msxse) as xse",qFilter.toArray());
    }

    /**
     * 根据申报表主表ID查询小规模纳税人申请表主表信息
     * @param sbbid
     * @return
     */
    public DynamicObjectCollection queryXgmZb(String sbbid){
        QFilter qFilter =new QFilter("ewblxh", "in", new String[]{"1","2"}).and("sbbid", "=", sbbid);
        // The sums have no grouping, so the rows with ewblxh 1 and 2 collapse into one combined
        // row holding total bqybtse and total xse.
        return QueryServiceHelper.query("tcvat_xgm_zb","sum(bqybtse) as bqybtse," +
            "(sum(yzzzsbhsxse)+sum(yzzzsbhsxse2)+sum(xssygdysgdzcbhsxse)+sum(msxse)+sum(ckmsxse)) as xse",qFilter.toArray());
    }

    /**
     * 根据申报表ID查询申报表信息
     * @param sbbid
     * @return
     */
    public DynamicObjectCollection queryDeclareReportBySbbid(List<Long> sbbid){
        QFilter filter=new QFilter("id", "in",sbbid);
        return QueryServiceHelper.query("tcvat_nsrxx", "id,riskcontent,declarestatus,paystatus", new QFilter[]{filter});
    }


    /**
     * Returns FALSE without querying when either date is null. Otherwise it reports whether any
     * row exists for the org and the truncated period bounds with a non-null cellkey.
     */
    public Boolean checkTaxFillExist(Long orgid, Date startDate, Date endDate) {
		if (ObjectUtils.anyNull(startDate, endDate)){
			return Boolean.FALSE;
		}
		QFilter orgFilter = new QFilter("org", "=", orgid);
		QFilter startDateFilter = new QFilter("skssqq", "=", DateUtils.trunc(startDate));
		QFilter endDateFilter = new QFilter("skssqz", "=", DateUtils.trunc(endDate));
		QFilter cellKeyFilter = new QFilter("cellkey", "is not null", null);

		return QueryServiceHelper.exists("tcvat_declare_sjyt", new QFilter[]{orgFilter, startDateFilter, endDateFilter, cellKeyFilter});
	}
}
