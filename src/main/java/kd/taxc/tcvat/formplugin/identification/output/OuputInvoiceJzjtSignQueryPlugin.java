/*
 * Supplies the rows of the output invoice sign report as a DataSet built by the query service from
 * filter maps keyed by entity. It applies the same required-field test as the list plugin's search
 * check. If any required filter is empty, it queries with the service's initial filter map plus an
 * id of -1 on "sim_vatinvoice". Otherwise it queries with filters built from the user's choices,
 * and any failure is reported as a business error asking the user to choose again.
 */
package kd.taxc.tcvat.formplugin.identification.output;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvat.business.service.identification.output.OuputInvoiceJzjtSignQueryService;
import kd.taxc.tcvat.common.enums.OutputJzjtSignFieldEnum;

public class OuputInvoiceJzjtSignQueryPlugin extends AbstractReportListDataPlugin {
  private static Log logger = LogFactory.getLog(OuputInvoiceJzjtSignQueryPlugin.class);

  private OuputInvoiceJzjtSignQueryService ouputInvoiceJzjtSignQueryService = new OuputInvoiceJzjtSignQueryService();

  @Override
  public DataSet query(ReportQueryParam reportQueryParam, Object o) {
    FilterInfo filterInfo = reportQueryParam.getFilter();
    try {
      boolean b = filterInfo.getQFilters().stream().anyMatch(e -> {
        OutputJzjtSignFieldEnum fieldEnum = OutputJzjtSignFieldEnum.getInstance(e.getProperty());
        return e.getValue() instanceof QEmptyValue
                && OutputJzjtSignFieldEnum.DEFAULT != fieldEnum
                && !fieldEnum.hasSchemeEmptyFilter();
      });
      Map<String, List<QFilter>> filterMap = ouputInvoiceJzjtSignQueryService.getInitFilterMap();
      filterMap.get("sim_vatinvoice").add(new QFilter("id", "=", -1L));
      // When no required filter is empty, the initial map and its -1 id condition are replaced
      // entirely.
      if (!b) {
        filterMap = ouputInvoiceJzjtSignQueryService.getFilterMap(filterInfo);
      }
      DataSet dataSet = ouputInvoiceJzjtSignQueryService.collectDataSet(filterMap);
      return dataSet;
    } catch (Exception e) {
      // Only the exception message is logged, and the new error replaces it without keeping the
      // cause.
      logger.info("OuputInvoiceJzjtSignQueryPluginError:" + e.getMessage());
      throw new KDBizException(ResManager.loadKDString("查询条件错误，请重新选择。", "OuputInvoiceJzjtSignQueryPlugin_0", "taxc-tcvat", new Object[0]));
    }
  }
}
