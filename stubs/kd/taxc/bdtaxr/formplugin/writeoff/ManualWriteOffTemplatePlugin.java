// Stand-in for the shared tax library (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.formplugin.writeoff;

public abstract class ManualWriteOffTemplatePlugin {
}
