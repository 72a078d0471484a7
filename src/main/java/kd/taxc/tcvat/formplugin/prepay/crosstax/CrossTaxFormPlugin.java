/*
 * Drives the prepaid contract inspection form. It keeps the tax organization and the pick lists in
 * step with the accounting organization, project and contract, keeps the inspected amount within
 * the contract's signed amount, and moves the inspection status through its actions. Picking a
 * contract pre-fills the amount still open on it. Each edit of that amount is checked at once and
 * again before save or submit, where the contract totals to adjust are gathered into
 * contractsToSave. afterDoOperation writes those totals after a successful operation, then runs
 * the status action named by the operation key.
 */
package kd.taxc.tcvat.formplugin.prepay.crosstax;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcvat.business.service.OrgService;
import kd.taxc.tcvat.business.service.crosstax.CrossTaxService;
import kd.taxc.tcvat.common.constant.CrossTaxConstant;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Desc: 预缴合同报验单表单插件
 */
public class CrossTaxFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener, ClickListener, UploadListener, AttachmentMarkListener, CrossTaxConstant {

	/**
	 * SQL prefix: the project's masterid is appended as the fid, and the query lists the contract
	 * entry ids that belong to that project.
	 */
	private static final String QUERY_CONTRACT_ENTRYID = "select a.fentryid as entryid from t_tcvat_contract_info a where a.fid = ";

	// The contract totals a save or submit checked, stored once it has succeeded.
	private final List<DynamicObject> contractsToSave = Lists.newArrayList();


