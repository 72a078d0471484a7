/*
 * Intercepts clicks in the app home menu tree and decides whether navigation may proceed. The
 * clicked node is resolved to menu metadata using the "appid" custom parameter of the form. Forms
 * whose id starts with "rim" or "sim", unless they are listed as excluded, open only if a probe
 * call to a remote invoice service succeeds; otherwise a tip is shown and the click is dropped.
 * Every other case goes to the parent handler. The probe runs again on each such click.
 */
package kd.taxc.tcvat.formplugin.apphome;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

public class TcvatBizAppHomePlugin extends BizAppHomePlugin {

    /**
     * Form ids listed here skip the probe even though they begin with "sim", so they always open
     * through the parent handler.
     */
    private Set<String> excloudMenuSet = new HashSet<String>(10) {
        {
            add("sim_vatinvoice_output_sig");
        }
    };

    @Override
    public void treeMenuClick(TreeNodeEvent evt) {
        String checkedNodeID = evt.getNodeId().toString();
        String appID = (String) this.getView().getFormShowParameter().getCustomParam("appid");
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appID, checkedNodeID);
        // If no menu is found for this app and node, the default handling applies, and formId is
        // never dereferenced.
        if (null == menu) {
            super.treeMenuClick(evt);
            return;
        }
        String formId = menu.getFormId();
        if (excloudMenuSet.contains(formId)) {
            super.treeMenuClick(evt);
            return;
        }
        if (formId.startsWith("rim") || formId.startsWith("sim")) {
            if (!this.exists()) {
                getView().showTipNotification(ResManager.loadKDString("系统缺少发票补丁包，请先部署发票云补丁包。", "TcvatBizAppHomePlugin_0", "taxc-tcvat", new Object[] {}));
                return;
            }
            super.treeMenuClick(evt);
        } else {
            super.treeMenuClick(evt);
        }
    }

    public boolean exists() {
        boolean exists = false;
        try {
            // The result of the call is ignored. Only whether it throws matters: any exception
            // leaves exists false.
            DispatchServiceHelper.invokeBizService("imc", "sim", "TitleServiceImpl", "queryTitle", new Object[] {""});
            exists = true;
        } catch (Exception e) {
            logger.error(e);
        }
        return exists;
    }
}
