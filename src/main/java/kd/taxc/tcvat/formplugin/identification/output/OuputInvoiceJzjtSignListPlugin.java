/*
 * Drives a report list of output invoice rows that can be marked manually, marked automatically or
 * unmarked, and shows the result of each action. The filter panel offers only the tax
 * organizations returned by the service, and a search first checks required filters, then caches
 * the chosen tax organization under "defaultTaxorg" for the auto-sign dialog. beforeDoOperation
 * checks the row selection, and afterDoOperation opens a dialog or calls the service.
 * closedCallBack carries each dialog's answer forward: a chosen product completes a manual sign,
 * and auto-sign parameters start a realtime job whose finished TaskInfo is turned into a summary
 * form.
 */
package kd.taxc.tcvat.formplugin.identification.output;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.adapter.ReportListAdapter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.CalcTaskClick;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.identification.output.OuputInvoiceJzjtSignListService;
import kd.taxc.tcvat.business.service.identification.output.OuputInvoiceJzjtSignTask;
import kd.taxc.tcvat.common.enums.OutputJzjtSignFieldEnum;

import org.apache.commons.lang3.ObjectUtils;

public class OuputInvoiceJzjtSignListPlugin extends AbstractReportFormPlugin {
	private static Log logger = LogFactory.getLog(OuputInvoiceJzjtSignListPlugin.class);

	/**
	 * Form ids of the two sign dialogs and the entity holding products; the BTN_ keys are the
	 * operation keys compared in the operation hooks and reused as close-callback ids.
	 */
	private static final String TCVAT_OUTPUT_SIGN_DIALOG = "tcvat_output_sign_dialog";
	private static final String TCVAT_OUTPUT_AUTOSIGN_DLG = "tcvat_output_autosign_dlg";
	private static final String TCVAT_JZJT_PRODUCT = "tcvat_jzjt_product";
	private static final String BTN_AUTOSIGN = "autosign";
	private static final String BTN_SIGN = "sign";
	private static final String BTN_UNDOSIGN = "undosign";

	/**
	 * One service instance serves every call from this plugin instance.
	 */
	private OuputInvoiceJzjtSignListService ouputInvoiceJzjtSignListService = new OuputInvoiceJzjtSignListService();


	@Override
	public void registerListener(EventObject e) {
		// Lets itemClick receive the "selectall" and "cancelall" toolbar items.
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void getComboItems(String fieldKey, List<ValueMapItem> items) {
		super.getComboItems(fieldKey, items);
	}

	/**
	 * 重写核心组织F7组件
	 *
	 * @param args
	 */
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		// Only the org F7 is narrowed; the list holds the orgs the helper returns for the
		// permitted orgs. On a failed or empty result it stays empty and is still added as the
		// "in" filter.
		if ("bos_org".equals(args.getRefEntityId())) {
			List<Long> list = new ArrayList<>();
			List<Long> permOrgs = ouputInvoiceJzjtSignListService.getAllPermOrgs();
			TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(permOrgs);
			if (result.isSuccess() && !ObjectUtils.isEmpty(result.getData())) {
				list = result.getData();
			}
			args.getCustomQFilters().add(new QFilter("id", "in", list));
		}
	}

