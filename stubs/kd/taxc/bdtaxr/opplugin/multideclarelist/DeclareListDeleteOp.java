// Stand-in for the shared tax library (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.opplugin.multideclarelist;

public abstract class DeclareListDeleteOp {
}
