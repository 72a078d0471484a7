// Stand-in for the shared tax library's report page plugin of "bdtaxr_declare_old" (kd.taxc.bdtaxr): its save, written from its callers.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * The report page embedded in a draft's step (params orgid, skssqq, skssqz, templatetype): its "save" stores the
 * report of the org, template and period (tcvat_nsrxx, made if there is none) with the cells the page shows (with
 * ParentCache=true, its root page's cache).
 */
public class DeclareOldPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (!"save".equals(args.getOperateKey())) {
            return;
        }
        FormShowParameter param = getView().getFormShowParameter();
        String orgid = String.valueOf(param.getCustomParam("orgid"));
        String skssqq = String.valueOf(param.getCustomParam("skssqq"));
        String skssqz = String.valueOf(param.getCustomParam("skssqz"));
        String type = String.valueOf(param.getCustomParam("templatetype"));
        DynamicObject stored = YbnsrService.queryYbnsr(orgid, type, skssqq, skssqz, null);
        DynamicObject declare = stored != null ? BusinessDataServiceHelper.loadSingle(stored.get("id"), "tcvat_nsrxx")
                : BusinessDataServiceHelper.newDynamicObject("tcvat_nsrxx");
        if (stored == null) {
            declare.set("org", Long.parseLong(orgid));
            declare.set("type", type);
            declare.set("skssqq", DateUtils.stringToDate2(skssqq));
            declare.set("skssqz", DateUtils.stringToDate2(skssqz));
            declare.set("billno", DeclareServiceHelper.generateSBBNo("tcvat_nsrxx"));
            declare.set("billstatus", "A");
            declare.set("declarestatus", "editing");
            declare.set("datatype", "1");
        }
        declare.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{declare});
        Map<String, String> values = CacheUtils.getInstance().getDataResult(cellCache(getView()));
        AbstractDeclareReportPluginNew.saveCells(declare.getString("id"), values, Collections.emptySet());
    }

    /** Where a report page keeps its cells: its own page cache, or its root page's when opened with ParentCache=true. */
    public static IPageCache cellCache(IFormView page) {
        FormShowParameter param = page.getFormShowParameter();
        return "true".equals(String.valueOf(param.getCustomParam("ParentCache")))
                ? page.getView(param.getRootPageId()).getPageCache() : page.getPageCache();
    }
}
