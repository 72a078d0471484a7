/*
 * Customises the list of comparison result records. The organisation picker in the filter panel
 * offers only tax main organisations, and the common org filter has no default. The period columns
 * are shown as start-to-end ranges in the user's date format. After a successful "exportsheet"
 * operation, the returned download URL is opened or the operation message is shown.
 */
package kd.taxc.tcvat.formplugin.account.wfrecord;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class InAccInvCompareResultListPlugin extends AbstractListPlugin {

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		// Only pickers that reference bos_org are narrowed, to the ids returned by
		// TaxcMainDataServiceHelper.
		if ("bos_org".equals(args.getRefEntityId())) {
			TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIds();
			args.getCustomQFilters().add(new QFilter("id", "in", listTaxResult.getData()));
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> cmmFilters = args.getCommonFilterColumns();
		for (FilterColumn cmmFilter : cmmFilters) {
			String fieldName = cmmFilter.getFieldName();
			// Clearing the default on "org.id" lets the list open without an organisation filter.
			if("org.id".equals(fieldName)){
				cmmFilter.setDefaultValue(null);
			}
		}
	}

	/**
	 * Replaces the text of the startdate and wfstartdate cells with a range built from the row's
	 * paired start and end dates.
	 */
	public void packageData(PackageDataEvent e) {
		DynamicObject data = (DynamicObject)e.getRowData();
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
		if ("startdate".equals(columnDesc.getKey())) {

			String date = DateUtils.getStartToEndDate(data.getDate("startdate"), data.getDate("enddate"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
			e.setFormatValue(date);
		} else if("wfstartdate".equals(columnDesc.getKey())) {
			String date = DateUtils.getStartToEndDate(data.getDate("wfstartdate"), data.getDate("wfenddate"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
			e.setFormatValue(date);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		final String operateKey = args.getOperateKey();
		final OperationResult operationResult = args.getOperationResult();
		// 导出成功后打开下载地址
		if("exportsheet".equals(operateKey) && operationResult!=null && operationResult.isSuccess()){
			// An empty message means the export left a URL in the interaction context; a non-empty
			// message is shown as a tip instead.
			if (StringUtils.isBlank(operationResult.getMessage())) {
				String url = (String)operationResult.getInteractionContext().getCustShowParameter().get("url");
				if (StringUtils.isNotBlank(url)) {
					this.getView().openUrl(url);
				}
			}else {
				this.getView().showTipNotification(operationResult.getMessage());
			}
		}
	}
}
