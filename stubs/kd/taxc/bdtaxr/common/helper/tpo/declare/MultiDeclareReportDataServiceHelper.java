// Stand-in for the shared tax library's multi-column declaration report creation (kd.taxc.bdtaxr): stores the report, its preset cells and the cells its template's formula rows compute.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Creates (or recreates) a multi-column report from a request (a DeclareRequestModel as JSON):
 * the report header in the model's main table (org, templatetype, templateid, skssqq, skssqz,
 * draftpurpose, billno, taxsystem (the request's taxationsys), billstatus "A"; the VAT overview
 * model TSC001 when the request's model is not a stored one), under the request's id or, when the
 * org already has one for the same template, period and purpose, under that one; and the
 * request's preset cells (preData, "table#row#field" -> value) with the cells the template's formula rows
 * (FormulaService) compute from them and from the ZLB values given (extendParams.zlbdatamap) as the report's
 * cells in the detail table, replacing the cells stored before.
 */
public class MultiDeclareReportDataServiceHelper {

    @SuppressWarnings("rawtypes")
    public static TaxResult<Map> create(String requestJson) {
        DeclareRequestModel request = JSON.parseObject(requestJson, DeclareRequestModel.class);
        MultiTableEnum table = MultiTableEnum.getByModelId(request.getModelId());
        if (table == null) {
            table = MultiTableEnum.TSCOO1;
        }
        if (request.getOrgId() == null || request.getSkssqq() == null || request.getSkssqz() == null) {
            return new TaxResult<>(false, ResManager.loadKDString("组织或所属期为空，无法生成申报表。",
                    "MultiDeclareReportDataServiceHelper_0", "taxc-bdtaxr-common"), null);
        }
        Object purpose = request.getExtendParams() == null ? null : request.getExtendParams().get("draftpurpose");
        if (purpose == null && request.getBusinessMap() != null) {
            purpose = request.getBusinessMap().get("draftpurpose");
        }
        QFilter same = new QFilter("org", "=", request.getOrgId())
                .and("templatetype", "=", request.getTemplateType())
                .and("skssqq", "=", DateUtils.stringToDate2(request.getSkssqq()))
                .and("skssqz", "=", DateUtils.stringToDate2(request.getSkssqz()));
        if (purpose != null) {
            same.and("draftpurpose", "=", String.valueOf(purpose));
        }
        DynamicObject main = BusinessDataServiceHelper.loadSingle(table.getDeclareMainTable(), new QFilter[]{same});
        if (main == null) {
            main = BusinessDataServiceHelper.newDynamicObject(table.getDeclareMainTable());
            if (request.getId() != null) {
                main.set("id", request.getId());
            }
            main.set("billstatus", "A");
        }
        main.set("org", request.getOrgId());
        main.set("templatetype", request.getTemplateType());
        main.set("templateid", request.getTemplateId());
        main.set("skssqq", DateUtils.stringToDate2(request.getSkssqq()));
        main.set("skssqz", DateUtils.stringToDate2(request.getSkssqz()));
        main.set("draftpurpose", purpose == null ? null : String.valueOf(purpose));
        if (request.getBillNo() != null) {
            main.set("billno", request.getBillNo());
        }
        if (request.getTaxationsys() != null) {
            main.set("taxsystem", request.getTaxationsys());
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
        Object id = main.getPkValue();

        String detailTable = table.getDeclareDetailTabled();
        DeleteServiceHelper.delete(detailTable, new QFilter[]{new QFilter("entryid", "=", id)});
        Map<String, String> cells = request.getPreData() == null ? new HashMap<>() : new HashMap<>(request.getPreData());
        Object zlb = request.getExtendParams() == null ? null : request.getExtendParams().get("zlbdatamap");
        Map<String, String> given = new HashMap<>();
        if (zlb instanceof Map) {
            ((Map<?, ?>) zlb).forEach((k, v) -> given.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        }
        FormulaService.applyFormulas(request.getTemplateType(), cells, given);
        if (cells != null && !cells.isEmpty()) {
            DynamicObject[] rows = new DynamicObject[cells.size()];
            int i = 0;
            for (Map.Entry<String, String> cell : cells.entrySet()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(detailTable);
                row.set("entryid", id);
                row.set("cellnumber", cell.getKey());
                row.set("index", 0);
                row.set("value", cell.getValue());
                rows[i++] = row;
            }
            SaveServiceHelper.save(rows);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("id", id);
        data.put("billno", main.getString("billno"));
        return new TaxResult<>(true, null, data);
    }
}
