/*
 * Validates the rows of a declaration-name import before they are saved, and drops each rejected
 * row from the list with a logged failure. A first pass checks each row's dates: the validity
 * start must be the first day of a month, and an optional end must be the last day of a month and
 * not before the start. The same pass collects the rows' organization numbers. Those numbers load
 * tax-main records and the existing declaration-name records of the matching tax organizations. A
 * second pass rejects rows whose tax organization is disabled, unaudited, outside the user's
 * permitted organizations, or overlapping an existing record with the same number or name.
 */
package kd.taxc.tcvat.formplugin.ncp.batchimport;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class NcpDeclareNameImportPlugin extends BatchImportPlugin {

	@Override
	protected int getBatchImportSize() {
		// A batch size of one; the second pass applies the first returned tax-main record to every
		// row of a batch.
		return 1;

	}

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);

		Iterator<ImportBillData> partList = billdatas.iterator();
		// 查询需要过滤导入的数据
		TaxResult<List<DynamicObject>> listTaxResult = TaxcCombineDataServiceHelper.queryTaxcOrgByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), 1L);
		// Stays empty when the permission query returns nothing, so every row reaching the
		// permission check then fails it.
		Set<String> orgNumberSet = new HashSet<String>(8);
		if (listTaxResult != null && listTaxResult.getData() != null && !listTaxResult.getData().isEmpty()) {
			// Entries with no org are skipped; the set holds org numbers matched against each
			// row's orgid number.
			orgNumberSet = listTaxResult.getData().stream().filter(l -> null != l.getDynamicObject("org")).map(l -> l.getDynamicObject("org").getString("number")).collect(Collectors.toSet());

		}

		// 获取导入数据中所有的税务组织编码

		Set<String> excelOrgNumberSet = new HashSet<String>(1);
		while (partList.hasNext()) {
			ImportBillData data = partList.next();
			Integer index = data.getStartIndex();
			String orgNumber = (String) ((Map) data.getData().getJSONObject("orgid")).get("number");
			Date startdate = null;
			Date enddate = null;
			// 校验有效期起止的合理性
			try {
				String startdateStr = data.getData().getString("startdate");
				String enddateStr = data.getData().getString("enddate");
				startdate = DateUtils.stringToDate2(startdateStr);
				enddate = DateUtils.stringToDate2(enddateStr);
				//校验是否是全量月份
				Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(startdate);
				// Example: a start of 2023-03-15 differs from 2023-03-01 and is rejected; only a
				// first-of-month start passes.
				if(startdate.compareTo(firstDateOfMonth)!= 0 ) {
					logger.log(index, ResManager.loadKDString("请录入完整的月份。", "NcpDeclareNameImportPlugin_1", "taxc-tcvat", new Object[0])).fail();
					remove(billdatas, partList);
					continue;
				}
				if(null != enddate) {
					// The last day is truncated before comparing, so an end passes only when it
					// equals that day exactly, such as 2023-06-30.
					Date lastDateOfMonth = DateUtils.trunc(DateUtils.getLastDateOfMonth(enddate));
					if(enddate.compareTo(lastDateOfMonth) != 0) {

						logger.log(index, ResManager.loadKDString("请录入完整的月份。", "NcpDeclareNameImportPlugin_1", "taxc-tcvat", new Object[0])).fail();
						remove(billdatas, partList);
						continue;
					}
				}
				//结束时间比开始时间小
				if(null !=enddate && startdate.after(enddate)) {
					logger.log(index, ResManager.loadKDString("“有效期起”需早于“有效期止”。", "NcpDeclareNameImportPlugin_2", "taxc-tcvat", new Object[0])).fail();
					remove(billdatas, partList);
				}

			} catch (NumberFormatException e) {
				// A NumberFormatException raised while parsing or checking the dates drops the row
				// with a format message.
				logger.log(index, ResManager.loadKDString("日期格式错误,请使用正确格式yyyy-MM-DD。", "NcpDeclareNameImportPlugin_3", "taxc-tcvat", new Object[0])).fail();
				remove(billdatas, partList);
			}

			excelOrgNumberSet.add(orgNumber);
		}

		//抽取出所有符合条件的数据
		TaxResult<List<DynamicObject>> listTaxResult1 = TaxcMainDataServiceHelper.queryTaxcMainByOrgNumbersWithNoStatus(new ArrayList<String>(excelOrgNumberSet), 1L);
		if (null != listTaxResult1 &&listTaxResult1.getData()!= null && listTaxResult1.getData().size() > 0 ) {
			List<Long> orgidList = listTaxResult1.getData().stream().map(l->l.getDynamicObject("taxorg").getLong("id")).collect(Collectors.toList());
			// Loads the existing records of the found tax organizations once, for the overlap scan
			// in the second pass.
			DynamicObjectCollection result = QueryServiceHelper.query("tcvat_ncp_declare_name", "id,number,name,startdate,enddate,orgid", new QFilter[] {new QFilter("orgid","in",orgidList)});

			// 第一轮遍历已耗尽迭代器，重新遍历剩余数据
			partList = billdatas.iterator();
			while (partList.hasNext()) {
				ImportBillData data = partList.next();
				Integer index = data.getStartIndex();
				String orgNumber = (String) ((Map) data.getData().getJSONObject("orgid")).get("number");
				String startdateStr = data.getData().getString("startdate");
				String enddateStr = data.getData().getString("enddate");
				// Dates are parsed again; rows whose dates failed to parse were already removed in
				// the first pass.
				Date startdate = DateUtils.stringToDate2(startdateStr);
				Date enddate = DateUtils.stringToDate2(enddateStr);

				Long orgid = 0L ;
				if (null != listTaxResult1 &&listTaxResult1.getData()!= null && listTaxResult1.getData().size() > 0 ) {
					// The first tax-main record decides both status checks and the orgid for the
					// row; a taxorg status of "0" rejects it.
					String enable = listTaxResult1.getData().get(0).getDynamicObject("taxorg").getString("status");
					if ("0".equals(enable)) {
						logger.log(index, ResManager.loadKDString("当前税务组织不可用，请前往“税务云>基础设置>税务组织管理>税务组织信息”中启用。", "NcpDeclareNameImportPlugin_4", "taxc-tcvat", new Object[0])).fail();
						remove(billdatas, partList);
						continue;
					}
					String status = listTaxResult1.getData().get(0).getString("billstatus");
					// Any bill status other than "C" rejects the row.
					if (!"C".equals(status)) {
						logger.log(index, ResManager.loadKDString("当前纳税主体信息未审核，请前往“税务云>基础设置>税务组织管理>纳税主体信息”中审核。", "NcpDeclareNameImportPlugin_5", "taxc-tcvat", new Object[0])).fail();
						remove(billdatas, partList);
						continue;
					}

					orgid = listTaxResult1.getData().get(0).getDynamicObject("taxorg").getLong("id");

				}

				// Rows for organizations outside the user's permitted set are rejected.
				if (!orgNumberSet.contains(orgNumber)) {
					logger.log(index, ResManager.loadKDString("无当前税务组织权限，请联系管理员。", "NcpDeclareNameImportPlugin_0", "taxc-tcvat", new Object[0])).fail();
					remove(billdatas, partList);
					continue;
				}
				String ncpName = data.getData().getString("name");
				String ncpNumber = data.getData().getString("number");
				if (null ==enddate) {
					// An open end becomes 9999-12-31 so the overlap test below can compare it.
					enddate = DateUtils.stringToDate2("9999-12-31");
				}
				for(DynamicObject dynamicObject :result) {
					// Two periods overlap unless one ends before the other starts. Example: a new
					// period from 2023-01-01 to 2023-06-30 and an existing one from 2023-04-01
					// with no end match neither case, so they overlap. A missing existing end is
					// replaced by a far-future Date.
					if (orgid.compareTo(dynamicObject.getLong("orgid"))==0 && !(enddate.before(dynamicObject.getDate("startdate")) || startdate.after((null ==dynamicObject.getDate("enddate")? new Date(9999, 12, 31):dynamicObject.getDate("enddate"))))) {
						// Number is checked before name, so a record matching both reports the
						// number message. The break stops after the first conflict, because the
						// iterator allows only one remove per next().
						if ( ncpNumber.equals(dynamicObject.getString("number"))) {
							logger.log(index, ResManager.loadKDString("有效期内已存在（“税务组织”、“编码”都相同），请至少修改一项。", "NcpDeclareNameOp_0", "taxc-tcvat", new Object[0])).fail();
							remove(billdatas, partList);
							break;
						}else if( ncpName.equals(dynamicObject.getString("name"))){
							logger.log(index, ResManager.loadKDString("当前有效期内，已存在相同维度的可用数据（税务组织、名称都相同）。", "NcpDeclareNameOp_1", "taxc-tcvat", new Object[0])).fail();
							remove(billdatas, partList);
							break;

						}
					}
				}

			}
		} else {
			// No tax-main record was found for any imported organization.
			partList = billdatas.iterator();
			while (partList.hasNext()) {
				ImportBillData data = partList.next();
				String orgNumber = (String) ((Map) data.getData().getJSONObject("orgid")).get("number");
				// An organization without a tax-main record fails; an unknown number is refused by the import itself.
				if (QueryServiceHelper.exists("bos_org", new QFilter[] {new QFilter("number", "=", orgNumber)})) {
					logger.log(data.getStartIndex(), ResManager.loadKDString("当前纳税主体信息未审核，请前往“税务云>基础设置>税务组织管理>纳税主体信息”中审核。", "NcpDeclareNameImportPlugin_5", "taxc-tcvat", new Object[0])).fail();
					remove(billdatas, partList);
				}
			}
		}


	}

	/**
	 * Deletes the row last returned by the iterator, which also removes it from the list. Call it
	 * at most once per next(), or Iterator.remove throws IllegalStateException.
	 */
	private void remove(List<ImportBillData> data, Iterator<ImportBillData> partList) {
		if (CollectionUtils.isNotEmpty(data)) {
			partList.remove();
		}
	}
}
