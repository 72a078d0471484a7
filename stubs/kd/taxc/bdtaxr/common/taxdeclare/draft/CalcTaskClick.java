// Stand-in for the shared tax library's job-notification click handler (kd.taxc.bdtaxr): only its class name is used (as a job form's click class).
package kd.taxc.bdtaxr.common.taxdeclare.draft;

public class CalcTaskClick {
}
