// Stand-in for the shared tax library's provision bill field extension point (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.subplugin.provision;

import java.util.Map;

import kd.taxc.bdtaxr.business.subplugin.provision.args.ProvisionFieldBeforeArgs;

/** Lets an extension add fields to a provision bill before it is created from a draft. */
public interface IProvisionFieldSubPlugin {

    /** The extra bill fields (field -> value) for the draft named in the arguments. */
    Map<String, Object> beforeSave(ProvisionFieldBeforeArgs args);
}
