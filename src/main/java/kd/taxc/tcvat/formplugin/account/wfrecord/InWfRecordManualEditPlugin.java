/*
 * Supplies the organization, date range and extension callbacks for a manual write-off form. New
 * forms default to the login organization when it is a tax main body, and to the range from the
 * first day of this year to the end of today. The query operation is refused until both are
 * filled. addBillFilter turns those header values into filters for the voucher entry entry_a and
 * the input-invoice entry entry_b, and dealFieldsValueByBiz fills the entry_a amount column.
 */
package kd.taxc.tcvat.formplugin.account.wfrecord;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class InWfRecordManualEditPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener, IWfManualExtService {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Only the organization picker is wired to beforeF7Select.
		BasedataEdit orgControl = this.getControl("org");
		orgControl.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setDefaultOrg();
		setDateRange();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate opt = (FormOperate) args.getSource();
		String optKey = opt.getOperateKey();

		// The query operation is cancelled with an error when the organization or either date is
		// empty. The organization is checked first, so only one message is shown.
		if ("query".equals(optKey)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			Date startdate = (Date) this.getModel().getValue("startdate");
			Date enddate = (Date) this.getModel().getValue("enddate");

			if (org == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择查询的“税务组织”。", "InWfRecordManualEditPlugin_0", "taxc-tcvat", new Object[0]));
				args.setCancel(true);
				return;
			}
			if (startdate == null || enddate == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择“查询日期范围”。", "InWfRecordManualEditPlugin_1", "taxc-tcvat", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
	}

	public void setDateRange() {
		this.getModel().setValue("startdate", DateUtils.getFirstDateOfYear(new Date()));
		this.getModel().setValue("enddate", DateUtils.getDayLast(new Date()));
	}

	public void setDefaultOrg() {
		// The login organization is set only if it is a tax main body; otherwise the field stays
		// empty and must be picked before querying.
		long orgId = RequestContext.get().getOrgId();
		TaxResult<Boolean> taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId);
		if (Boolean.TRUE.equals(taxcMainByOrgId.getData())) {
			this.getModel().setValue("org", orgId);
		}
	}

	@Override
	public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters,
							  Map<String, Object> pageDataMap) {

		// Header values come from the page model passed under the key model, not from this
		// plugin's own model. A missing organization or date aborts with a KDBizException.
		IDataModel model = (IDataModel) pageDataMap.get("model");
		DynamicObject org = (DynamicObject) model.getValue("org");
		Long orgId = Optional.ofNullable(org)
				.map(s -> s.getLong("id"))
				.orElseGet(() -> 0L);
		Date startdate = (Date) model.getValue("startdate");
		Date enddate = (Date) model.getValue("enddate");

		if (org == null) {
			throw new KDBizException(ResManager.loadKDString("请先按要求填写“税务组织”。", "InWfRecordManualEditPlugin_2", "taxc-tcvat", new Object[0]));
		}
		if (startdate == null || enddate == null) {
			throw new KDBizException(ResManager.loadKDString("请先按要求填写“日期范围”。", "InWfRecordManualEditPlugin_3", "taxc-tcvat", new Object[0]));
		}
		// The end date goes through the same getDayLast helper that setDateRange uses before it
		// becomes the inclusive upper bound.
		enddate = DateUtils.getDayLast(enddate);

		// Each entry filters on its own field names: entry_a uses org and voucherdate, and entry_b
		// uses tax_org and original_time. Any other entry key gets no extra filter.
		if ("entry_a".equals(curEntryKey)) {//核算系统凭证
			billFilters.add(new QFilter("org", "=", orgId));
			billFilters.add(new QFilter("voucherdate", ">=", startdate).and(new QFilter("voucherdate", "<=", enddate)));
		}
		if ("entry_b".equals(curEntryKey)) {//进项发票台账
			billFilters.add(new QFilter("tax_org", "=", orgId));
			billFilters.add(new QFilter("original_time", ">=", startdate).and(new QFilter("original_time", "<=", enddate)));
		}
	}

	/**
	 * 业务字段处理
	 *
	 * @param tableValueSetter
	 */
	@Override
	public void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey) {
		// je_a is set to the sum of the debit and credit local amounts, with an empty amount
		// counted as zero. For example, debit 100 and credit empty give 100. Other entries are
		// left as they are.
		if ("entry_a".equals(curEntryKey)) {
			int count = tableValueSetter.getCount();
			for (int i = 0; i < count; i++) {
				BigDecimal debitlocalcurrency_a = (BigDecimal) tableValueSetter.get("debitlocalcurrency_a", i);
				BigDecimal creditlocalcurrency_a = (BigDecimal) tableValueSetter.get("creditlocalcurrency_a", i);
				debitlocalcurrency_a = debitlocalcurrency_a == null ? BigDecimal.ZERO : debitlocalcurrency_a;
				creditlocalcurrency_a = creditlocalcurrency_a == null ? BigDecimal.ZERO : creditlocalcurrency_a;
				tableValueSetter.set("je_a", debitlocalcurrency_a.add(creditlocalcurrency_a), i);
			}
		}
	}

	/**
	 * 税务组织F7过滤
	 *
	 * @param event
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		TaxResult<List<Long>> listTaxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
		// When the user has permitted taxpayer organizations, the picker's custom filters are
		// replaced by an id filter over them. A null or empty result adds no id filter here.
		// OrgUtils then applies its own filtering in both cases.
		if (listTaxResult != null && listTaxResult.getData() != null && !listTaxResult.getData().isEmpty()) {
			// 增值税组织信息集id in (数据权限范围)
			QFilter idsFilter = new QFilter("id","in",listTaxResult.getData());
			event.setCustomQFilters(Lists.newArrayList(idsFilter));
		}
		OrgUtils.addFilterByConditionBeforeF7Select(event, this.getView(),null,null,null);
	}

}
