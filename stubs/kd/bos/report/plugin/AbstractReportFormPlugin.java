// Stand-in for the host platform's base report form plugin (kd.bos): empty report events that plugins override.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CreateColumnEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public void getComboItems(String fieldKey, List<ValueMapItem> items) {
    }

    public void filterContainerInit(FilterContainerInitEvent event, ReportQueryParam queryParam) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }
}
