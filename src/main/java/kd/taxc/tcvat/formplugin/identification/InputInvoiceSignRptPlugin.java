/*
 * Drives an input-invoice report on which users tag invoices with prepay projects, remove those
 * tags, mark or unmark them as split, and divide them across projects or undo the division.
 * registerListener wires the report list's hyperlinks and the toolbar to this plugin, and
 * itemClick checks the selected rows for each toolbar action. Valid actions then go one of three
 * ways: open a modal form whose close callback lands in closedCallBack, ask for confirmation that
 * lands in confirmCallBack, or save the change at once. Both callbacks read the selected rows from
 * the report list again when they run, so the selection that was checked must still be in place
 * when the dialog closes. Every successful write ends with a success notice and a view refresh.
 */
package kd.taxc.tcvat.formplugin.identification;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.OrgService;
import kd.taxc.tcvat.business.service.identification.InvoiceSignRptService;
import kd.taxc.tcvat.business.service.prepay.PrepayProjectService;

/**
 * Acts as the report form plugin and also as the hyperlink listener that registerListener attaches
 * to the report list.
 */
public class InputInvoiceSignRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

	/**
	 * These sign and unsign keys are also used as callback ids, so a confirm or close result can
	 * be routed back to the action that started it.
	 */
	private static final String BUTTON_UNSIGN_KEY = "cancelprojectsign";
	private static final String BUTTON_SIGN_KEY = "projectsign";

    public static final String BUTTON_SPLIT_KEY = "splitinvoice";
    public static final String BUTTON_UNSPLIT_KEY = "cancelsplitinvoice";
	/**
	 * The divide and cancel-divide keys are also used as callback ids, like the sign keys.
	 */
	public static final String BUTTON_DEVIDE_KEY = "devide";
	public static final String BUTTON_UNDEVIDE_KEY = "canceldevide";

	/**
	 * Modal picker opened by the sign action; closedCallBack reads the chosen project keys from
	 * the map it returns, under the "project" entry.
	 */
	public static final String PROJECT_SELECT_FORM = "tcvat_prepay_project_sele";
	public static final String PROJECT_ENTITY = "tcvat_prepay_project_info";
	public static final String REPORTLISTAP = "reportlistap";
    public static final String TOOLBARAP = "toolbarap";
	public static final String TCVAT_DEVIDE_DETAIL = "tcvat_devide_detail";

	public static final String INVOICEID = "invoiceid";
	/**
	 * Rows whose type column equals this value skip the divide-detail lookup on a hyperlink click.
	 */
	public static final String TYPE_COUNT = "count";

	public static final String INVOICENO = "invoiceno";
	public static final String PROJECTID = "projectid";

	public static final String COMMA = ",";

	public static final String ID = "id";

	public static final String TYPE = "type";
	/**
	 * Property path used in queries to match a row's type column against the invoice type number.
	 */
	public static final String NEW_INVOICE_TYPE = "baseinvoicetype.number";

	public static final String DEVIDESTATE = "devidestate";
	public static final String PROJECTNAME = "projectname";

	public static final String ENTITY_PROJECT_DEVIDE = "tcvat_project_devide";

	public static final String PROJECT = "project";

    public static final String SPLITSIGN = "splitsign";
    public static final String ENTITY_INVOICE_PROJECT = "tcvat_in_invoice_project";
	/**
	 * Row column holding comma-separated ids of invoice-project records; confirmCallBack parses it
	 * when unsigning.
	 */
	public static final String FIDS = "fids";
	public static final String DEVIDEID = "devideid";
    public static final String SPLIT = "split";
    /**
     * The split and unsplit values are written to the split field and also compared with a row's
     * splitsign column.
     */
    public static final String SPLIT_DO = "true";
    public static final String SPLIT_UNDO = "false";
	public static final String DEVIDESTATE_DEVIDED = "1";

	@Override
	public void registerListener(EventObject e){
		ReportList reportlist = this.getView().getControl(REPORTLISTAP);
		reportlist.addHyperClickListener(this);
        this.addItemClickListeners(TOOLBARAP);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		if ("bos_org".equals(args.getRefEntityId())) {
            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(getView());
            if (result == null || result.hasAllOrgPerm()) {
                return;
            }
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                // 过滤有权限的核算组织
                List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                // Keeps only org ids the user may access and that have fisaccounting equal to "1".
                QFilter idsFilter = new QFilter("id", "in", orgList).and("fisaccounting", "=", "1");
                args.getCustomQFilters().add(idsFilter);
            }
        }
    }

	@Override
	public void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
		super.filterContainerInit(contInitEvent, queryParam);
		{//初始化的纳税主体默认带出操作的组织
		    Long orgId = RequestContext.get().getOrgId();
		    HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
			List<FilterColumn> commonFilters = contInitEvent.getCommonFilterColumns();
			for (FilterColumn filterColumn : commonFilters) {
				if (!filterColumn.getFieldName().startsWith("orgs")) {
                    continue;
                }
				if (hasPermOrgResult.hasAllOrgPerm()) {
					filterColumn.setDefaultValue(String.valueOf(orgId));
					break;
				}
                List<Long> accountingOrg = OrgService.getAccountingOrg(orgList);
                if (accountingOrg.contains(orgId)) {
                    filterColumn.setDefaultValue(String.valueOf(orgId));
                    break;
                }
			}
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		DynamicObject rowData = hyperLinkClickEvent.getRowData();
        Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
		String id = rowData.getString(ID);
		String type = rowData.getString(TYPE);
		// Rows of the count type open nothing.
		if (!TYPE_COUNT.equals(type)) {
            QFilter qFilter = new QFilter(INVOICEID, "=", id).and(new QFilter(NEW_INVOICE_TYPE, "=", type));
            DynamicObject devideDetails = BusinessDataServiceHelper.loadSingle(TCVAT_DEVIDE_DETAIL, ID, new QFilter[]{qFilter});
            if (devideDetails == null) {
                this.getView().showTipNotification(ResManager.loadKDString("所选择数据行不存在分摊明细。", "InputInvoiceSignRptPlugin_23", "taxc-tcvat", new Object[0]));
            } else {
                PageShowCommon.showBill(ShowType.Modal, TCVAT_DEVIDE_DETAIL, devideDetails.getPkValue(), this.getView(), customMap, OperationStatus.VIEW);
            }
        }
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (StringUtils.equals(itemKey, "selectall")) {
			ReportList reportlist = (ReportList) this.getControl(REPORTLISTAP);
			int size = reportlist.getReportModel().getRowCount();
			if (size <= 0) {
				return;
			}

			// Report rows are selected by a 1-based range, so a size of 3 selects [1, 2, 3].
			reportlist.selectRows(IntStream.rangeClosed(1, size).toArray(), 1);
		} else if (StringUtils.equals(itemKey, "cancelall")) {
			ReportList reportlist = (ReportList) this.getControl(REPORTLISTAP);
			reportlist.clearEntryState();
		}
		// The selection is read after any select-all or clear, so those two keys see the updated
		// selection.
		List<DynamicObject> selectRowsData = InvoiceSignRptService.getSelectRowDatas((ReportList) this.getView().getControl(REPORTLISTAP));
		// With nothing selected, unsign and cancel-divide show one message, the other action keys
		// show another, and every key returns here.
		if(selectRowsData.size() == 0){
		    if(StringUtils.equals(itemKey, BUTTON_UNSIGN_KEY) || StringUtils.equals(itemKey, BUTTON_UNDEVIDE_KEY)){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择需要标识的数据行。", "InputInvoiceSignRptPlugin_0", "taxc-tcvat", new Object[0]));
            }else if(StringUtils.equals(itemKey, BUTTON_SIGN_KEY) || StringUtils.equals(itemKey, BUTTON_DEVIDE_KEY)|| StringUtils.equals(itemKey, BUTTON_SPLIT_KEY) || StringUtils.equals(itemKey, BUTTON_UNSPLIT_KEY)){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择需要操作的数据。", "InputInvoiceSignRptPlugin_1", "taxc-tcvat", new Object[0]));
            }
            return;
        }else if (StringUtils.equals(itemKey, BUTTON_SIGN_KEY)) {
			//判断所选择的数据行 是否都为同一组织下的数据
			Set<Long> orgs = selectRowsData.stream().map(obj -> obj.getLong("org.id")).collect(Collectors.toSet());
			if(orgs.size() > 1){
			    this.getView().showErrorNotification(ResManager.loadKDString("请选择相同组织的数据。", "InputInvoiceSignRptPlugin_2", "taxc-tcvat", new Object[0]));
			    return;
            }
			// Stops at the first row that is already divided or already split and names its
			// invoice number, so such rows must be undone before they can be signed.
			for (DynamicObject selectRowData : selectRowsData) {
				String invoiceno = selectRowData.getString(INVOICENO);
				if (StringUtil.equals(DEVIDESTATE_DEVIDED,selectRowData.getString(DEVIDESTATE))) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票已经分摊，请先取消分摊再进行操作。", "InputInvoiceSignRptPlugin_24", "taxc-tcvat", new Object[0]), invoiceno));
                    return;
                }else if(StringUtil.equals(SPLIT_DO, selectRowData.getString(SPLITSIGN))){
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票已经分包，请先取消分包再进行操作。", "InputInvoiceSignRptPlugin_21", "taxc-tcvat", new Object[0]), invoiceno));
                    return;
                }
			}

			boolean isSame = PrepayProjectService.isSameProjects(selectRowsData);
			if (!isSame) {
                this.getView().showErrorNotification(ResManager.loadKDString("批量操作请选择相同项目信息的数据。", "InputInvoiceSignRptPlugin_4", "taxc-tcvat", new Object[0]));
                return;
            }

			// Parses the first row's comma-separated project ids and drops empty pieces, so
			// "12,,34" becomes [12, 34]. These ids are passed to the picker along with the single
			// org.
			DynamicObject dynamicObject = selectRowsData.get(0);
			String projectid = dynamicObject.getString(PROJECTID);
			List<Long> projectids = Arrays.stream(projectid.split(COMMA)).filter(a -> StringUtil.isNotEmpty(a)).map(b -> Long.valueOf(b)).collect(Collectors.toList());
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId(PROJECT_SELECT_FORM);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			// The sign key as close-callback id sends the picker's result to closedCallBack, where
			// the tags are actually built.
			parameter.setCloseCallBack(new CloseCallBack(this, BUTTON_SIGN_KEY));
			Map<String, Object> customParams = new HashMap<>();
			customParams.put("row_org", Lists.newArrayList(orgs.toArray()));
			customParams.put("row_project",projectids);
			parameter.setCustomParams(customParams);
			this.getView().showForm(parameter);
		} else if(StringUtils.equals(itemKey, BUTTON_UNSIGN_KEY)){
			// Every selected row must already carry a project name; the first row without one
			// aborts before any confirmation is shown.
			for (DynamicObject selectRowData : selectRowsData) {
			    if(StringUtil.isEmpty(selectRowData.getString(PROJECTNAME))){
                    String invoiceno = selectRowData.getString(INVOICENO);
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("发票未标识，无需取消标识。", "InputInvoiceSignRptPlugin_6", "taxc-tcvat", new Object[0]), invoiceno));
                    return;
                }
            }
			// Only asks for confirmation here; the deletion runs in confirmCallBack.
			showConfirm(BUTTON_UNSIGN_KEY, ResManager.loadKDString("取消标识后，所选数据的项目标识及分摊数据将被清空，确认取消标识吗？", "InputInvoiceSignRptPlugin_7", "taxc-tcvat", new Object[0]));
		} else if(StringUtils.equals(itemKey, BUTTON_DEVIDE_KEY)){
			// Rows with an empty divide state cannot be divided. Their project names are joined
			// with commas: one such row with an empty name yields "" and the not-tagged message,
			// while names "A" and "" yield "A," and the single-project message.
			List<DynamicObject> devideStates = selectRowsData.stream().filter(s -> "".equals(s.getString(DEVIDESTATE))).collect(Collectors.toList());
			if(devideStates.size() > 0){
				String projectname = devideStates.stream().map(obj -> obj.getString(PROJECTNAME)).reduce((a,b) -> a+","+b).get();
				if(StringUtil.isEmpty(projectname)){
					this.getView().showErrorNotification(ResManager.loadKDString("请选择已经项目标识的数据。", "InputInvoiceSignRptPlugin_8", "taxc-tcvat", new Object[0]));
				}else {
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("项目“%s”为单一项目，无需分摊。", "InputInvoiceSignRptPlugin_9", "taxc-tcvat", new Object[0]), projectname));
				}
				return;
			}

			boolean isSame = PrepayProjectService.isSameProjects(selectRowsData);
			if (!isSame) {
				this.getView().showErrorNotification(ResManager.loadKDString("所选数据归属于不同的项目，请勿同时操作。", "InputInvoiceSignRptPlugin_10", "taxc-tcvat", new Object[0]));
				return;
			}

            // Opens the project-divide form with the selection's summed tax, the first row's
            // project ids and the selected rows themselves. closedCallBack reacts only when the
            // form returns "save_success".
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(ENTITY_PROJECT_DEVIDE);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, BUTTON_DEVIDE_KEY));
            HashMap<String, Object> customParams = new HashMap<>();
            String projectid = selectRowsData.get(0).getString(PROJECTID);
			BigDecimal selectSumTax = InvoiceSignRptService.getSelectSumTax(selectRowsData);
            customParams.put("selectsumtax", selectSumTax);
            customParams.put("projectid", projectid);
            customParams.put("invoices", selectRowsData);
            parameter.setCustomParams(customParams);
            this.getView().showForm(parameter);
		} else if(StringUtils.equals(itemKey, BUTTON_UNDEVIDE_KEY)){
			for (DynamicObject selectRowData : selectRowsData) {
				if(!StringUtil.equals(DEVIDESTATE_DEVIDED,selectRowData.getString(DEVIDESTATE))){
					String invoiceno = selectRowData.getString(INVOICENO);
					this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票不存在分摊数据，无需取消分摊。", "InputInvoiceSignRptPlugin_11", "taxc-tcvat", new Object[0]), invoiceno));
					return;
				}
			}
			showConfirm(BUTTON_UNDEVIDE_KEY, ResManager.loadKDString("取消分摊后，所选数据的分摊明细数据将被清空，确认取消分摊吗？", "InputInvoiceSignRptPlugin_12", "taxc-tcvat", new Object[0]));
		} else if (StringUtils.equals(itemKey, BUTTON_SPLIT_KEY)) {
			// Each row must have exactly one project (non-empty and without a comma), must not
			// already be split, and its project must not have split equal to "0". Edits are only
			// collected in the list, so a failing row aborts the whole batch before anything is
			// saved.
			List<DynamicObject> list = new ArrayList<>(selectRowsData.size());
			for (DynamicObject data : selectRowsData) {
                String projectid = data.getString(PROJECTID);
                String invoiceno = data.getString(INVOICENO);
                if(StringUtil.isEmpty(projectid)){
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票未进行项目标识，请先标识预缴项目名称。", "InputInvoiceSignRptPlugin_13", "taxc-tcvat", new Object[0]), invoiceno));
                    return;
                }else if(projectid.contains(COMMA)){
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s发票用于多个项目，不支持分包标识。", "InputInvoiceSignRptPlugin_14", "taxc-tcvat", new Object[0]), invoiceno));
                    return;
                }
                String splitsign = data.getString(SPLITSIGN);
                if (splitsign.equals(SPLIT_DO)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s所选择项目已标识分包，请勿重复操作。", "InputInvoiceSignRptPlugin_15", "taxc-tcvat", new Object[0]), invoiceno));
                    return;
                }else {
            		// If the project record is not found, the project's split check is skipped and
            		// the row continues.
            		DynamicObject project = QueryServiceHelper.queryOne(PROJECT_ENTITY, "split,id", new QFilter[]{new QFilter(ID, "=", Long.valueOf(projectid))});
                    if(project != null){
                    	if (StringUtil.equals(project.getString(SPLIT),"0")) {
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s操作失败，所关联项目不支持分包。", "InputInvoiceSignRptPlugin_22", "taxc-tcvat", new Object[0]), invoiceno));
                            return;
                        }
                    }
                    // Loads the invoice-project record matching the invoice id, type number and
                    // the row's single project id, then marks it split. The result is used without
                    // a null check, so such a record must exist.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_INVOICE_PROJECT, "id,split", new QFilter[]{
                            new QFilter(INVOICEID, "=", data.get("id").toString()).and(new QFilter(NEW_INVOICE_TYPE, "=", data.get("type"))).and(new QFilter(PROJECT, "=", Long.valueOf(projectid)))});
					dynamicObject.set(SPLIT, SPLIT_DO);
                    list.add(dynamicObject);
                }
            }

            // Saves all collected records in one update call, then refreshes so the splitsign
            // column reflects the change.
            if (list.size() > 0) {
                SaveServiceHelper.update(list.toArray(new DynamicObject[list.size()]));
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "InputInvoiceSignRptPlugin_16", "taxc-tcvat", new Object[0]));
                this.getView().refresh();
            }

		} else if (StringUtils.equals(itemKey, BUTTON_UNSPLIT_KEY)) {
			List<DynamicObject> list = new ArrayList<>(selectRowsData.size());
            for (DynamicObject data : selectRowsData) {
				// Any row whose splitsign is "false" aborts the batch before any save. The row's
				// projectid is parsed as one Long, so it must hold a single id.
				if("false".equals(data.getString(SPLITSIGN))){
					this.getView().showErrorNotification(ResManager.loadKDString("所选择项目未标识分包，无需取消分包。", "InputInvoiceSignRptPlugin_17", "taxc-tcvat", new Object[0]));
					return;
				}
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY_INVOICE_PROJECT, "id,split", new QFilter[]{
						new QFilter(INVOICEID, "=", data.get("id").toString()).and(new QFilter(NEW_INVOICE_TYPE, "=", data.get("type"))).and(new QFilter(PROJECT, "=", Long.valueOf(data.getString("projectid"))))});
				dynamicObject.set(SPLIT,SPLIT_UNDO);
				list.add(dynamicObject);
			}
			if (list.size() > 0) {
				SaveServiceHelper.update(list.toArray(new DynamicObject[list.size()]));
				this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。", "InputInvoiceSignRptPlugin_18", "taxc-tcvat", new Object[0]));
				this.getView().refresh();
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		if (BUTTON_UNSIGN_KEY.equals(messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				List<DynamicObject> selectRowDatas = InvoiceSignRptService.getSelectRowDatas((ReportList) this.getView().getControl(REPORTLISTAP));
				ArrayList<Long> invoiceProjectIds = new ArrayList<>();
				for (DynamicObject rowData : selectRowDatas) {
					// Each row's fids string is split into Long ids, so "5,9" adds 5 and 9 to the
					// records to delete.
					String fids = rowData.getString(FIDS);
					String[] split = fids.split(COMMA);
					List<Long> collect = Arrays.stream(split).map(a -> Long.valueOf(a)).collect(Collectors.toList());
					invoiceProjectIds.addAll(collect);
				}
				// Divide details are deleted first, and then the invoice-project records
				// themselves by the collected ids.
				InvoiceSignRptService.deleteDivideDetails(selectRowDatas);
				DeleteServiceHelper.delete(ENTITY_INVOICE_PROJECT,new QFilter[]{new QFilter(ID,"in",invoiceProjectIds)});
                this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。", "InputInvoiceSignRptPlugin_18", "taxc-tcvat", new Object[0]));
                this.getView().refresh();
			}
		} else if (BUTTON_UNDEVIDE_KEY.equals(messageBoxClosedEvent.getCallBackId())) {
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				// Cancelling a divide deletes only the divide details; the project tags stay.
				InvoiceSignRptService.deleteDivideDetails(InvoiceSignRptService.getSelectRowDatas((ReportList) this.getView().getControl(REPORTLISTAP)));
				this.getView().showSuccessNotification(ResManager.loadKDString("取消成功。", "InputInvoiceSignRptPlugin_18", "taxc-tcvat", new Object[0]));
                this.getView().refresh();
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		if (BUTTON_SIGN_KEY.equals(closedCallBackEvent.getActionId())) {
			if(closedCallBackEvent.getReturnData() != null){
				Map<String, Object> map = (Map<String, Object>)closedCallBackEvent.getReturnData();
				List<Long> primaryKeyValues = (List<Long>)map.get(PROJECT);
				List<DynamicObject> selectRowDatas = InvoiceSignRptService.getSelectRowDatas((ReportList) this.getView().getControl(REPORTLISTAP));
				InvoiceSignRptService.buildInvoiceProjectRelate(primaryKeyValues,selectRowDatas);
				this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "InputInvoiceSignRptPlugin_16", "taxc-tcvat", new Object[0]));
				this.getView().refresh();
			}
		} else if(BUTTON_DEVIDE_KEY.equals(closedCallBackEvent.getActionId())){
			// The divide form signals a save with the string "save_success"; any other return
			// leaves the view as it is, without a notice or refresh.
			if("save_success".equals(closedCallBackEvent.getReturnData())){
				this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "InputInvoiceSignRptPlugin_16", "taxc-tcvat", new Object[0]),3000);
				this.getView().refresh();
			}
		}
	}

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        List<AbstractReportColumn> list = event.getColumns();
        Iterator<AbstractReportColumn> abstractReportColumnIterator = list.iterator();
        while (abstractReportColumnIterator.hasNext()){
            AbstractReportColumn abstractReportColumn = abstractReportColumnIterator.next();
            if (abstractReportColumn instanceof ReportColumn){
                ReportColumn reportColumn = (ReportColumn) abstractReportColumn;
                if (reportColumn.getFieldKey().equals(PROJECTID)||
						reportColumn.getFieldKey().equals(FIDS)||
						reportColumn.getFieldKey().equals(DEVIDEID)||
						reportColumn.getFieldKey().equals(ID)) {
                    reportColumn.setHide(true);
				}
            }
        }

    }

    /**
     * btnName becomes the confirm callback id that confirmCallBack matches on, and the Cancel and
     * Yes buttons get localized labels.
     */
    private void showConfirm(String btnName, String msg) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(btnName, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "InputInvoiceSignRptPlugin_19", "taxc-tcvat"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "InputInvoiceSignRptPlugin_20", "taxc-tcvat"));
        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }
}
