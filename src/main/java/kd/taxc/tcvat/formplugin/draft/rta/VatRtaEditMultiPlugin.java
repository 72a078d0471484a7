/*
 * Drives an edit form in a declaration-report framework for the tcvat_rta_query bill. It limits
 * the org picker to organizations the service returns for the current user, app and entity. When
 * org, skssqq or skssqz change, it recomputes the period, reloads data and assigns a bill number.
 * Bill numbers come from an existing declare-main record matching the page-cached orgid, template
 * type and period, otherwise from the cached "billno" or a newly generated one. After successful
 * operations it opens linked lists, runs jtd operations on tcvat_rta_query and keeps the
 * generatebusinessdoc field in step, using page-cache keys "orgid", "billno", "skssqq" and
 * "skssqz" as shared state between handlers.
 */
package kd.taxc.tcvat.formplugin.draft.rta;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiPlugin;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.vatrta.VatRtaService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Implements BeforeF7SelectListener so that the same instance can be registered on the org control
 * and filter its lookup list.
 */
public class VatRtaEditMultiPlugin extends AbstractDeclareReportMultiPlugin implements BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(VatRtaEditMultiPlugin.class);
	private static final String ID = "id";
	private static final String ORG = "org";

	/**
	 * All org, bill and link-query lookups go through this instance, which lives as long as the
	 * plugin.
	 */
	private final VatRtaService service = new VatRtaService();
	/**
	 * One of the two template types getTemplateType can return; the other is "VAT_RTA".
	 */
	public static final String VAT_RTA_HZ = "VAT_RTA_HZ";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The org control must be a BasedataEdit for this cast to work; registering here makes
		// beforeF7Select run before its selection list opens.
		BasedataEdit org = getView().getControl(ORG);
		org.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public String getSubmitMainTable() {
		return "tcvat_rta_query";
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Only the org field is filtered: its candidates are narrowed to ids in the list the
		// service returns for this user, app and entity.
		String name = evt.getProperty().getName();
		if (ORG.equals(name)) {
			long userId = RequestContext.get().getCurrUserId();
			String entityid = this.getView().getEntityId();
			String appid = this.getView().getFormShowParameter().getAppId();
			List<Long> orgList = service.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
			evt.getCustomQFilters().add(new QFilter(ID, "in", orgList));
		}
	}

		/**
		 * Computes skssqq and skssqz for an org. Without a "date" entry in customParams it asks
		 * PeriodService for the previous period relative to now; with one, for the period
		 * containing that date.
		 */
		public void initPeriod(IDataModel model,IPageCache pageCache,String orgId,Map<String,Object> customParams) {
			Date date=null;
			if(customParams!=null) {
				date = (Date)customParams.get("date");			
			}
			Map<String, Date> nssb;
			if (date == null) {
				nssb = PeriodService.getPreTaxPeriod("nssb", orgId, new Date());
			} else {
				nssb = PeriodService.getNowTaxPeriod("nssb", orgId, date);
			}
	
			Date startDate = nssb.get("startDate");
			Date endDate = nssb.get("endDate");
			
			// The end date passes through DateUtils.getLastDateOfMonth2 before it is stored.
			endDate = DateUtils.getLastDateOfMonth2(endDate);

	        
	        // Both the model fields and the page cache (as formatted strings) are written, so
	        // later cache readers see the same period as the form.
	        model.setValue("skssqq",startDate);
	        model.setValue("skssqz",endDate);
	        pageCache.put("skssqq", DateUtils.format(startDate));
	        pageCache.put("skssqz", DateUtils.format(endDate));
		}

	@Override
	protected boolean checkArgsBeforeOpenInnerPage() {
		return true;
	}

	@Override
	protected boolean isDefaultOrg() {
		return false;
	}

	@Override
	public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
		if (orgid == null || skssqq == null || skssqz == null) {
			return false;
		}
		return true;
	}

	@Override
	protected String getModelNumber() {
		return MultiTableEnum.TSD001.getModel();
	}

	@Override
	protected String[] getTaxLimits() {
		return new String[] { "month", "season" };
	}

	@Override
	public void init() {
		// A draft number is generated only when billno is still blank and both dates are set;
		// getDraftNumber needs both dates to look up or create a number.
		if (StringUtils.isBlank(getModel().getValue("billno"))
				&& getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null) {
			getDraftNumber(DateUtils.format((Date) getModel().getValue("skssqq")), DateUtils.format((Date) getModel().getValue("skssqz")));
		}
		// When "cache_sbbid" is cached, the form is bound to that record id and its
		// generatebusinessdoc flag is copied from the stored record; the value must parse as a
		// long.
		String id = (String) this.getPageCache().get("cache_sbbid");
		if (StringUtils.isNotBlank(id)) {
			getModel().setValue(ID, id);
			DynamicObject vatRta = service.loadSingleVatRta(Long.parseLong(id));
			if (vatRta != null) {
				getModel().setValue("generatebusinessdoc", vatRta.get("generatebusinessdoc"));
			}
		}

	}

	@Override
	protected void doAfterSuccessSave() {
		// After saving, the record is re-read by billno so ID and generatebusinessdoc reflect what
		// was persisted; newjtd, deletejtd, checkjtd and viewflowchart all act on this ID.
		super.doAfterSuccessSave();
		String billno = (String) getModel().getValue("billno");
		DynamicObject dyo = service.queryOneVatRtaByBillno(billno);
		if (dyo != null) {
			getModel().setValue(ID, dyo.get(ID));
			getModel().setValue("generatebusinessdoc", dyo.get("generatebusinessdoc"));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// Nothing below runs for a missing or failed result, so every branch starts from a
		// successful operation.
		if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
			return;
		}
		String operateKey = args.getOperateKey();
		FormOperate operate = (FormOperate) args.getSource();
		String entityId = operate.getEntityId();
		String operateName = operate.getOperateName().getLocaleValue();
		// The three link-query operations share a guard: they need org, both dates and a non-blank
		// taxpayertype from TaxDeclareHelper, and otherwise return without any message.
		if ("viewjtdraft".equals(operateKey) || "viewsbb".equals(operateKey) || "viewsjjnd".equals(operateKey)) {
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			Date skssqq = (Date) getModel().getValue("skssqq");
			Date skssqz = (Date) getModel().getValue("skssqz");
			if (org == null || skssqq == null || skssqz == null) {
				return;
			}
			Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(org.getString("id"), skssqq, skssqz);
			String taxpayertype = (String) taxPayerTypeMap.get("taxpayertype");
			if (StringUtils.isBlank(taxpayertype)) {
				return;
			}
			if ("viewjtdraft".equals(operateKey)) {
				// The draft template is built from the taxpayer type, e.g. taxpayertype "T" gives
				// "draft_T_sjjt", and is also passed to the opened list as a custom parameter.
				String templatetype = "draft_" + taxpayertype + "_sjjt";
				List<Long> ids = service.querySjjtDraftIds(org.getLong("id"), templatetype, skssqq, skssqz);
				Map<String, Object> cusMap = new HashMap<>();
				cusMap.put("draftpurpose", "sjjt");
				cusMap.put("templatetype", templatetype);
				showJointSearch("tcvat_sjjt_draft_query", ids, cusMap);
				// The operation log entry uses the billno held in the page cache, not the model
				// field.
				OperatorDialogUtils.operateDialog("VAT_RTA", entityId, operateName,
						String.format(ResManager.loadKDString("编码为%s的查看计提底稿成功",
								"VatRtaEditMultiPlugin_4", "taxc-tcvat"), this.getPageCache().get("billno")));
			} else if ("viewsbb".equals(operateKey)) {
				List<Long> ids = service.querySbbIds(org.getLong("id"), taxpayertype, skssqq, skssqz);
				showJointSearch("tcvat_zzs_declare_list", ids, Collections.emptyMap());
				OperatorDialogUtils.operateDialog("VAT_RTA", entityId, operateName,
						String.format(ResManager.loadKDString("编码为%s的查看申报表成功", "VatRtaEditMultiPlugin_5", "taxc-tcvat"),
								this.getPageCache().get("billno")));
			} else {
				List<Long> ids = service.queryPayRecordIds(org.getLong("id"), taxpayertype, skssqq, skssqz);
				Map<String, Object> customParams = new HashMap<>();
				customParams.put("menu", "pay");
				showJointSearch("bdtaxr_pay_record", ids, customParams);
				OperatorDialogUtils.operateDialog("VAT_RTA", entityId, operateName,
						String.format(ResManager.loadKDString("编码为%s的查看税金缴纳单成功",
								"VatRtaEditMultiPlugin_6", "taxc-tcvat"), this.getPageCache().get("billno")));
			}
			return;
		} else if ("viewflowchart".equals(operateKey)) {
			// The flowchart opens in a new main tab; any exception from the workflow service is
			// logged and shown as an error notification instead of propagating.
			OpenStyle openStyle = new OpenStyle();
			openStyle.setShowType(ShowType.MainNewTabPage);
			try {
				WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), this.getModel().getValue(ID), openStyle);
				OperatorDialogUtils.operateDialog("VAT_RTA", entityId, operateName, String.format(ResManager.loadKDString("编码为%s的查看流程图成功", "VatRtaEditMultiPlugin_7", "taxc-tcvat"), this.getPageCache().get("billno")));
			}
			 catch(Exception e) {
				 logger.error(e);
				this.getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "VatRtaEditMultiPlugin_0", "taxc-tcvat"));
			
			} 
		} else if ("newjtd".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
			// Re-runs the same operation key directly on tcvat_rta_query for the current ID; on
			// failure the result is shown and generatebusinessdoc is left unchanged.
			OperationResult operationResult = OperationServiceHelper.executeOperate(args.getOperateKey(),"tcvat_rta_query", new Object[]{getModel().getValue(ID)},OperateOption.create());
			if (!operationResult.isSuccess()) {
				this.getView().showOperationResult(operationResult);
				return;
			}
			String msg = service.processJtdMsg(operationResult, entityId, operateName);
			if (StringUtils.isNotBlank(msg)) {
				this.getView().showSuccessNotification(msg);
			}
			// Set only after the backend operation succeeded, so the flag follows what was
			// actually generated.
			getModel().setValue("generatebusinessdoc", Boolean.TRUE);
		} else if (("deletejtd".equals(operateKey)) && args.getOperationResult().isSuccess()) {
			// Mirrors the newjtd branch, but a success clears generatebusinessdoc instead of
			// setting it.
			OperationResult operationResult = OperationServiceHelper.executeOperate(args.getOperateKey(),
					"tcvat_rta_query", new Object[] { getModel().getValue(ID) },
					OperateOption.create());
			if (!operationResult.isSuccess()) {
				this.getView().showOperationResult(operationResult);
				return;
			}
			String msg = service.processJtdMsg(operationResult, entityId, operateName);
			if (StringUtils.isNotBlank(msg)) {
				this.getView().showSuccessNotification(msg);
			}
			getModel().setValue("generatebusinessdoc", Boolean.FALSE);
		} else if (StringUtil.equals(operateKey, "checkjtd")) {
			if (args.getOperationResult().isSuccess()) {
				Object id = getModel().getValue(ID);
				if (ObjectUtils.isNotEmpty(id)) {
					DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "tcvat_rta_query");
					String appId = this.getView().getFormShowParameter().getAppId();
					ListShowParameter parameter = service.getProvistonBillPageParameter(appId,
							dynamicObject.getString("org.id"), dynamicObject.getString("taxsystem.id"), dynamicObject.getString("billno"), String.join(",", Lists.newArrayList("001", "006", "019", "020")));
					this.getView().showForm(parameter);
					String billEntity = dynamicObject.getDataEntityType().getName();
					String operateDescription = String.format(ResManager.loadKDString("编码:%s查看计提单成功。",
							"VatRtaEditMultiPlugin_1", "taxc-tcvat"), getModel().getValue("billno"));
					OperatorDialogUtils.operateDialog("zzs", billEntity, operateName,
							operateDescription);
				} else {
					String operateDescription = String.format(ResManager.loadKDString("编码:%s查看计提单失败。",
							"VatRtaEditMultiPlugin_2", "taxc-tcvat"), getModel().getValue("billno"));
					OperatorDialogUtils.operateDialog("zzs", entityId, operateName,
							operateDescription);
				}
			}
		} else {
			// Only operation keys not handled above reach the superclass; the handled ones never
			// call it.
			super.afterDoOperation(args);
		}
	}

	/**
	 * 显示联查页面
	 * @param entityName 联查单据标识
	 * @param linkQueryPkIds 联查参数单据id
	 * @param customParams 自定义参数
	 */
	private void showJointSearch(String entityName, List<Long> linkQueryPkIds, Map<String, Object> customParams) {
		// A null or empty id list shows a "no data" notification instead of opening the target
		// list.
		if (CollectionUtils.isNotEmpty(linkQueryPkIds)) {
			this.getView().showForm(service.getJointSearchParameter(entityName, linkQueryPkIds, customParams));
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("查无数据。", "VatRtaListPlugin_3", "taxc-tcvat"));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		// Nothing happens without an app id or a change set. Any other property change with no org
		// selected only shows a notification, and init is not reached.
		String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
		ChangeData[] changeData = args.getChangeSet();
		if (appid == null || changeData == null || changeData.length == 0) {
			return;
		}
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (null == org) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "VatRtaEditMultiPlugin_3", "taxc-tcvat"));
			return;
		}
		// An org change while either date is missing only caches the new org id and returns before
		// init.
		if (args.getProperty().getName().equals(ORG)) {
			if (getModel().getDataEntity().getDate("skssqq") == null
					|| getModel().getDataEntity().getDate("skssqz") == null) {
				this.getPageCache().put("orgid",
						getModel().getDataEntity().getString("org.id"));
				return;
			}
			// 组织变更处理，进行权限校验
			String orgid;
			// If the org was cleared, the permission check uses the previous org's id, taken from
			// the change's old value.
			Object newValue = changeData[0].getNewValue();
			if (StringUtils.isBlank(newValue) && null != changeData[0].getOldValue()) {
				orgid = ((DynamicObject) changeData[0].getOldValue()).get(ID).toString();
			} else {
				orgid = org.getString(ID);
			}
			boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid,
					TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());

			if (checkResult) {
				// 权限校验未通过，清空数据
				getModel().beginInit();
				getModel().setValue("org", null);
				getModel().endInit();
				this.getView().updateView("org");
				return;
			}
			// After a passing check the new org id is cached, and the old org id (or null) is
			// cached under "oldorgid".
			orgid = org.getString(ID);
			this.getPageCache().put("orgid",orgid);
			DynamicObject oldValueObj = (DynamicObject) changeData[0].getOldValue();
			this.getPageCache().put("oldorgid", null == oldValueObj ? null : oldValueObj.getString(ID));
			// The form is detached from any previously loaded record before the period and data
			// are reloaded for the new org.
			getModel().setValue(ID, null);
			getModel().setValue("generatebusinessdoc", false);
			getModel().setValue("billstatus", "A");
			// Null custom params make initPeriod pick the previous period relative to today.
			initPeriod(getModel(), this.getPageCache(), orgid, null);
			if (getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null) {
				// The cached billno is dropped first because createNumber reuses any cached value;
				// otherwise the old org's number would be kept.
				this.getPageCache().remove("billno");
				loadData(getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"), Boolean.FALSE,
						Boolean.FALSE);
				getDraftNumber(DateUtils.format(getModel().getDataEntity().getDate("skssqq")), DateUtils.format(getModel().getDataEntity().getDate("skssqz")));
			}
		}
		if (args.getProperty().getName().equals("skssqq") || args.getProperty().getName().equals("skssqz")) {
			// A change to either date recomputes the full period around the newly entered date.
			propertyChangedSq(args.getProperty().getName(),org.getString(ID));
		}
		// Runs on every handled change, so billno and the cache_sbbid binding are refreshed
		// afterwards.
		init();
	}

	/**
	 * Uses the value just entered in the changed date field as the anchor date, so initPeriod
	 * looks up the period containing it rather than the previous one.
	 */
	private void propertyChangedSq(String propertyName,String orgId) {
		Map<String,Object> customParams = new HashMap<String,Object>();
		customParams.put("date", getModel().getValue(propertyName));
		initPeriod(getModel(), this.getPageCache(), orgId, customParams);
		if (getModel().getValue("skssqq") != null && getModel().getValue("skssqz") != null) {
			// Clears the cached billno for the same reason as on an org change, so a number is
			// looked up or created for the new period.
			this.getPageCache().remove("billno");
			loadData(getModel().getDataEntity().getDate("skssqq"), getModel().getDataEntity().getDate("skssqz"), Boolean.FALSE,
						Boolean.FALSE);
			getDraftNumber(DateUtils.format((Date) getModel().getValue("skssqq")), DateUtils.format((Date) getModel().getValue("skssqz")));
			}
	}

	

	private void getDraftNumber(String sksqq, String sksqz) {
		// Returns an existing record's billno for the cached org, template type and period, or
		// else a cached or newly generated number; it may be null if org or a date is missing.
		String billno = getBillNumber(sksqq,sksqz);
		getModel().setValue("billno", billno);
		// billno 的变化不标记为数据已修改
		this.getModel().setDataChanged(false);
		// The page cache is kept equal to the model value, because createNumber and the operation
		// log entries read billno from the cache.
		this.getPageCache().put("billno", billno);		
	}

	@Override
	public String getTaxType() {
		return null;
	}

	/**
	 * Picks the template type for the current org and period. An existing VAT_RTA or VAT_RTA_HZ
	 * record for exactly this period wins, taking the first row returned.
	 */
	public String getTemplateType() {
		try {
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			Date startDate = (Date) getModel().getValue("skssqq");
			Date endDate = (Date) getModel().getValue("skssqz");
			if(org==null || startDate == null || endDate == null){
				return "VAT_RTA";
			}
			List<String> templatetypes = Arrays.asList("VAT_RTA", VAT_RTA_HZ);
			QFilter qf = new QFilter("org","=",org.getLong(ID)).and("templatetype", "in",templatetypes).and("skssqq","=",startDate).and("skssqz","=",endDate);
			DynamicObjectCollection query = QueryServiceHelper.query(MultiTableEnum.TSD001.getDeclareMainTable(), "id,skssqq,skssqz,billno,billstatus,templatetype", new QFilter[] {qf});
			if (CollectionUtils.isNotEmpty(query)) {
				return query.get(0).getString("templatetype");
			}
			// With no existing record, VAT_RTA_HZ is chosen only when declareType and the plan's
			// summaryway are both "2"; a missing plan gives summaryway "", so e.g. declareType "2"
			// with no plan yields "VAT_RTA".
			Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(org.getString(ID), startDate, endDate);
			String declareType = (String) taxPayerTypeMap.get("declareType");
			DynamicObject hzplan = OrgUtils.getOrgDeclarePlan(Long.parseLong(org.getString(ID)), startDate, endDate);
			
			String summaryway = hzplan==null?"":hzplan.getString("summaryway");
			if(!"2".equals(declareType) || !"2".equals(summaryway)) {
				return "VAT_RTA";
			}
			return VAT_RTA_HZ;
		} catch(Exception e) {
			String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
			logger.error("获取模板报错:{}",exceptionStackTraceMessage);
			return "VAT_RTA";
		}
	}

	@Override
	public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
		return ;
	}

	@Override
	protected Map<String, String> getBizParams() {
		// The returned map is always empty; the call's effect is refreshing billno in the model
		// and page cache before a declare request is built.
		HashMap<String, String> bizParamsMap = new HashMap<>(1);
		getDraftNumber(DateUtils.format((Date) getModel().getValue("skssqq")), DateUtils.format((Date) getModel().getValue("skssqz")));
		return bizParamsMap;
	}

	@Override
	protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
		// The framework's extendParams is reused when present and created otherwise, then the
		// taxpayer and declare types for the current org and period are added.
		Map<String, Object> extendParams = requestModel.getExtendParams();
		if (extendParams == null) {
			extendParams = new HashMap<>(1);
		}
		extendParams.putAll(getBizParams());
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		// The org is read from the model without a null check, so an org must already be selected
		// when this runs.
		Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(org.getString(ID), (Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"));
		String taxPayerType = (String) taxPayerTypeMap.get("taxpayertype");
		extendParams.put("taxPayerType", taxPayerType);
		extendParams.put("declareType", taxPayerTypeMap.get("declareType"));
		requestModel.setExtendParams(extendParams);
		return requestModel;
	}

	@Override
	protected Long getCustomOrg(Map<String, Object> customParams) {
		IFormView view = this.getView();
		IFormView parentView = view.getParentView();
		Long orgId = RequestContext.get().getOrgId();
		if((parentView instanceof ListView)){
			ListView pView = (ListView)parentView;
			List<Object> orgFilter = pView.getControlFilters().getFilter("org.id");
			if(CollectionUtils.isNotEmpty(orgFilter) && StringUtils.isNotBlank((String)orgFilter.get(0))) {
				orgId = Long.valueOf((String)orgFilter.get(0));
			}
		}
		long userId = RequestContext.get().getCurrUserId();
		String entityid = this.getView().getEntityId();
		String appid = this.getView().getFormShowParameter().getAppId();
		List<Long> orgList = service.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
		// A permitted candidate is cached as "orgid" and returned. Otherwise the first permitted
		// org is returned without caching, e.g. candidate 100 with permitted [200, 300] returns
		// 200. An empty permitted list returns null.
		if (CollectionUtils.isNotEmpty(orgList)) {
			if(orgList.contains(orgId)) {
				this.getPageCache().put("orgid", orgId.toString());
				return orgId;
			}
			return orgList.get(0);
		}
		return null;
	}
	@Override
	protected Map<String, Object> paraCustomParams(Map<String, Object> customParams){
		// A missing "billno" entry stores null in both the model and the page cache, which lets
		// createNumber generate a fresh number later.
		String billno = customParams.get("billno")==null?null: customParams.get("billno").toString();
		getModel().setValue("billno", billno);
		this.getPageCache().put("billno", billno);
		return customParams;
	}

	@Override
	protected QFilter getDeclareMainQueryParams() {
		// No extra filter is applied when checkRecordIsExist queries the declare-main table.
		return null;
	}

	@Override
	protected String getUniKey() {
		// 组织id_税务所期起_税务所期止_模板
		String orgId = this.getPageCache().get("orgid");
		String skssq = DateUtils.format((Date) getModel().getValue("skssqq"));
		String skssz = DateUtils.format((Date) getModel().getValue("skssqz"));
		return String.format("%1s_%2s_%3s_%4s", orgId, skssq, skssz, getTemplateType());
	}

	@Override
	protected void setExtendsControlsByBillstatus(String billstatus) {
		// A blank status changes nothing; otherwise the newjtd control is visible only for status
		// "C", and the status is written back into the model.
		if (StringUtils.isNotBlank(billstatus)) {
			this.getView().setVisible("C".equals(billstatus), new String[] { "newjtd" });
			this.getModel().setValue("billstatus", billstatus);
		}
	}

	@Override
	protected boolean viewDialog() {
		return false;
	}

	@Override
	protected void setBtnStatus(String orgid, String startDate, String endDate, String operationStatus) {
		// The showeditrecord control is made visible after the superclass sets button states,
		// whatever state it chose.
		super.setBtnStatus(orgid, startDate, endDate, operationStatus);
		getView().setVisible(true, new String[] {"showeditrecord"});
	}

	private String getBillNumber(String skssqq,String skssqz) {
		// 判断是否存在申报主表，判断是否唯一
		DynamicObject dynamicObject = checkRecordIsExist(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(), this.getPageCache().get("orgid"), getTemplateType(), skssqq, skssqz);

		if (dynamicObject == null) {
			return createNumber();
		}
		return dynamicObject.getString("billno");
	}

	private String createNumber() {
		// A non-blank cached billno is returned as is, which is why callers remove "billno" from
		// the cache before a new number is needed.
		String billno = this.getPageCache().get("billno");
		if(StringUtils.isNotBlank(billno))
			return billno;
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		Date skssqq = (Date) getModel().getValue("skssqq");
		Date skssqz = (Date) getModel().getValue("skssqz");
		// Returns null when org or either date is missing, so the billno field can end up empty.
		if (org == null || skssqq == null || skssqz == null) {
		
			return null;
		}
		// A new unsaved tcvat_rta_query object carrying org and both dates is built only to be
		// passed to the number generator.
		DynamicObject object = BusinessDataServiceHelper.newDynamicObject("tcvat_rta_query");
		object.set("org", org);
		object.set("skssqq", skssqq);
		object.set("skssqz", skssqz);
		return DeclareServiceHelper.generateSBBNo("tcvat_rta_query", object, org.getString(ID));
	}

	private DynamicObject checkRecordIsExist(String maintable, String orgid, String type, String startDate, String endDate) {
		// Any null argument skips the query and returns null, which makes getBillNumber create a
		// new number.
		if (org.apache.commons.lang3.ObjectUtils.anyNull(maintable, orgid, type, startDate, endDate)) {
			return null;
		}
		return YbnsrService.queryMultiDeclareMain(maintable, Long.parseLong(orgid), type, startDate, endDate,getDeclareMainQueryParams());
	}

}