	/**
	 * Fields in pops get both F7 hooks, while taxorg and baseproject only need filtering before
	 * their lists open, so they get just the before-select hook.
	 */
	@Override
	public void registerListener(EventObject e) {
		// 注册 pops 中的字段监听器
		pops.forEach(s -> {
			BasedataEdit type = this.getControl(s);
			type.addBeforeF7SelectListener(this);
			type.addAfterF7SelectListener(this);
		});
		// 注册 taxorg 字段监听器
		BasedataEdit taxorg = this.getControl("taxorg");
		taxorg.addBeforeF7SelectListener(this);

		// 注册 baseproject 字段监听器
		BasedataEdit taxation = this.getControl("baseproject");
		taxation.addBeforeF7SelectListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The tax organization is filled from the accounting organization first, so the license
		// check that follows can clear it again if it is not authorized.
		fillTaxorg();
		checkOrg();
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		String itemKey = evt.getOperateKey();
		// The totals gathered in beforeDoOperation are written only when the result is a success.
		// The list is cleared either way, so nothing gathered for one operation carries into the
		// next.
		if (!contractsToSave.isEmpty() && evt.getOperationResult() != null && evt.getOperationResult().isSuccess()) {
			SaveServiceHelper.update(contractsToSave.toArray(new DynamicObject[0]));
		}
		contractsToSave.clear();
		// Each status action below checks the current checkstatus and refuses a transition it does
		// not allow with a message; otherwise it sets the new status in the model.
		switch (itemKey) {
			case "check":			//报验
				check();
				break;
			case "cancel_check":	//取消报验
				cancelCheck();
				break;
			case "feedback":		//反馈
				feedback();
				break;
			case "cancel_feedback":	//取消反馈
				cancelFeedback();
				break;
			case "delay":			//延期
				delay();
				break;
			case "cancel_delay":	//取消延期
				cancelDelay();
				break;
			case "trash":			//作废
				trash();
				break;
			case "cancel_trash":	//取消作废
				cancelTrash();
				break;
			default:
				break;
		}
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		Object source = args.getSource();
		// Only save and submit adjust contract totals; other operations pass straight through to
		// the superclass.
		if (source instanceof Save || source instanceof Submit) {
			contractsToSave.clear();
			BigDecimal currentAmount = (BigDecimal) this.getModel().getValue("currentamount");
			// The stored amount for this form's id is the baseline, so a save that leaves the
			// amount and the contract unchanged never touches the contract totals.
			BigDecimal oldCurrentAmount = CrossTaxService.getOldCurrentAmount(this.getModel().getValue("id"));
			// A form stored with another contract takes its amount off that contract's total, and
			// counts the whole amount as new on the contract chosen now.
			long oldContractId = CrossTaxService.getOldContractId(this.getModel().getValue("id"));
			DynamicObject chosenContract = (DynamicObject) this.getModel().getValue("contractno");
			// Example: the form was stored with contract A at 200 and now points to contract B.
			// A's total drops by 200, the baseline becomes zero, and B's total will grow by the
			// full current amount.
			if (oldContractId != 0L && chosenContract != null && oldContractId != chosenContract.getLong("id")) {
				DynamicObject oldContractInfo = BusinessDataServiceHelper.loadSingle("tcvat_base_contract_info", "amount,totalamount", new QFilter[]{new QFilter("id", "=", oldContractId)});
				oldContractInfo.set("totalamount", oldContractInfo.getBigDecimal("totalamount").subtract(oldCurrentAmount));
				contractsToSave.add(oldContractInfo);
				oldCurrentAmount = BigDecimal.ZERO;
			}
			// 判断更改本次报验金额时才更改合同信息
			if (currentAmount.compareTo(oldCurrentAmount) != 0) {
				// 校验保存或提交是否超过合同信息中的金额
				DynamicObject contrac = (DynamicObject)this.getModel().getValue("contractno");
				DynamicObject contractInfo = BusinessDataServiceHelper.loadSingle("tcvat_base_contract_info", "amount,totalamount", new QFilter[]{new QFilter("id", "=", contrac.getLong("id"))});
				// The new total is the stored total minus this form's baseline plus the entered
				// amount. Example: signed amount 1000, total 600, baseline 200; entering 300 gives
				// 700 and passes, entering 700 gives 1100 and is refused.
				BigDecimal totalamount = contractInfo.getBigDecimal("totalamount").subtract(oldCurrentAmount).add(currentAmount);
				BigDecimal amount = contractInfo.getBigDecimal("amount");
				if (totalamount.compareTo(amount) > 0) {
					// After a contract switch the baseline here is zero, so the amount is reset to
					// zero, and clearing the list also drops the pending change to the old
					// contract.
					this.getModel().setValue("currentamount", oldCurrentAmount);
					this.getView().showErrorNotification(ResManager.loadKDString("“本次报验合同金额”不得超过“合同签订金额”，请重新输入。", "CrossTaxFormPlugin_29", "taxc-tcvat", new Object[0]));
					// The entered amount is reset to the baseline and the operation is stopped.
					contractsToSave.clear();
					args.setCancel(true);
					return;
				}
				contractInfo.set("totalamount", totalamount);
				// The contract total is written in afterDoOperation, only when the form's own save
				// or submit has succeeded.
				contractsToSave.add(contractInfo);
			}
		}
		super.beforeDoOperation(args);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		switch (name) {
			case "org":	//核算组织
				fillTaxorg();
				break;
			case "taxorg":	//纳税组织
				checkOrg();
				break;
			case "checkstatus":	//报验状态
				openCheckFields();
				break;
			case "datestart":		//有效期起
				setDateRange();
				break;
			// Changing dateend narrows the start date picker and copies the new end date into
			// newdateend, which undoes any extension already entered.
			case "dateend":		//有效期止
				setDateRange();
				cpDateEnd();
				break;
			case "newdateend":	//最新有效期止
				checkDelayDate();
				break;
			case "currentamount":	//本次报验合同金额
				checkCurrentAmount(e);
				break;
			default:
				break;
		}
	}

	/**
	 * 设置有效期起止的相互最早和最晚
	 */
	private void setDateRange() {
		// Each date bounds the other picker: a start date becomes the earliest selectable end
		// date, and an end date the latest selectable start date. An empty date sets no bound.
		Date datestart = (Date) this.getModel().getValue("datestart");
		Date dateend = (Date) this.getModel().getValue("dateend");
		if (ObjectUtils.isNotEmpty(datestart)) {
			((DateEdit)this.getControl("dateend")).setMinDate(datestart);
		}
		if (ObjectUtils.isNotEmpty(dateend)) {
			((DateEdit)this.getControl("datestart")).setMaxDate(dateend);
		}
	}

