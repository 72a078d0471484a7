// Stand-in for the shared tax library's draft second-step task service base (kd.taxc.bdtaxr): written from its subclass and the draft wizard.
package kd.taxc.bdtaxr.formplugin.taxdeclare.task.impl;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

/**
 * Work a draft wizard runs as a task by operation key (e.g. before its last step, or "save");
 * subclasses add their own keys. The base knows "save" and lets every other key pass.
 */
public class SecondDraftReportTaskService {
    private IFormView view;

    /** The draft form the work runs for. */
    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The draft form's page cache. */
    public IPageCache getPageCache() {
        return view == null ? null : view.getPageCache();
    }

    public BaseResult execute(String operateKey, Map<String, Object> params) {
        if ("save".equals(operateKey)) {
            return save(params);
        }
        return BaseResult.ok();
    }

    /** Saves the draft's reports; nothing of the base's own to save. */
    public BaseResult save(Map<String, Object> params) {
        return BaseResult.ok();
    }
}
