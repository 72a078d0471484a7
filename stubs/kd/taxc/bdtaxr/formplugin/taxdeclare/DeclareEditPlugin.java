// Stand-in for the shared tax library's declaration page "bdtaxr_declare_edit" (kd.taxc.bdtaxr): the data it opens with, written from its callers.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.EventObject;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;

/**
 * The declaration page (params orgid, skssqq, skssqz, templatetype, refresh): opened to fetch its data anew (refresh),
 * it shows the template's values for the org and period (the template's formulas over the period's draft sheets) as
 * its cells, kept as "declareData" in its page cache, where the declaration form reads and saves them.
 */
public class DeclareEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = getView().getFormShowParameter();
        if (!Boolean.parseBoolean(String.valueOf(param.getCustomParam("refresh")))) {
            return;
        }
        Map<String, String> values = FormulaService.query(getPageCache(), String.valueOf(param.getCustomParam("templatetype")),
                String.valueOf(param.getCustomParam("orgid")), String.valueOf(param.getCustomParam("skssqq")),
                String.valueOf(param.getCustomParam("skssqz")), true);
        if (!values.isEmpty()) {
            JSONObject declareData = new JSONObject(true);
            declareData.put("data", new TreeMap<>(values));
            getPageCache().put("declareData", declareData.toJSONString());
        }
    }
}
