// Stand-in for the shared tax library's declaration and draft header queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.DeclareMainTableQueryDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareMainServiceHelper {

    /**
     * Declarations in the main table (tcvat_nsrxx when none is named) matching the query: org in
     * orgIds, type in types, declarestatus in declareStatus, and a period ending in the month of
     * sbsqz (no later than sbsqz). A null or empty criterion does not restrict.
     */
    public static TaxResult<List<DynamicObject>> queryDeclareMainTable(String mainTable, DeclareMainTableQueryDto dto) {
        List<QFilter> filters = filters(dto, "type");
        String entity = mainTable == null ? "tcvat_nsrxx" : mainTable;
        return new TaxResult<>(true, null, new ArrayList<>(Arrays.asList(
                BusinessDataServiceHelper.load(entity, "id,billno,org,type,skssqq,skssqz,declarestatus,billstatus", filters.toArray(new QFilter[0])))));
    }

    /**
     * Drafts (tpo_declare_main_tsd) matching the query: org in orgIds, templatetype in types, a
     * period ending in the month of sbsqz (no later than it), declarestatus in declareStatus when given.
     */
    public static TaxResult<List<DynamicObject>> queryDraftMainTable(DeclareMainTableQueryDto dto) {
        List<QFilter> filters = filters(dto, "templatetype");
        return new TaxResult<>(true, null, new ArrayList<>(Arrays.asList(
                BusinessDataServiceHelper.load("tpo_declare_main_tsd", "id,billno,org,templatetype,skssqq,skssqz,billstatus", filters.toArray(new QFilter[0])))));
    }

    /** The query's conditions; its types are matched on typeField. */
    private static List<QFilter> filters(DeclareMainTableQueryDto dto, String typeField) {
        List<QFilter> filters = new ArrayList<>();
        if (dto.getOrgIds() != null) {
            filters.add(new QFilter("org", "in", dto.getOrgIds()));
        }
        Date sbsqz = dto.getSbsqz();
        if (sbsqz != null) {
            filters.add(new QFilter("skssqz", ">=", DateUtils.getFirstDateOfMonth(sbsqz)));
            filters.add(new QFilter("skssqz", "<=", DateUtils.getDayLast(sbsqz)));
        }
        if (dto.getTypes() != null && !dto.getTypes().isEmpty()) {
            filters.add(new QFilter(typeField, "in", dto.getTypes()));
        }
        if (dto.getDeclareStatus() != null && !dto.getDeclareStatus().isEmpty()) {
            filters.add(new QFilter("declarestatus", "in", dto.getDeclareStatus()));
        }
        return filters;
    }
}
