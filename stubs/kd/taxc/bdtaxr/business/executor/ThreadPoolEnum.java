// Stand-in for the shared tax library's thread pool names (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.executor;

/** The named thread pools work is submitted to (the library keeps one pool per name). */
public enum ThreadPoolEnum {
    DEAFAULT,
    TAXC_TCTB_TASK_HX,
    TAXC_TCVAT_ENGINE_DISPATCH_TASK,
    TAXC_TCVAT_ENGINE_SAVE_DISPATCH_TASK,
    TAXC_TCVAT_ENGINE_SAVE_EX_TASK,
    TAXC_TCVAT_RULE_DISPATCH_TASK,
    TAXC_TCVAT_RULE_EX_TASK
}