	/**
	 * 赋值默认税务组织，一般纳税人，有权限
	 *
	 * @param contInitEvent
	 */
	@Override
	public void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
		//设置默认税务组织
		List<Long> permOrgs = ouputInvoiceJzjtSignListService.getAllPermOrgs();
		// Each general-taxpayer org becomes an id/number/name map, the shape the static
		// getComboItems helper takes.
		List<DynamicObject> ybnsrOrgs = ouputInvoiceJzjtSignListService.getYbnsrOrgs(permOrgs);
		List<Map<String, String>> orgItems = new ArrayList<>();
		ybnsrOrgs.stream().forEach(v -> {
			Map<String, String> item = new HashMap<>(16);
			item.put("id", v.getString("id"));
			item.put("number", v.getString("number"));
			item.put("name", v.getString("name"));
			orgItems.add(item);
		});
		//获取所有税务组织，一般纳税人
		List<ComboItem> comboItems = OuputInvoiceJzjtSignListService.getComboItems(orgItems);
		//默认为第一个
		List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
		// Only the first column named "taxorg" is set up, then the loop stops; with no combo items
		// no default value is set.
		for (int i = 0; i < commonFilterColumns.size(); i++) {
			CommonFilterColumn commFilter = (CommonFilterColumn) commonFilterColumns.get(i);
			String fieldName = commFilter.getFieldName();
			if ("taxorg".equals(fieldName)) {
				commFilter.setComboItems(comboItems);
				if (ObjectUtils.isNotEmpty(comboItems)) {
					commFilter.setDefaultValue(comboItems.get(0).getValue());
				}
				break;
			}
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// "customfilter" holds one entry per custom filter field, each with "FieldName" and
		// "Value" lists.
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
		//保存查询结果界面的税务组织值
		getPageCache().remove("defaultTaxorg");
		// The cached org is removed before this check, so a search without custom filters leaves
		// no stale org. When the list is not empty, get() throws if no entry names "taxorg.id",
		// and the first value must be a String.
		if (ObjectUtils.isNotEmpty(customFiterList)) {
			Map<String, List<Object>> taxorgField = customFiterList.stream().filter(e -> "taxorg.id".equals(e.get("FieldName").get(0))).findFirst().get();
			getPageCache().put("defaultTaxorg", (String) taxorgField.get("Value").get(0));
		}
		// 框架必填为true，加校验
		StringBuilder sb = new StringBuilder();
		// A field is reported only when its value is QEmptyValue, its enum is not DEFAULT and it
		// has no scheme empty filter; for example, two such fields yield "[A][B]" followed by the
		// prompt.
		for (QFilter qFilter : args.getFilterParameter().getQFilters()) {
			String field = qFilter.getProperty();
			OutputJzjtSignFieldEnum fieldEnum = OutputJzjtSignFieldEnum.getInstance(field);
			if (qFilter.getValue() instanceof QEmptyValue
					&& OutputJzjtSignFieldEnum.DEFAULT != fieldEnum
					&& !fieldEnum.hasSchemeEmptyFilter()) {
				String fieldmsg = "[" + fieldEnum.getName().getDescription() + "]";
				sb.append(fieldmsg);
			}
		}

		// Returning before super stops the query from running when any required field is empty.
		if (sb.length() > 0) {
			sb.append(ResManager.loadKDString("请选择“过滤条件”。", "OuputInvoiceJzjtSignListPlugin_5", "taxc-tcvat", new Object[0]));
			getView().showErrorNotification(sb.toString());
			return;
		}

		super.filterContainerSearchClick(args);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (StringUtils.equals(itemKey, "selectall")) {
			ReportList reportlist = getControl("reportlistap");
			int size = reportlist.getReportModel().getRowCount();
			if (size <= 0) {
				return;
			}
			// rangeClosed(1, size) passes indexes 1..size, for example {1, 2, 3} for three rows.
			reportlist.selectRows(IntStream.rangeClosed(1, size).toArray(), 1);
		} else if (StringUtils.equals(itemKey, "cancelall")) {
			ReportList reportlist = getControl("reportlistap");
			reportlist.clearSelection();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		logger.info("===OuputInvoiceJzjtSignListPlugin:beforeDoOperation===starttime:" + System.currentTimeMillis());

		// Only Donothing operations are checked here; any other operation passes through
		// unchanged.
		if (args.getSource() instanceof Donothing) {
			String key = ((AbstractOperate) args.getSource()).getOperateKey();
			ReportList reportlist = getView().getControl("reportlistap");
			int[] rows = reportlist.getEntryState().getSelectedRows();
			// Sign and undo-sign need a selection, and a first selected index of 0 is also treated
			// as no selection; canceling stops the operation before afterDoOperation can use
			// rows[0].
			if ((BTN_SIGN.equals(key) || BTN_UNDOSIGN.equals(key)) && (rows.length < 1 || rows[0] == 0)) {
				getView().showErrorNotification(ResManager.loadKDString("请选择数据。", "OuputInvoiceJzjtSignListPlugin_0", "taxc-tcvat", new Object[0]));
				args.setCancel(true);
				return;

			}
			// A manual sign may cover only one tax organization, because afterDoOperation passes
			// the first row's org for all selected rows.
			if (BTN_SIGN.equals(key)) {
				//手工标识只能选择同一税务组织的数据
				DynamicObjectCollection rowCollection = ReportListAdapter.getSelectedRow(reportlist);
				long taxorg = rowCollection.get(0).getDynamicObject("field_taxorg").getLong("id");
				for (DynamicObject dynamicObject : rowCollection) {
					if (taxorg != dynamicObject.getDynamicObject("field_taxorg").getLong("id")) {
						getView().showErrorNotification(ResManager.loadKDString("请选择同一税务组织的数据。", "OuputInvoiceJzjtSignListPlugin_1", "taxc-tcvat", new Object[0]));
						args.setCancel(true);
						return;
					}
				}
			}
		}

		// Not logged when a check above cancels the operation.
		logger.info("===OuputInvoiceJzjtSignListPlugin:beforeDoOperation===endtime:" + System.currentTimeMillis());
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		logger.info("===OuputInvoiceJzjtSignListPlugin:afterDoOperation===starttime:" + System.currentTimeMillis());
		ReportList reportlist = getView().getControl("reportlistap");
		IReportListModel model = reportlist.getReportModel();
		int[] rows = reportlist.getEntryState().getSelectedRows();
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		// Any other operation key only logs; the sign branch reads the org from the first selected
		// row.
		if (BTN_AUTOSIGN.equals(key)) {
			this.autoSign();
		} else if (BTN_SIGN.equals(key)) {
			this.sign(model.getRowData(rows[0]).getDynamicObject("field_taxorg").getLong("id"), getSelectedInvoiceList());
		} else if (BTN_UNDOSIGN.equals(key)) {
			this.undoSign(getSelectedInvoiceList());
		}
		logger.info("===OuputInvoiceJzjtSignListPlugin:afterDoOperation===endtime:" + System.currentTimeMillis());
	}

	/**
	 * 获取选择列表的子表和主表id
	 *
	 * @return
	 */
	private Map<Long, Long> getSelectedInvoiceList() {
		logger.info("===OuputInvoiceJzjtSignListPlugin:getSelectedInvoiceList===starttime:" + System.currentTimeMillis());
		ReportList reportlist = getView().getControl("reportlistap");
		DynamicObjectCollection rowCollection = ReportListAdapter.getSelectedRow(reportlist);
		//将子表id与主表id放入map，同时作为list进行后续操作
		Map<Long, Long> invoiceidMap = rowCollection.stream().collect(Collectors.toMap(k -> k.getLong("field_subid"), v -> v.getLong("field_mainid"), (m, n) -> m));
		logger.info("===OuputInvoiceJzjtSignListPlugin:getSelectedInvoiceList===endtime:" + System.currentTimeMillis());
		return invoiceidMap;
	}

	/**
	 * 弹出结果页面
	 *
	 * @param formShowParameter 弹出页面
	 * @param msg               “标识成功”等信息
	 */
	private void showResult(FormShowParameter formShowParameter, String msg) {
		// A form from the service is shown with the "generateMessage" callback, so the list
		// refreshes when it closes; with no form, a success notice is shown and the list refreshes
		// at once.
		if (ObjectUtils.isNotEmpty(formShowParameter)) {
			//回调后刷新
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "generateMessage"));
			this.getView().showForm(formShowParameter);
		} else {
			//提示用户标识成功
			getView().showSuccessNotification(msg);
			//刷新界面
			this.getView().refresh();
		}
	}

	/**
	 * 自动标识 弹窗
	 */
	private void autoSign() {
		//弹窗自动标识
		FormShowParameter parameters = new FormShowParameter();
		// The tax org comes from the last search and is null if that search had no custom filter;
		// closing with "autosign" sends the dialog's return data to dispatch.
		parameters.getOpenStyle().setShowType(ShowType.Modal);
		parameters.setFormId(OuputInvoiceJzjtSignListPlugin.TCVAT_OUTPUT_AUTOSIGN_DLG);
		parameters.setShowTitle(true);
		parameters.setCaption(ResManager.loadKDString("自动标识", "OuputInvoiceJzjtSignListPlugin_6", "taxc-tcvat", new Object[0]));
		parameters.setCloseCallBack(new CloseCallBack(this, "autosign"));
		parameters.setCustomParam("taxorg", getPageCache().get("defaultTaxorg"));
		this.getView().showForm(parameters);
	}

	/**
	 * 手工标识 弹窗
	 */
	private void sign(Long taxorg, Map<Long, Long> invoiceidMap) {
		// Checks whether the org has any product with enable "1" and status "C".
		QFilter qFilter = new QFilter("orgid", "=", taxorg).and("enable", "=", "1").and("status", "=", "C");
		boolean exists = QueryServiceHelper.exists(TCVAT_JZJT_PRODUCT, new QFilter[]{qFilter});
		// If so, the user picks a product and closedCallBack finishes the sign. Otherwise the
		// selection is signed at once with a null product.
		if (exists) {
			//弹窗手工标识
			FormShowParameter parameters = new FormShowParameter();
			parameters.getOpenStyle().setShowType(ShowType.Modal);
			parameters.setFormId(OuputInvoiceJzjtSignListPlugin.TCVAT_OUTPUT_SIGN_DIALOG);
			parameters.setShowTitle(true);
			parameters.setCaption(ResManager.loadKDString("手工标识", "OuputInvoiceJzjtSignListPlugin_7", "taxc-tcvat", new Object[0]));
			parameters.setCustomParam("taxorg", taxorg);
			parameters.setCloseCallBack(new CloseCallBack(this, "sign"));
			this.getView().showForm(parameters);
		} else {
			FormShowParameter formShowParameter = ouputInvoiceJzjtSignListService.getSignFormShowParameter(invoiceidMap, null);
			showResult(formShowParameter, ResManager.loadKDString("手工标识成功。", "OuputInvoiceJzjtSignListPlugin_3", "taxc-tcvat", new Object[0]));
		}
	}

	/**
	 * 取消标识
	 */
	private void undoSign(Map<Long, Long> mainInvoiceList) {
		// Undo-sign takes the same sub-to-main id map as manual sign.
		FormShowParameter formShowParameter = ouputInvoiceJzjtSignListService.getUndosignFormShowParameter(mainInvoiceList);
		showResult(formShowParameter, ResManager.loadKDString("取消标识成功。", "OuputInvoiceJzjtSignListPlugin_4", "taxc-tcvat", new Object[0]));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// The selection is read again when the dialog closes, and a non-empty return is taken as
		// the chosen product.
		if (BTN_SIGN.equals(evt.getActionId())) {
			if (ObjectUtils.isNotEmpty(evt.getReturnData())) {
				Map<Long, Long> invoiceidList = this.getSelectedInvoiceList();
				DynamicObject jzjtproduct = (DynamicObject) evt.getReturnData();
				FormShowParameter formShowParameter = ouputInvoiceJzjtSignListService.getSignFormShowParameter(invoiceidList, jzjtproduct);
				showResult(formShowParameter, ResManager.loadKDString("手工标识成功。", "OuputInvoiceJzjtSignListPlugin_3", "taxc-tcvat", new Object[0]));
			}
		} else if (BTN_AUTOSIGN.equals(evt.getActionId())) {
			if (ObjectUtils.isNotEmpty(evt.getReturnData())) {
				// Tagging the parameters with callbackid "autosign" lets taskEndCallBack pick out
				// this job's result.
				HashMap<String, Object> map = (HashMap<String, Object>) evt.getReturnData();
				map.put("callbackid", "autosign");
				this.dispatch(map);
			}
		} else if ("generateMessage".equals(evt.getActionId())) {
			this.getView().refresh();
		}
		// This is a separate if, not part of the chain above, so it is tested for every action id;
		// only a non-blank "taskinfo" JSON string whose task has ended reaches taskEndCallBack.
		if (StringUtil.equals(evt.getActionId(), "taskcloseback")) {
			Object returnData = evt.getReturnData();
			if (returnData == null) {
				return;
			}
			if (returnData instanceof Map) {
				Map<String, Object> result = (Map<String, Object>) returnData;
				if (result.containsKey("taskinfo")) {
					String taskInfoStr = (String) result.get("taskinfo");
					if (StringUtil.isNotBlank(taskInfoStr)) {
						// 获取任务执行结果
						TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
						if (taskInfo.isTaskEnd()) {
							// 任务结束回调
							taskEndCallBack(taskInfo);
						}
					}
				}
			}
		}
	}


	/**
	 * 创建且提交自动标识任务
	 *
	 * @param customParams 发票参数
	 */
	protected void dispatch(Map<String, Object> customParams) {
		// Builds a realtime job that runs OuputInvoiceJzjtSignTask with the dialog parameters, as
		// the current user and in the current language, under a fresh random id. JobForm shows its
		// progress with the "taskcloseback" callback and allows it to move to the background; the
		// name and caption come from overridable hooks that return empty strings here.
		String appId = this.getView().getFormShowParameter().getAppId();
		JobInfo jobInfo = new JobInfo();
		jobInfo.setRunByLang(Lang.get());
		jobInfo.setAppId(appId);
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(getJobName());
		jobInfo.setId(this.getJobId());
		jobInfo.setTaskClassname(this.getTaskClassName());
		// 操作用户
		jobInfo.setRunByUserId(RequestContext.getOrCreate().getCurrUserId());
		jobInfo.setParams(customParams);
		CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
		JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
		jobFormInfo.setCaption(this.getCaption());
		jobFormInfo.setCloseCallBack(closeCallBack);
		jobFormInfo.setCanBackground(true);
		jobFormInfo.setClickClassName(getClickClassName());
		JobForm.dispatch(jobFormInfo, this.getView());
	}

	/**
	 * 任务结束回调
	 */
	protected void taskEndCallBack(TaskInfo taskInfo) {
		String data = taskInfo.getData();
		// The task data is parsed as a JSON map, and only results tagged "autosign" are handled.
		Map<String, Object> customs = SerializationUtils.fromJsonString(data, Map.class);
		String callbackid = (String) customs.get("callbackid");
		if ("autosign".equals(callbackid)) {
			//自动标识提示
			Integer allmatchCount = (Integer) customs.getOrDefault("allmatchCount", 0);
			List<String> failinvoice = (List<String>) customs.get("failinvoice");
			FormShowParameter formShowParameter = null;
			// With no failures, a bos_operationresult form reports allmatchCount successes and 0
			// failures.
			if (failinvoice.isEmpty()) {
				StringBuilder title = new StringBuilder();
				//标识成功{0}条，失败{1}条
				title.append(ResManager.loadKDString("成功", "OuputInvoiceJzjtSignListService_0", "taxc-tcvat", new Object[]{}))
						.append(allmatchCount)
						.append(ResManager.loadKDString("条，失败", "OuputInvoiceJzjtSignListService_1", "taxc-tcvat", new Object[]{}))
						.append(0)
						.append(ResManager.loadKDString("条", "OuputInvoiceJzjtSignListService_2", "taxc-tcvat", new Object[]{}));
				formShowParameter = new FormShowParameter();
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setFormId("bos_operationresult");
				formShowParameter.setShowTitle(true);
				formShowParameter.setCaption(ResManager.loadKDString("提示信息", "OuputInvoiceJzjtSignListService_7", "taxc-tcvat", new Object[]{}));
				formShowParameter.setCustomParam("operateName", "");
				formShowParameter.setCustomParam("title", title.toString());
				formShowParameter.setCustomParam("errorMsg", ResManager.loadKDString("自动标识成功。", "OuputInvoiceJzjtSignListPlugin_2", "taxc-tcvat", new Object[0]));
			} else {
				// The success count is matched minus failed; for example, 10 matched with 3
				// failures gives 7 successes and 3 failures.
				int failCount = failinvoice.size();
				formShowParameter = ouputInvoiceJzjtSignListService.generateMessage("sign", allmatchCount - failCount, failCount, failinvoice);
			}
			// Display errors are logged and not rethrown.
			try {
				showResult(formShowParameter, ResManager.loadKDString("自动标识成功。", "OuputInvoiceJzjtSignListPlugin_2", "taxc-tcvat", new Object[0]));
			} catch (Exception e) {
				logger.error("exception", e);
			}
		}
	}


	/**
	 * 作业名称
	 */
	protected String getJobName() {
		return "";
	}

	/**
	 * 作业标题
	 */
	protected String getCaption() {
		return "";
	}

	/**
	 * 运行的后台服务全名
	 */
	protected String getTaskClassName() {
		return OuputInvoiceJzjtSignTask.class.getName();
	}

	/**
	 * 作业Id
	 */
	protected String getJobId() {
		// A new UUID for each dispatch gives every job a distinct id.
		return UUID.randomUUID().toString();
	}

	/**
	 * 作业结束后回调的类
	 */
	protected String getClickClassName() {
		// Names the click handler class given to the job form.
		return CalcTaskClick.class.getName();
	}


}
