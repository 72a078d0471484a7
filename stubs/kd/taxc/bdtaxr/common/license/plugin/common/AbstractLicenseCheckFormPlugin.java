// Stand-in for the shared tax library's licence-checked form plugin base (kd.taxc.bdtaxr): working replacement written from the project's callers; its licence check always refuses.
package kd.taxc.bdtaxr.common.license.plugin.common;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * A form that may only be used with a licence of its application. The licence is checked when
 * the form gets its data and before every operation; there is no licence here, so the refusal is
 * shown and every operation is cancelled.
 */
public abstract class AbstractLicenseCheckFormPlugin extends AbstractFormPlugin {

    private boolean refused() {
        String appId = getView().getFormShowParameter() == null ? null : getView().getFormShowParameter().getAppId();
        return LicenseCheckServiceHelper.check(null, null, appId);
    }

    private String refusal() {
        return ResManager.loadKDString("当前应用未获得许可，请确保组织的“许可状态”正确且组织的“统一社会信用代码”与授权一致。",
                "AbstractLicenseCheckFormPlugin_0", "taxc-bdtaxr-common");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (refused()) {
            getView().showErrorNotification(refusal());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (refused()) {
            getView().showErrorNotification(refusal());
            e.setCancel(true);
        }
    }
}
