/*
 * Drives a list of records restricted to type "zzstz" and shown newest first. The tax-period
 * search is rewritten so that an upper bound on skssqq is applied to the period end skssqz. The
 * skssqq column is displayed as a start-to-end range. Toolbar operations open a new tcvat_wkpsr
 * tab after a successful "new" and show the workflow chart for exactly one selected record.
 * Clicking a hyperlink loads the row's tcvat_nsrxx record and opens tcvat_wkpsr for its org and
 * period start.
 */
package kd.taxc.tcvat.formplugin.account.wkpsr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

public class TcvatWkpsrQueryListPlugin extends AbstractListPlugin {

	private static Log LOGGER = LogFactory.getLog(TcvatWkpsrQueryListPlugin.class);

	private static final String ORGID_KEY="orgid";
	private static final String NEW = "new";
	private static final String VIEWFLOWCHART = "viewflowchart";

	@Override
	public void registerListener(EventObject e) {
		// This listens to clicks on the "toolbarap" toolbar; the operations themselves are handled
		// in afterDoOperation.
		addItemClickListeners("toolbarap");
	}

	@Override
	public void initialize() {
		BillList billlist = (BillList) this.getControl("billlistap");
		// initialize and filterContainerInit both apply the type filter and id-descending order;
		// the second sets the order on the query filter parameter when the filter container is
		// built.
		QFilter qFilter = new QFilter("type", "=", "zzstz");
		billlist.setFilter(qFilter);
		billlist.setOrderBy("id desc");
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		QFilter typeFilter = new QFilter("type", "=", "zzstz");
		BillList billlist = (BillList) this.getControl("billlistap");
		billlist.setFilter(typeFilter);
		billlist.getQueryFilterParameter().setOrderBy("id desc");
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		Map<String, List<Map<String, List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customList = filterMap.get("customfilter");
		// When the custom filter includes skssqq, its value list is kept in the page cache as JSON
		// under the "skssqq" key.
		if (null != customList && customList.size() > 0) {
			for (Map<String, List<Object>> map : customList) {
				List<Object> fileName = map.get("FieldName");
				int index = fileName.indexOf("skssqq");
				if (index != -1 ) {
					List<Object> valueList = map.get("Value");
					this.getPageCache().put("skssqq",
							SerializationUtils.toJsonString(valueList));
				}
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> resultFilter=new ArrayList<>();
		// recombine splits each filter into simple conditions. A "<" on skssqq becomes skssqz <=
		// the same value, so skssqq < X turns into skssqz <= X, bounding the period end
		// inclusively. Every other condition, including other operators on skssqq, is kept
		// unchanged.
		for(QFilter eQFilter:e.getQFilters()){
			for(QFilter filter:eQFilter.recombine()){
				if("skssqq".equals(filter.getProperty())){
					if("<".equals(filter.getCP())){
						resultFilter.add(new QFilter("skssqz","<=",filter.getValue()));
					}else{
						resultFilter.add(filter);
					}
				}else{
					resultFilter.add(filter);
				}
			}
		}
		// The event's own list is cleared and refilled, because that list is what the list query
		// reads.
		e.getQFilters().clear();
		e.getQFilters().addAll(resultFilter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		OperationResult opResult = evt.getOperationResult();
		String operateKey = evt.getOperateKey();
		if (NEW.equals(operateKey) && opResult.isSuccess()) {
			FormShowParameter param = new FormShowParameter();
			param.setFormId("tcvat_wkpsr");
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(param);
		}
		if (VIEWFLOWCHART.equals(operateKey)) {
			BillList billlist = (BillList) this.getControl("billlistap");
			ListSelectedRowCollection list = billlist.getSelectedRows();
			if (list == null || list.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录。", "TcvatWkpsrQueryListPlugin_1", "taxc-tcvat", new Object[0]));
				return;
			}
			// Primary keys are collected into a set so that several selected rows of the same
			// record count as one; two distinct keys are refused.
			Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
			if (collect.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("暂不支持查看多个流程记录，请选择一条申报记录再操作。", "TcvatWkpsrQueryListPlugin_2", "taxc-tcvat", new Object[0]));
				return;
			}
			OpenStyle openStyle = new OpenStyle();
			openStyle.setShowType(ShowType.MainNewTabPage);
			try {
				// Any exception here is taken to mean the bill has no workflow; it is logged and
				// the user sees a message instead of an error.
				WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), list.get(0).getPrimaryKeyValue(), openStyle);
			}catch (Exception e){
				LOGGER.error(ThrowableHelper.toString(e));
				this.getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "TcvatWkpsrQueryListPlugin_3", "taxc-tcvat", new Object[0]));
			}

		}
	}

	/**
	 * The default hyperlink behaviour is cancelled. The clicked row is loaded as tcvat_nsrxx, and
	 * its org id plus skssqq formatted as yyyy-MM-dd are passed as orgid and taxperiod to a new
	 * tcvat_wkpsr tab.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		args.setCancel(true);
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
		DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcvat_nsrxx");
		Map<String, Object> customParams = new HashMap<>(4);
		customParams.put(ORGID_KEY, object.getDynamicObject("org").getString("id"));
		String startDate = DateUtils.format(object.getDate("skssqq"), "yyyy-MM-dd");
		customParams.put("taxperiod",startDate);
		PageShowCommon.showForm(ShowType.MainNewTabPage, "tcvat_wkpsr", this.getView(), customParams, this);
	}

	public void packageData(PackageDataEvent e) {
		DynamicObject data =e.getRowData();
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
		if("skssqq".equals(columnDesc.getKey())){
			// Only the skssqq column is reformatted: it shows the range from skssqq to skssqz in
			// the current user's date format, and other columns keep their default display.
			String dateFormat = DateUtils.getStartToEndDate(data.getDate("skssqq"),data.getDate("skssqz"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
			e.setFormatValue(dateFormat);
		}

	}
}
