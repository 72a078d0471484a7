/*
 * Reads tax organization data for VAT work: the consolidation scheme that covers an org over a
 * period, per-org taxpayer names and unified social credit codes, and a declaration table
 * flattened to key-value pairs. The name and code lookups both go through queryTaxcOrgByIds. That
 * method turns a failed or empty service result into an empty list, so those lookups return empty
 * maps rather than failing.
 */
package kd.taxc.tcvat.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.MapToTableUtils;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections4.CollectionUtils;

public class CommonFacility {
    private static final String TCTB_ORG_GROUP_LATEST= "tctb_org_group_latest";


    /**
     * Long.valueOf throws NumberFormatException when orgid is null or not numeric. The query
     * fetches only the id of the first match, then loads the full scheme object by that id. If no
     * scheme fits all the filters, it raises a KDBizException instead of returning null.
     */
    public static DynamicObject getOrgGroup(String orgid, String startdate, String enddate){
        Date start=DateUtils.stringToDate2(startdate);
        Date end=DateUtils.stringToDate2(enddate);
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter orgidFilter = new QFilter("orgrow.orgid", "=", Long.valueOf(orgid));
        QFilter declaration=new QFilter("orgrow.declaration","=","2");
        QFilter typeFilter = new QFilter("taxtype", "=", "zzs");
        //有效期
        QFilter startFilter = new QFilter("effectdate", "<=", start);
        // Together with startFilter, this admits only a scheme valid over the whole period: it
        // must take effect on or before the start and either never expire or expire on or after
        // the end. A scheme that expires before the period ends is rejected.
        QFilter endFilter = new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", end));
        DynamicObject orgGroup = QueryServiceHelper.queryOne(TCTB_ORG_GROUP_LATEST, "id", new QFilter[]{declaration,statusFilter, orgidFilter, typeFilter, startFilter, endFilter});
        if(orgGroup!=null){
            return BusinessDataServiceHelper.loadSingle(orgGroup.get("id"),TCTB_ORG_GROUP_LATEST);
        }else {
            throw new KDBizException(ResManager.loadKDString("该申报组织未查询到可用的汇总方案。", "YbhzZlbCalculateService_1", "taxc-tcvat"));
        }
    }

    /**
     * The result maps each org id, as a string, to the taxpayer name on its first entry row. Orgs
     * without entry rows are left out, so the map can hold fewer keys than orgIds.
     */
    public static Map<String,String> queryNsrmc(List<Long> orgIds, Long taxationsysId){
        List<DynamicObject> taxResult = queryTaxcOrgByIds(orgIds, taxationsysId);
        Map<String, String> retyrnMap = new HashMap<>(8);
        if(CollectionUtils.isNotEmpty(taxResult)){
            for (DynamicObject datum : taxResult) {
                DynamicObjectCollection entryentity = datum.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isNotEmpty(entryentity)) {
                    retyrnMap.put(datum.getString("id"), entryentity.get(0).getString("entry_taxpayer"));
                }
            }
        }
        return retyrnMap;
    }

    /**
     * This mirrors queryNsrmc but reads the unified social credit code from the first entry row.
     * Orgs without entry rows are likewise omitted.
     */
    public static Map<String,String> queryNsrsbh(List<Long> orgIds, Long taxationsysId){
        List<DynamicObject> taxResult = queryTaxcOrgByIds(orgIds, taxationsysId);
        Map<String, String> retyrnMap = new HashMap<>(8);
        if(CollectionUtils.isNotEmpty(taxResult)){
            for (DynamicObject datum : taxResult) {
                DynamicObjectCollection entryentity = datum.getDynamicObjectCollection("entryentity");
                if (CollectionUtils.isNotEmpty(entryentity)) {
                    retyrnMap.put(datum.getString("id"), entryentity.get(0).getString("entry_unifiedsocialcode"));
                }
            }
        }
        return retyrnMap;
    }

    /**
     * Returns the service data only when the call succeeded and the data is non-null. In every
     * other case it returns a new empty list, so callers never receive null.
     */
    public static List<DynamicObject> queryTaxcOrgByIds(List<Long> orgIds, Long taxationsysId) {
        TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByIds(orgIds, taxationsysId);
        if (taxResult.isSuccess() && taxResult.getData() != null) {
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

    /**
     * 查询指定申报表的数据并转为键值映射
     * @param orgId
     * @param type
     * @param startDate
     * @param endDate
     * @return 申报表数据，未查到时为空映射
     */
    public static Map<String, String> queryYbnsrData(String orgId, String type, String startDate, String endDate) {
        DynamicObject dyo = YbnsrService.queryYbnsr(orgId, type, startDate, endDate, new HashMap<>());
        if(dyo == null){
            return new HashMap<>();
        }
        String id =dyo.getString("id");
        // The header id selects this declaration's table rows. These are then flattened for the
        // same type into the returned map.
        Map<String, DynamicObjectCollection> map = YbnsrService.queryYbnsrTable(type, id, orgId, new HashMap<>());
        return MapToTableUtils.tableToMap(map, type);
    }

}
