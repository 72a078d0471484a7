// Stand-in for the shared tax library's declaration message types (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQType {
    /** A declaration was submitted, audited or withdrawn. */
    DECLARE
}
