// Stand-in for the shared tax library's multi-column report page plugin (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareDataServiceHelper;

/**
 * The plugin of the page showing a multi-column report ("bdtaxr_declare_multi"). The page keeps the
 * report's cells in its page cache (CacheUtils: a static cell "table#row#field" -> value, a dynamic
 * row's cell "row#index#column"), keyed as DeclareDataServiceHelper reads them back.
 */
public class MultiDeclarePlugin extends AbstractFormPlugin {

    /**
     * Saves the page's cells into the report stored under the request's id (in its model's tables): a
     * cell already stored under its key gets the new value, any other becomes a static cell. Fails
     * when no report is stored under the id.
     */
    public BaseResult saveClick(IPageCache pageCache, DeclareRequestModel request) {
        MultiTableEnum table = MultiTableEnum.getByReportId(request.getId());
        if (table == null) {
            return BaseResult.fail(ResManager.loadKDString("申报表不存在。", "MultiDeclarePlugin_0", "taxc-bdtaxr-formplugin"));
        }
        String detailTable = table.getDeclareDetailTabled();
        Map<String, DynamicObject> stored = new HashMap<>();
        for (DynamicObject cell : BusinessDataServiceHelper.load(detailTable, "id,cellnumber,dynrowno,index,value",
                new QFilter[]{new QFilter("entryid", "=", request.getId())})) {
            stored.put(DeclareDataServiceHelper.cellKey(cell), cell);
        }
        List<DynamicObject> saved = new ArrayList<>();
        for (Map.Entry<String, String> value : CacheUtils.getInstance().getDataResult(pageCache).entrySet()) {
            DynamicObject cell = stored.get(value.getKey());
            if (cell == null) {
                cell = BusinessDataServiceHelper.newDynamicObject(detailTable);
                cell.set("entryid", request.getId());
                cell.set("cellnumber", value.getKey());
                cell.set("index", 0);
            }
            cell.set("value", value.getValue());
            saved.add(cell);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        return BaseResult.ok();
    }
}
