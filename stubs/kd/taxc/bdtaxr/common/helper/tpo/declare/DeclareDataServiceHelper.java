// Stand-in for the shared tax library's declaration report data queries (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * Reads a stored multi-column report. Its cells are rows of the model's detail table (e.g.
 * tpo_declare_detail_tsc): entryid (the report id), cellnumber, dynrowno, index, value. A static
 * cell's key is its cellnumber ("table#row#field"); a dynamic row cell (dynrowno set, e.g.
 * "hszz#1") has cellnumber "row#column" and is keyed "row#index#column", e.g. "fwdzlb_xm#3#hszz",
 * in the data and in its row of the dynamic rows.
 */
public class DeclareDataServiceHelper {

    /**
     * The cells and dynamic rows of report id of the model (a model not stored is told by the
     * main table that holds the report); fails when neither gives a model.
     */
    public static TaxResult<DeclareResponseModel> queryDeclareData(Long modelId, Long id) {
        MultiTableEnum table = MultiTableEnum.getByModelId(modelId);
        if (table == null) {
            table = MultiTableEnum.getByReportId(id);
        }
        if (table == null) {
            return new TaxResult<>(false, ResManager.loadKDString("申报表模型不存在。", "DeclareDataServiceHelper_0", "taxc-bdtaxr-common"), null);
        }
        return new TaxResult<>(true, null, read(table.getDeclareDetailTabled(), id));
    }

    /** A stored cell's key: its cellnumber, or for a dynamic row's cell "row#index#column". */
    public static String cellKey(DynamicObject cell) {
        String number = cell.getString("cellnumber");
        String dynRowNo = cell.getString("dynrowno");
        if (number == null || dynRowNo == null || dynRowNo.trim().isEmpty()) {
            return number;
        }
        int index = cell.getInt("index");
        int hash = number.indexOf('#');
        return hash < 0 ? number + "#" + index : number.substring(0, hash) + "#" + index + number.substring(hash);
    }

    private static DeclareResponseModel read(String detailTable, Long id) {
        Map<String, String> data = new LinkedHashMap<>();
        Map<String, Map<Integer, Map<String, String>>> dynRows = new LinkedHashMap<>();
        for (DynamicObject cell : QueryServiceHelper.query(detailTable, "cellnumber,dynrowno,index,value",
                new QFilter[]{new QFilter("entryid", "=", id)}, "index")) {
            String number = cell.getString("cellnumber");
            String dynRowNo = cell.getString("dynrowno");
            String value = cell.getString("value");
            if (number == null) {
                continue;
            }
            data.put(cellKey(cell), value);
            if (dynRowNo == null || dynRowNo.trim().isEmpty()) {
                continue;
            }
            int index = cell.getInt("index");
            dynRows.computeIfAbsent(dynRowNo, k -> new TreeMap<>()).computeIfAbsent(index, k -> new LinkedHashMap<>()).put(cellKey(cell), value);
        }
        List<DynamicRowModel> dynRowList = new ArrayList<>();
        for (Map.Entry<String, Map<Integer, Map<String, String>>> e : dynRows.entrySet()) {
            DynamicRowModel model = new DynamicRowModel();
            model.setDynRowNo(e.getKey());
            model.setRowList(new ArrayList<>(e.getValue().values()));
            dynRowList.add(model);
        }
        DeclareResponseModel response = new DeclareResponseModel();
        response.setData(data);
        response.setDynRowList(dynRowList);
        return response;
    }
}
