// Stand-in for the shared tax library's default provision bill field extension (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.subplugin.provision.impl;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.business.subplugin.provision.IProvisionFieldSubPlugin;
import kd.taxc.bdtaxr.business.subplugin.provision.args.ProvisionFieldBeforeArgs;

/** Used when no extension is registered: adds no fields of its own. */
public class DefaultProvisionFieldSubPlugin implements IProvisionFieldSubPlugin {

    @Override
    public Map<String, Object> beforeSave(ProvisionFieldBeforeArgs args) {
        return new HashMap<>(16);
    }
}
