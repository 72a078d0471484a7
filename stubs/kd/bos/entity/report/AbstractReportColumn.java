// Stand-in for the host platform's report column base (kd.bos).
package kd.bos.entity.report;

public abstract class AbstractReportColumn {
}
