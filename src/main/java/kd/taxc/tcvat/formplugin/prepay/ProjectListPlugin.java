/*
 * Shapes the project list when it is shown as a picker (its form id contains "f7"), and adds
 * filters whenever a parent view passes an organisation. In picker mode, beforeCreateListColumns
 * narrows the columns to a fixed whitelist plus the organisation-name columns, and
 * filterContainerInit drops the organisation fast filters; both depend on isF7Page. In every mode,
 * data-provider creation is handed to ProjectService, and setFilter limits rows to the
 * organisation passed by the parent view.
 */
package kd.taxc.tcvat.formplugin.prepay;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvat.business.service.prepay.project.ProjectService;

import org.apache.commons.collections.CollectionUtils;

public class ProjectListPlugin extends AbstractListPlugin
{
	/**
	 * Column keys kept in picker mode. The LinkedHashSet keeps insertion order, but only
	 * membership is tested here, so the grid keeps its own column order.
	 */
	private static final Set<String> f7ShowColumns = new LinkedHashSet<>(Arrays.asList("name", "number","baseproject.name","baseproject.number","projectstatus","prepaytype","levytype",
            "address"));
	public  static final String F7="f7";


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        if (isF7Page()) {
            List<IListColumn> listColumns = args.getListColumns();
            //组织列设为可见，按字段长度排序后追加到末尾
            List<IListColumn> orgs = listColumns.stream().filter(a -> (a.getListFieldKey().contains("org.name"))).peek(a -> a.setVisible(63)).sorted(Comparator.comparingInt(a -> a.getListFieldKey().length())).collect(Collectors.toList());
            // None of the org-name keys are in the whitelist, so this removal drops them. That is
            // why they were copied beforehand. addAll then re-appends them after the whitelisted
            // columns, shortest key first, e.g. "org.name" before "taxorg.name".
            listColumns.removeIf(column -> {
                String listFieldKey = column.getListFieldKey();
                return !f7ShowColumns.contains(listFieldKey);
            });
            listColumns.addAll(orgs);
            args.setListColumns(listColumns);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        if (isF7Page()) {
            // Only the fast filters on org.name and taxorg.name are removed; every other fast
            // filter column stays.
            List<FilterColumn> fastFilterColumns = args.getFastFilterColumns().stream().filter(filter -> "org.name".equals(filter.getFieldName()) || "taxorg.name".equals(filter.getFieldName())).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(fastFilterColumns)) {
                args.getFastFilterColumns().removeAll(fastFilterColumns);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        ProjectService.beforeCreateListDataProvider(args);
    }

    /**
     * Picker mode is detected by a substring match, so any form id containing "f7" counts.
     */
    private boolean isF7Page() {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String formId = listShowParameter.getFormId();
        return formId.contains(F7);
    }

	@Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if(null == e) {
            return;
        }
        List<QFilter> qFilterList = e.getQFilters();
        IFormView  view =getView().getParentView();
        if(null!=view) {
        	Map<String,Object> map=view.getFormShowParameter().getCustomParams();
        	// orgid goes through String.valueOf and then Long.valueOf, so a Long or a numeric
        	// string works (e.g. "1001" becomes 1001L). Anything non-numeric throws
        	// NumberFormatException.
        	Object orgid=map.get("orgid");
        	//主数据组织
        	if(null!=orgid) {
        		 // When the parent supplies an org, rows are limited to that org and closed
        		 // projects are excluded. With no parent view or no orgid, this method adds
        		 // nothing beyond the base filters.
        		 qFilterList.add(new QFilter("org","=",Long.valueOf(String.valueOf(orgid))));
        		 qFilterList.add(new QFilter("projectstatus", "!=", "close"));
        	}
        	}
        

    }
}