	/**
	 * 检查纳税组织的许可，未授权时清空纳税组织
	 */
	public void checkOrg() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("taxorg");
		if (org != null) {
			Long orgid = org.getLong("id");
			// A true result means the organization lacks the tcvat license, and the tax
			// organization is then cleared.
			boolean notAuthorize = LicenseCheckServiceHelper.check(orgid, this.getView(), "tcvat");
			if (notAuthorize) {
				this.getModel().setValue("taxorg", null);
			}
		}
	}

	/**
	 * 校验本次报验合同金额
	 */
	public void checkCurrentAmount(PropertyChangedArgs e) {
		ChangeData[] changeSet = e.getChangeSet();
		DynamicObject contract = (DynamicObject) this.getModel().getValue("contractno");
		if (ObjectUtils.isEmpty(contract)) {
			this.getModel().setValue("currentamount", BigDecimal.ZERO);
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择“合同编号”。", "CrossTaxFormPlugin_28", "taxc-tcvat", new Object[0]));
			return;
		} else {
			DynamicObject contractInfo = BusinessDataServiceHelper.loadSingle("tcvat_base_contract_info", "amount,totalamount", new QFilter[]{new QFilter("id", "=", contract.getLong("id"))});
			// The baseline is the amount stored for this form's id, which is the part already
			// counted in the contract's total.
			BigDecimal oldcurrentamount = CrossTaxService.getOldCurrentAmount(this.getModel().getValue("id"));
			// An amount stored with another contract is not part of this contract's total.
			long oldContractId = CrossTaxService.getOldContractId(this.getModel().getValue("id"));
			if (oldContractId != 0L && oldContractId != contract.getLong("id")) {
				oldcurrentamount = BigDecimal.ZERO;
			}
			BigDecimal currentamount = (BigDecimal) changeSet[0].getNewValue();
			// A negative amount is silently reverted to the amount stored with this contract.
			if (currentamount.compareTo(BigDecimal.ZERO) < 0) {
				this.getModel().setValue("currentamount", oldcurrentamount);
				return;
			} else {
				// Example: signed amount 1000, total 600, baseline 200; a new amount of 700 gives
				// 500 + 600 = 1100, which is above 1000, so the message is shown.
				BigDecimal subtract = currentamount.subtract(oldcurrentamount);
				BigDecimal amount = contractInfo.getBigDecimal("amount");
				BigDecimal totalamount = contractInfo.getBigDecimal("totalamount");
				// Unlike a negative amount, an amount that is too large stays in the field. The
				// same check in beforeDoOperation then blocks the save or submit.
				if (subtract.add(totalamount).compareTo(amount) > 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("“本次报验合同金额”不得超过“合同签订金额”，请重新输入。", "CrossTaxFormPlugin_29", "taxc-tcvat", new Object[0]));
					return;
				}
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// newdateend is locked whenever data is bound. In this plugin only the delay action
		// unlocks it.
		this.getView().setEnable(false, "newdateend");
		setDateRange();
		String checkStatus = (String)this.getModel().getValue("checkstatus");
		// A loaded form that is already inspected or fed back needs the inspection number and both
		// dates, as in openCheckFields. The remark rule for voided forms is not applied here.
		if ("checked".equals(checkStatus) || "feedback".equals(checkStatus)) {
			isMustInput(true, "checkno", "datestart", "dateend");
		}
	}


	/**
	 * Routes each F7 lookup to its filter: projects by accounting organization, contracts by
	 * project, and tax organizations through OrgService using the accounting organization.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if ("baseproject".equals(name)) {//预缴项目
			baseProjectListener(evt);
		} else if ("contractno".equals(name)) {
			contractNoListener(evt);
		} else if ("taxorg".equals(name)) {
			//过滤纳税主体
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			OrgService.addFilterByConditionBeforeF7Select(evt, this.getView(), org);
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent evt) {
		BasedataEdit source = (BasedataEdit) evt.getSource();
		String key = source.getKey();
		// 合同编号
		if ("contractno".equals(key)) {
			ListSelectedRow listSelectedRow = evt.getListSelectedRow();
			// The filter comes from the row picked in the list. When values were typed in, a
			// filter on those ids replaces it.
			QFilter filter = null;
			if (null != listSelectedRow) {
				filter = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
			}
			if (evt.getInputValues().size() > 0) {
				List<Long> idList = evt.getInputValues().stream().map(v -> {
					return Long.valueOf(v.toString());
				}).collect(Collectors.toList());
				filter = new QFilter("id", "in", idList);
			}
			if (null != filter) {
				DynamicObject contractInfo = QueryServiceHelper.queryOne("tcvat_base_contract_info", "amount,totalamount", new QFilter[]{filter});
				BigDecimal amount = contractInfo.getBigDecimal("amount");
				BigDecimal totalamount = contractInfo.getBigDecimal("totalamount");
				// Pre-fills the amount still open on the contract. For example, signed 1000 with
				// 600 already inspected gives 400.
				this.getModel().setValue("currentamount", amount.subtract(totalamount));
			}
		}
	}

	/**
	 * Looks up the tax organizations linked to the accounting organization as of today and takes
	 * the first that passes checkOrgPerm. With one candidate, checkOrgPerm shows the status and
	 * VAT card failures itself. With several, none of its per-organization messages appear, so the
	 * general message below covers that case.
	 */
	private void fillTaxorg() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org != null) {
			List<Long> taxOrgID = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(org.getLong("id"), new Date());
			if (!CollectionUtils.isEmpty(taxOrgID)) {
				List<Long> taxOrgIds = checkOrgPerm(taxOrgID);
				if (!CollectionUtils.isEmpty(taxOrgIds)) {
					this.getModel().setValue("taxorg", taxOrgIds.get(0));
				} else if (taxOrgID.size() > 1) {
					this.getView().showErrorNotification(ResManager.loadKDString("未找到合适的税务组织，请确认已建立了可用的税务组织且税务组织已开启了增值税卡片。", "ProjectFormPlugin_4", "taxc-tcvat", new Object[0]));
				}
			} else {
				// An empty list means no tax organization is linked to this accounting
				// organization.
				this.getView().showErrorNotification(ResManager.loadKDString("请在业务单元协作中维护税务组织信息。", "ProjectFormPlugin_5", "taxc-tcvat", new Object[0]));
			}
		}
	}

	/**
	 * Keeps the organizations that pass three checks: license, taxpayer main data, and the zzs tax
	 * category under tcvat. flag marks the single-candidate case, which is the only case where the
	 * main-data and category failures show a message. With several candidates, a failing
	 * organization is simply left out.
	 */
	private List<Long> checkOrgPerm(List<Long> taxorgs) {
		Boolean flag = org.apache.commons.collections4.CollectionUtils.isNotEmpty(taxorgs) && taxorgs.size() == 1;
		List<Long> result = Lists.newArrayList();
		taxorgs.forEach(taxorg -> {
			Boolean license = LicenseCheckServiceHelper.check(taxorg, this.getView(), "tcvat");
			// A return inside forEach only skips to the next organization.
			if (flag && license) {
				return;
			} else {
				TaxResult<Boolean> isTaxcMainOrg = TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorg);
				// The data from isTaxcMainByOrgId is negated, so true here means the organization
				// fails the main-data check. The error code decides which of the two messages is
				// shown.
				Boolean isEnableOrApprove = !(Boolean) isTaxcMainOrg.getData();
				if (isEnableOrApprove && flag) {
					String msg = TaxcErrorCode.TAXC_STATUS_CODE.getCode().equals(isTaxcMainOrg.getCode()) ? ResManager.loadKDString("请维护“税务组织状态”=“可用”的税务组织。", "ProjectFormPlugin_10", "taxc-tcvat", new Object[0]) : ResManager.loadKDString("当前税务组织的纳税主体信息“未审核”，或使用状态为“不可用”，无法执行当前操作。", "ProjectFormPlugin_7", "taxc-tcvat", new Object[0]);
					this.getView().showErrorNotification(msg);
					return;
				} else {
					// A true result from taxCategoryEnable excludes the organization, as the
					// conditions below show.
					boolean taxCategoryEnable = OrgCheckUtil.taxCategoryEnable(String.valueOf(taxorg), this.getView(), "tcvat", "zzs", false);
					if (taxCategoryEnable && flag) {
						this.getView().showErrorNotification(ResManager.loadKDString("暂无税务组织启用增值税卡片。", "ProjectFormPlugin_8", "taxc-tcvat", new Object[0]));
						return;
					} else {
						if (!license && !isEnableOrApprove && !taxCategoryEnable) {
							result.add(taxorg);
						}

					}
				}
			}
		});
		return result;
	}

	/**
	 * 合同编号监听器，过滤合同列表
	 * @param evt
	 */
	private void contractNoListener(BeforeF7SelectEvent evt) {
		DynamicObject baseproject = (DynamicObject) this.getModel().getValue("baseproject");
		if (baseproject == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择预缴项目。", "CrossTaxFormPlugin_7", "taxc-tcvat", new Object[0]));
			evt.setCancel(true);
			return;
		}
		Object masterid = baseproject.getLong("masterid");
		String querySql = QUERY_CONTRACT_ENTRYID + masterid;
		List<Map<String, Object>> contractList = DBUtils.query(querySql);
		ListShowParameter ls = (ListShowParameter)evt.getFormShowParameter();
		if (!CollectionUtils.isEmpty(contractList)) {
			// Each row holds the single entryid column. Its first value becomes an id in the list
			// filter, with an empty string for a row with no values.
			List<Object> entryIds = contractList.stream().map((a) -> {
				Optional<Object> first = a.values().stream().findFirst();
				return first.orElse("");
			}).collect(Collectors.toList());
			ls.getListFilterParameter().setFilter(new QFilter("id", "in", entryIds));
		} else {
			// When the project has no contracts, the filter uses a null id list instead of leaving
			// the list unfiltered.
			ls.getListFilterParameter().setFilter(new QFilter("id", "in", null));
		}
	}

	/**
	 * 预缴项目监听器
	 *
	 * @param evt
	 */
	private void baseProjectListener(BeforeF7SelectEvent evt) {
		Object org = this.getModel().getValue("org");
		// isBlank is applied to the raw field value, so an unset organization stops the lookup
		// before the cast below.
		if (StringUtils.isBlank(org)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织。", "CrossTaxFormPlugin_1", "taxc-tcvat", new Object[0]));
			evt.setCancel(true);
			return;
		}
		DynamicObject dynamicObject = (DynamicObject) org;
		ListShowParameter ls = (ListShowParameter) evt.getFormShowParameter();
		// 同时按核算组织和进行中的项目状态过滤
		ls.getListFilterParameter().setFilter(new QFilter("org", "=", dynamicObject.getLong("id")).and(new QFilter("projectstatus", "=", "going")));
	}


	/**
	 * 拷贝日期
	 */
	private void cpDateEnd() {
		// Copying dateend into newdateend makes the two equal, which cancelFeedback and
		// cancelTrash read as no extension.
		this.getModel().setValue("newdateend", this.getModel().getValue("dateend"));
	}

	/**
	 * 检查最新有效期止是否符合逻辑
	 */
	private void checkDelayDate() {
		Date dateEnd = (Date)this.getModel().getValue("dateend");
		Date newDateEnd = (Date)this.getModel().getValue("newdateend");
		if (dateEnd != null && newDateEnd != null) {
			// A latest end date earlier than the end date is refused, and newdateend is reset to
			// dateend. Equal dates pass.
			if (dateEnd.after(newDateEnd)) {
				this.getView().showErrorNotification(ResManager.loadKDString("“最新有效期止”应晚于“有效期止”。", "CrossTaxFormPlugin_18", "taxc-tcvat", new Object[0]));
				this.cpDateEnd();
			}
		}
	}


	/**
	 * 打开或关闭报验字段
	 */
	private void openCheckFields() {
		String checkStatus = (String) this.getModel().getValue("checkstatus");
		// Inspected and fed-back forms need the inspection number and both dates. Any other
		// status, including delay, lifts that requirement.
		if ("checked".equals(checkStatus) || "feedback".equals(checkStatus)) {
			isMustInput(true, "checkno", "datestart", "dateend");
		} else {
			isMustInput(false, "checkno", "datestart", "dateend");
		}
		if("trash".equals(checkStatus)){//作废状态，备注信息必填
			isMustInput(true,"remark");
		}else {
			isMustInput(false,"remark");
		}
	}

	/**
	 * 设置字段必录
	 * @param must true-必录，false-不必录
	 * @param inputs 字段标识
	 */
	private void isMustInput(Boolean must, String... inputs){
		// Each key is expected to name a field control on this form.
		for (String input : inputs) {
			FieldEdit control = this.getControl(input);
			control.setMustInput(must);
		}
	}

	/**
	 * 报验
	 */
	private void check() {
		// Any status other than checked, including delay, feedback and trash, is moved to checked.
		String checkStatus = (String) this.getModel().getValue("checkstatus");
		if ("checked".equals(checkStatus)) {
			this.getView().showErrorNotification(ResManager.loadKDString("报验状态为已报验,请勿重复报验。", "CrossTaxFormPlugin_6", "taxc-tcvat", new Object[0]));
		} else{
			getModel().setValue("checkstatus", "checked");
			this.getView().showSuccessNotification(ResManager.loadKDString("报验成功。", "CrossTaxFormPlugin_20", "taxc-tcvat", new Object[0]));
		}

	}

	/**
	 * 取消报验
	 */
	private void cancelCheck() {
		String checkStatus = (String) this.getModel().getValue("checkstatus");
		if ("checked".equals(checkStatus)) {
			// Only a checked form returns to nocheck.
			getModel().setValue("checkstatus", "nocheck");
			this.getView().showSuccessNotification(ResManager.loadKDString("取消报验成功。", "CrossTaxFormPlugin_21", "taxc-tcvat", new Object[0]));
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("“报验状态”为“已报验”的单据才能“取消报验”。", "CrossTaxFormPlugin_8", "taxc-tcvat", new Object[0]));
		}
	}

	/**
	 * 检查必填项
	 */
	private boolean checkMustInput() {
		Object checkNo = this.getModel().getValue("checkno");
		Object dateStart = this.getModel().getValue("datestart");
		Object dateEnd = this.getModel().getValue("dateend");
		// Only null is tested. delay, feedback and trash all need these three values before they
		// change the status.
		if (checkNo == null || dateStart == null || dateEnd == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("“报验管理编号”、“有效期起”、“有效期止”值不能为空。", "CrossTaxFormPlugin_30", "taxc-tcvat", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 延期
	 */
	private void delay() {
		String checkStatus = (String) this.getModel().getValue("checkstatus");
		if ("checked".equals(checkStatus)) {
			if (!checkMustInput()) {
				return;
			}
			this.getModel().setValue("checkstatus", "delay");
			// Entering the delay state makes newdateend editable, so the latest end date can be
			// extended.
			this.getView().setEnable(true, "newdateend");
			this.getView().showSuccessNotification(ResManager.loadKDString("延期成功。", "CrossTaxFormPlugin_22", "taxc-tcvat", new Object[0]));
		} else if (checkStatus.equals("delay")) {
			this.getView().showErrorNotification(ResManager.loadKDString("报验状态为已延期，请勿重复延期。", "CrossTaxFormPlugin_10", "taxc-tcvat", new Object[0]));
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("延期时，报验状态必须为已报验。", "CrossTaxFormPlugin_9", "taxc-tcvat", new Object[0]));
		}
	}

	/**
	 * 取消延期
	 */
	private void cancelDelay() {
		String checkStatus = (String) this.getModel().getValue("checkstatus");
		if ("delay".equals(checkStatus)) {
			// Leaving delay locks newdateend again, and cpDateEnd below resets it to dateend,
			// which drops the extension.
			this.getView().setEnable(false, "newdateend");
			this.getModel().setValue("checkstatus", "checked");
			this.cpDateEnd();
			this.getView().showSuccessNotification(ResManager.loadKDString("取消延期成功。", "CrossTaxFormPlugin_23", "taxc-tcvat", new Object[0]));
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("“报验状态”为“已延期”的单据才能“取消延期”。", "CrossTaxFormPlugin_11", "taxc-tcvat", new Object[0]));
		}

	}

	/**
	 * 反馈
	 */
	private void feedback() {
		String checkStatus = (String) this.getModel().getValue("checkstatus");
		// Feedback is allowed from checked or delay once the required values are present.
		if ("checked".equals(checkStatus) || "delay".equals(checkStatus)) {
			if (!checkMustInput()) {
				return;
			}
			this.getModel().setValue("checkstatus", "feedback");
			this.getView().showSuccessNotification(ResManager.loadKDString("反馈成功。", "CrossTaxFormPlugin_24", "taxc-tcvat", new Object[0]));
		} else {
			if (checkStatus.equals("feedback")) {
				this.getView().showErrorNotification(ResManager.loadKDString("报验状态为“已反馈”，请勿重复反馈。", "CrossTaxFormPlugin_13", "taxc-tcvat", new Object[0]));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("报验状态必须是已延期或已报验才能反馈。", "CrossTaxFormPlugin_12", "taxc-tcvat", new Object[0]));
			}

		}
	}

	/**
	 * 取消反馈
	 */
	private void cancelFeedback() {
		String checkStatus = (String) this.getModel().getValue("checkstatus");
		if ("feedback".equals(checkStatus)) {
			Date dateEnd = (Date) this.getModel().getValue("dateend");
			Date newDateEnd = (Date) this.getModel().getValue("newdateend");
			if (dateEnd != null && newDateEnd != null) {
				// The earlier status is rebuilt from the dates: equal end dates mean there was no
				// extension, so the form returns to checked, and otherwise to delay. If either
				// date is empty, nothing changes and no message is shown.
				this.getModel().setValue("checkstatus", dateEnd.equals(newDateEnd) ? "checked" : "delay");
				this.getView().showSuccessNotification(ResManager.loadKDString("取消反馈成功。", "CrossTaxFormPlugin_25", "taxc-tcvat", new Object[0]));
			}
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("已反馈的单据才支持取消反馈。", "CrossTaxFormPlugin_14", "taxc-tcvat", new Object[0]));
		}
	}

	/**
	 * 作废
	 */
	private void trash() {
		String checkStatus = (String) this.getModel().getValue("checkstatus");
		// Voiding is allowed from delay or checked. The trash status is the one that makes remark
		// required in openCheckFields.
		if ("delay".equals(checkStatus) || "checked".equals(checkStatus)) {
			if (!checkMustInput()) {
				return;
			}
			this.getModel().setValue("checkstatus", "trash");
			this.getView().showSuccessNotification(ResManager.loadKDString("作废成功。", "CrossTaxFormPlugin_26", "taxc-tcvat", new Object[0]));
		} else {
			if ("trash".equals(checkStatus)) {
				this.getView().showErrorNotification(ResManager.loadKDString("报验状态为“已作废”，请勿重复作废。", "CrossTaxFormPlugin_16", "taxc-tcvat", new Object[0]));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("作废时，报验状态必须为“已延期”或“已报验”。", "CrossTaxFormPlugin_15", "taxc-tcvat", new Object[0]));
			}

		}
	}

	/**
	 * 取消作废
	 */
	private void cancelTrash() {
		String checkStatus = (String) this.getModel().getValue("checkstatus");
		if ("trash".equals(checkStatus)) {
			Date dateEnd = (Date) this.getModel().getValue("dateend");
			Date newDateEnd = (Date) this.getModel().getValue("newdateend");
			if (dateEnd != null && newDateEnd != null) {
				// The same date rule as in cancelFeedback decides whether the form returns to
				// checked or to delay. With either date empty, the status stays trash and no
				// message appears.
				this.getModel().setValue("checkstatus", dateEnd.equals(newDateEnd) ? "checked" : "delay");
				this.getView().showSuccessNotification(ResManager.loadKDString("取消作废成功。", "CrossTaxFormPlugin_27", "taxc-tcvat", new Object[0]));
			}
		} else {
			this.getView().showErrorNotification(ResManager.loadKDString("已作废的单据才能取消作废。", "CrossTaxFormPlugin_31", "taxc-tcvat", new Object[0]));
		}
	}

}
