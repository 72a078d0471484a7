/*
 * Reads general-ledger balance data for one tax month and returns it in one of three forms: a raw
 * DataSet, maps grouped by dimension, or detail rows. The filters come from a configured setting.
 * queryInvoice and query both read the parameter object stored by setParam and derive the table,
 * month bounds and condition JSON from it. They then add rule filters to the caller's filter list
 * and call FinanceSourceService. For begin or end amounts they compare the tax period with the
 * first and last months of the engine model's date range. queryAccountingList takes explicit
 * arguments instead, and rewrites the period filters in place to assemble opening or closing
 * balances across periods.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.Strategy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.GLBalanceQueryParamDTO;
import kd.taxc.tcvat.business.service.rule.RuleService;

/**
 * 从总账获取科目余额统计
 *
 */
public class GLBalanceStrategy
		implements Strategy<DataSet, List<QFilter>, String, String, String, Map<String, Object>, GLBalanceQueryParamDTO> {

	private final Log log = LogFactory.getLog(GLVoucherStrategy.class);

	/**
	 * 策略参数
	 */
	private GLBalanceQueryParamDTO glBalanceQueryParamDTO;

	/**
	 * Stores the parameters that queryInvoice and query read through getParam. It must be called
	 * first, because both methods dereference the result without a null check.
	 */
	@Override
	public void setParam(GLBalanceQueryParamDTO glBalanceQueryParamDTO) {
		this.glBalanceQueryParamDTO = glBalanceQueryParamDTO;
	}

	private final FinanceSourceService financeSourceService = new FinanceSourceService();

	private final RuleService ruleService = new RuleService();

	private final TaxDeclareHelper taxDeclareHelper = new TaxDeclareHelper();

	/**
	 * Filled once by the static block and only read afterwards. Each begin key maps to the
	 * matching end column aliased under the begin name, so rows from earlier periods report their
	 * closing value in the opening column. Each end key maps to itself.
	 */
	private static final Map<String, String> beginToEndMap = new HashMap<String, String>();

	/**
	 * 期初金额字段与期末金额字段的映射
	 */
	static {
		beginToEndMap.put("beginlocal", "endlocal as beginlocal");
		beginToEndMap.put("beginqty", "endqty as beginqty");
		beginToEndMap.put("endlocal", "endlocal");
		beginToEndMap.put("endqty", "endqty");
	}

	@Override
	public GLBalanceQueryParamDTO getParam() {
		return glBalanceQueryParamDTO;
	}

	@Override
	public DataSet queryInvoice(List<QFilter> filterList, String selectFieldwithid, String amountName,
			String extraParam, Map<String, Object> customParams) {
		GLBalanceQueryParamDTO gLBalanceQueryParamDTO = getParam();
		gLBalanceQueryParamDTO.getTcvatEngineModel();
		DynamicObject setting = gLBalanceQueryParamDTO.getSetting();
		String settingSuffix = gLBalanceQueryParamDTO.getSettingSuffix();
		// Setting fields are read by name plus suffix; for example, a suffix of 1 reads table1
		// and, below, conditionjson1.
		DynamicObject table = setting.getDynamicObject("table" + settingSuffix);
		String entryName = table.getString("name");
		String taxperiod = gLBalanceQueryParamDTO.getTaxperiod();
		// taxperiod must be in yyyy-MM form. Both bounds come from that one month, so each fetch
		// below covers a single calendar month.
		Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
		Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
		// 发票条件筛选规则转换
		String conditionjson;
		// Settings whose entity type is invoiceentity keep their condition in a fixed field
		// without the suffix; all other types use the suffixed field.
		if ("invoiceentity".equals(setting.getDynamicObjectType().getName())) {
			conditionjson = setting.getString("invoiceconditionjson");
		} else {
			conditionjson = setting.getString("conditionjson" + settingSuffix);
		}
		// Both helpers receive the caller's filterList itself, so any filters they add are still
		// in that list after this method returns.
		taxDeclareHelper.parseAssgrpFilter(filterList, entryName, conditionjson);
		ruleService.setGlFilter(entryName, amountName, firstDayOfMonth , lastDayOfMonth ,filterList);
		// conditionCheck decides whether this amount is treated as a boundary balance. When it is,
		// data is fetched only for the matching boundary month below.
		boolean isBeginOrEnd = GetGLBalanceCommonUtil.conditionCheck(entryName, amountName);
		DataSet dataSet = null;
		try {
			if (isBeginOrEnd){
				// The first seven characters of the model's start and end dates give yyyy-MM
				// strings that can be compared with taxperiod.
				List<String> dateList = Arrays.asList(
						gLBalanceQueryParamDTO.getTcvatEngineModel().getStartDate().substring(0, 7),
						gLBalanceQueryParamDTO.getTcvatEngineModel().getEndDate().substring(0, 7));
				// Opening balances are fetched only when the tax period is the first month of the
				// model range, and closing balances only when it is the last month. amountName
				// cannot start with both prefixes, so at most one fetch runs. In any other month
				// the method returns null, so callers must handle a null DataSet.
				if (taxperiod.equals(dateList.get(0)) && StringUtil.startsWith(amountName, "begin")) {
					dataSet = financeSourceService.fetchData(gLBalanceQueryParamDTO.getFetchOrgid(),
							firstDayOfMonth, lastDayOfMonth,table.getLong("id"),
							selectFieldwithid, filterList, null, 1L);
				}
				if (taxperiod.equals(dateList.get(dateList.size() - 1)) && StringUtil.startsWith(amountName, "end")){
					dataSet = financeSourceService.fetchData(gLBalanceQueryParamDTO.getFetchOrgid(),
							firstDayOfMonth, lastDayOfMonth,table.getLong("id"),
							selectFieldwithid, filterList, null, 1L);
				}
			}else {
				dataSet = financeSourceService.fetchData(gLBalanceQueryParamDTO.getFetchOrgid(),
						firstDayOfMonth, lastDayOfMonth,table.getLong("id"),
						selectFieldwithid, filterList, null, 1L);
			}
		}catch (Exception e){
			log.error("GLBalanceStrategy error", e);
			// Checked exceptions are wrapped so the method keeps an unchecked signature; runtime
			// exceptions are rethrown unchanged after logging.
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
		log.info("GLVoucherStrategy after filter:selectkey:{}_filter:{}", selectFieldwithid, filterList.toString());
		return dataSet;
	}

	/**
	 * 辅助核算统计
	 */
	public List<Map<String, Object>> query(List<QFilter> filterList, String selectFieldwithid, String amountName ,List<QFilter> dialgoFilter) {

		// Unlike queryInvoice, this parses the condition JSON into a single QFilter and appends it
		// to the caller's filterList before the GL period filters are set, so the caller's list
		// grows on each call.
		GLBalanceQueryParamDTO gLBalanceQueryParamDTO = getParam();
		TcvatEngineModel model = gLBalanceQueryParamDTO.getTcvatEngineModel();
		DynamicObject setting = gLBalanceQueryParamDTO.getSetting();
		String settingSuffix = gLBalanceQueryParamDTO.getSettingSuffix();
		DynamicObject table = setting.getDynamicObject("table" + settingSuffix);
		String entryName = table.getString("name");
		String taxperiod = gLBalanceQueryParamDTO.getTaxperiod();
		Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
		Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
		String draftPurpose = gLBalanceQueryParamDTO.getDraftPurpose();
		// 发票条件筛选规则转换
		String conditionjson;
		if ("invoiceentity".equals(setting.getDynamicObjectType().getName())) {
			conditionjson = setting.getString("invoiceconditionjson");
		} else {
			conditionjson = setting.getString("conditionjson" + settingSuffix);
		}
		// A null result means the condition produced no filter, and nothing is appended.
		QFilter conditionFilters = ruleService.parseGlAssgrpCondition(conditionjson, entryName);
		if (conditionFilters != null) {
			filterList.add(conditionFilters);
		}
		boolean isBeginOrEnd = GetGLBalanceCommonUtil.conditionCheck(entryName, amountName);
		ruleService.setGlFilter(entryName, amountName, firstDayOfMonth , lastDayOfMonth ,filterList);
		log.info(
				"GLBalanceStrategy before filter:fetchorgid:{}_org:{}_startdate:{}_enddate:{}_tableid:{}_selectkey:{}_filter:{}",
				gLBalanceQueryParamDTO.getFetchOrgid(), model.getOrgId(), model.getStartDate(), model.getEndDate(),
				table.getLong("id"), selectFieldwithid, filterList.toString());
		List<Map<String, Object>> groupByFieldsWithDetailList = new ArrayList<>(8);
		// draftlevel selects the fetch. For leaf, multiFetchDataByDimensions is restricted to the
		// single bizdimension and the accrual plan, and accountOrg is passed to the result
		// builder. Any other value uses dimensionFetchData with dialgoFilter and a null org.
		String draftlevel = (String) model.getCustom().get("draftlevel");
		try{
			if ("leaf".equals(draftlevel)){
				// A missing key falls back to 0L. The casts assume Long values, and any other type
				// fails with a ClassCastException.
				Long accountOrg = (Long)model.getCustom().getOrDefault("accountorg",0L);
				Long bizdemsion = (Long)model.getCustom().getOrDefault("bizdimension",0L);
				Long accrualplanid = (Long)model.getCustom().getOrDefault("accrualplanid",0L);
				if (isBeginOrEnd){
					List<String> dateList = Arrays.asList(
							gLBalanceQueryParamDTO.getTcvatEngineModel().getStartDate().substring(0, 7),
							gLBalanceQueryParamDTO.getTcvatEngineModel().getEndDate().substring(0, 7));
					if (taxperiod.equals(dateList.get(0)) && StringUtil.startsWith(amountName, "begin")) {
						// The draft purpose becomes two flags, each either Boolean true or null.
						// sjjt sets the first and nssb the second, both matched ignoring case; any
						// other purpose passes null for both.
						Map<String, Object> resultMap = financeSourceService.multiFetchDataByDimensions(
								gLBalanceQueryParamDTO.getFetchOrgid(), firstDayOfMonth, lastDayOfMonth,
								table.getLong("id"),
								selectFieldwithid, filterList, null, 1L, "sjjt".equalsIgnoreCase(draftPurpose)? true: null,
								"nssb".equalsIgnoreCase(draftPurpose)? true: null,Collections.singletonList(bizdemsion),accrualplanid);
						groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap, accountOrg, table.getLong("id"));
						return groupByFieldsWithDetailList;
					} else if (taxperiod.equals(dateList.get(dateList.size() - 1)) && StringUtil.startsWith(amountName, "end")) {
						Map<String, Object> resultMap = financeSourceService.multiFetchDataByDimensions(
								gLBalanceQueryParamDTO.getFetchOrgid(), firstDayOfMonth, lastDayOfMonth,
								table.getLong("id"),
								selectFieldwithid, filterList, null, 1L, "sjjt".equalsIgnoreCase(draftPurpose)? true: null,
								"nssb".equalsIgnoreCase(draftPurpose)? true: null,Collections.singletonList(bizdemsion),accrualplanid);
						groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap, accountOrg, table.getLong("id"));
						return groupByFieldsWithDetailList;
					} else {
						Map<String, Object> resultMap = financeSourceService.multiFetchDataByDimensions(
								gLBalanceQueryParamDTO.getFetchOrgid(), firstDayOfMonth, lastDayOfMonth,
								table.getLong("id"),
								selectFieldwithid, filterList, null, 1L, "sjjt".equalsIgnoreCase(draftPurpose)? true: null,
								"nssb".equalsIgnoreCase(draftPurpose)? true: null,Collections.singletonList(bizdemsion),accrualplanid);
						// Outside the boundary month the data is still fetched, but its group
						// entry is replaced by an empty map. buildDimensionResult therefore
						// receives no grouped values for a begin or end amount asked in a middle
						// month.
						resultMap.put("group",new HashMap<>(1));
						groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap, accountOrg, table.getLong("id"));
						return groupByFieldsWithDetailList;
					}
				}
				// Reached only when the amount is not a boundary balance. The fetch uses the same
				// arguments and keeps the group entry.
				Map<String, Object> resultMap = financeSourceService.multiFetchDataByDimensions(
						gLBalanceQueryParamDTO.getFetchOrgid(), firstDayOfMonth, lastDayOfMonth,
						table.getLong("id"),
						selectFieldwithid, filterList, null, 1L, "sjjt".equalsIgnoreCase(draftPurpose)? true: null,
						"nssb".equalsIgnoreCase(draftPurpose)? true: null,Collections.singletonList(bizdemsion),accrualplanid);
				groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap, accountOrg, table.getLong("id"));
				log.info("GLBalanceStrategy after filter:selectkey:{}_filter:{}", selectFieldwithid, filterList.toString());
				return groupByFieldsWithDetailList;
			}else {
				if (isBeginOrEnd){
					List<String> dateList = Arrays.asList(
							gLBalanceQueryParamDTO.getTcvatEngineModel().getStartDate().substring(0, 7),
							gLBalanceQueryParamDTO.getTcvatEngineModel().getEndDate().substring(0, 7));
					if (taxperiod.equals(dateList.get(0)) && StringUtil.startsWith(amountName, "begin")) {
						Map<String, Object> resultMap = financeSourceService.dimensionFetchData(
								gLBalanceQueryParamDTO.getFetchOrgid(), firstDayOfMonth, lastDayOfMonth,
								table.getLong("id"),
								selectFieldwithid, filterList, null, 1L, "sjjt".equalsIgnoreCase(draftPurpose)? true: null,
								"nssb".equalsIgnoreCase(draftPurpose)? true: null,dialgoFilter);
						groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap, null, table.getLong("id"));
						return groupByFieldsWithDetailList;
					} else if (taxperiod.equals(dateList.get(dateList.size() - 1)) && StringUtil.startsWith(amountName, "end")) {
						Map<String, Object> resultMap = financeSourceService.dimensionFetchData(
								gLBalanceQueryParamDTO.getFetchOrgid(), firstDayOfMonth, lastDayOfMonth,
								table.getLong("id"),
								selectFieldwithid, filterList, null, 1L, "sjjt".equalsIgnoreCase(draftPurpose)? true: null,
								"nssb".equalsIgnoreCase(draftPurpose)? true: null,dialgoFilter);
						groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap, null, table.getLong("id"));
						return groupByFieldsWithDetailList;
					} else {
						Map<String, Object> resultMap = financeSourceService.dimensionFetchData(
								gLBalanceQueryParamDTO.getFetchOrgid(), firstDayOfMonth, lastDayOfMonth,
								table.getLong("id"),
								selectFieldwithid, filterList, null, 1L, "sjjt".equalsIgnoreCase(draftPurpose)? true: null,
								"nssb".equalsIgnoreCase(draftPurpose)? true: null,dialgoFilter);
						// As in the leaf branch, a non-boundary month keeps the fetched data but
						// hands an empty group map to the builder.
						resultMap.put("group",new HashMap<>(1));
						groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap, null, table.getLong("id"));
						return groupByFieldsWithDetailList;
					}
				}
				Map<String, Object> resultMap = financeSourceService.dimensionFetchData(
						gLBalanceQueryParamDTO.getFetchOrgid(), firstDayOfMonth, lastDayOfMonth,
						table.getLong("id"),
						selectFieldwithid, filterList, null, 1L, "sjjt".equalsIgnoreCase(draftPurpose)? true: null,
						"nssb".equalsIgnoreCase(draftPurpose)? true: null,dialgoFilter);
				groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap, null, table.getLong("id"));
				log.info("GLBalanceStrategy after filter:selectkey:{}_filter:{}", selectFieldwithid, filterList.toString());
				return groupByFieldsWithDetailList;
			}
		}catch (Exception e){
			log.error("GLBalanceStrategy error", e);
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
	}

	/**
	 * 明细算法
	 */
	public DynamicObjectCollection queryAccountingList(Long orgid, Date startDate, Date endDate, String entryName,
			Long tableId, String selectFieldwithid, String amountField, List<QFilter> filterList) {

		// Dispatches on the amount field prefix. Begin amounts use the start date as the query
		// month and end amounts use the end date. Any other field returns an empty collection
		// without querying.
		if (StringUtil.startsWith(amountField, "begin")) {
            return this.getBeginAccountingByDate(orgid, startDate, endDate, entryName, tableId, selectFieldwithid, amountField,
                    DateUtils.format(startDate), filterList);

		} else if (StringUtil.startsWith(amountField, "end")) {
            return this.getEndAccountingByDate(orgid, startDate, endDate, entryName, tableId, selectFieldwithid, amountField,
                    DateUtils.format(endDate), filterList);
		}
		return new DynamicObjectCollection();
	}

	private DynamicObjectCollection getBeginAccountingByDate(Long orgid, Date startDate, Date endDate, String entryName,
			Long tableId, String selectFieldwithid, String amountField, String queryDate, List<QFilter> filterList) {
		// 期间开始余额查询逻辑：
		// 1、查询本期入账且期间开始为当期的数据，取其期间开始；
		// 2、查询往期入账但期间结束为当期的数据，取其期间结束作为当期的期间开始。
		CopyOnWriteArrayList<QFilter> resultFilter = new CopyOnWriteArrayList<>(filterList);
		// The copy holds the same QFilter objects as filterList, so the setters below change the
		// filters that fetchData later receives through filterList; the copy only keeps the loop
		// apart from the list. With D as the last day of the query month, period.begindate <=
		// becomes endperiod.begindate > D or null, and period.begindate >= becomes period.enddate
		// = D.
		for (QFilter filter : resultFilter) {
			if ("period.begindate".equals(filter.getProperty()) && "<=".equals(filter.getCP())) {
				filter.__setProperty("endperiod.begindate");
				filter.__setCP(">");
				filter.__setValue(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(queryDate)));
				filter.or("endperiod.begindate", "is null", null);

			}
			if ("period.begindate".equals(filter.getProperty()) && ">=".equals(filter.getCP())) {
				filter.__setProperty("period.enddate");
				filter.__setCP("=");
				filter.__setValue(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(queryDate)));
			}
		}
		// First fetch: rows whose period ends on D, with the amount field selected as given.
		DataSet dataSet = financeSourceService.fetchData(orgid, startDate, endDate, tableId,
				selectFieldwithid, filterList, null, 1L);
		DynamicObjectCollection currentAccountingList = ORM.create().toPlainDynamicObjectCollection(dataSet);

		// Any filter on period.enddate with = is switched to <, including the one rewritten above.
		// The second fetch therefore covers earlier periods, while the still-open-after-D
		// condition stays in force.
		for (QFilter filter : resultFilter) {
			if ("period.enddate".equals(filter.getProperty()) && "=".equals(filter.getCP())) {
				filter.__setProperty("period.enddate");
				filter.__setCP("<");
				filter.__setValue(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(queryDate)));
			}
		}
		// The amount column is swapped for its closing counterpart aliased to the opening name, so
		// both lists share column names before they are joined. If amountField is not one of the
		// map's keys, the lookup returns null and String.replace throws NullPointerException.
		selectFieldwithid = selectFieldwithid.replace(amountField, beginToEndMap.get(amountField));
		DataSet preDataSet = financeSourceService.fetchData(orgid, startDate, endDate, tableId,
				selectFieldwithid, filterList, null, 1L);
		DynamicObjectCollection preAccountingList = ORM.create().toPlainDynamicObjectCollection(preDataSet);
		// Current-period rows come first, followed by earlier-period rows. The lists are appended,
		// not merged by key.
		currentAccountingList.addAll(preAccountingList);
		return currentAccountingList;
	}

	private DynamicObjectCollection getEndAccountingByDate(Long orgid, Date startDate, Date endDate, String entryName,
			Long tableId, String selectFieldwithid, String amountField, String queryDate, List<QFilter> filterList) {
		CopyOnWriteArrayList<QFilter> resultFilter = new CopyOnWriteArrayList<>(filterList);
		// As in the opening case, the filters are changed in place through the shared objects,
		// with D as the last day of the end date's month. period.begindate >= becomes
		// endperiod.begindate > D or null. period.begindate <= keeps its operator but moves to
		// period.enddate <= D. A single fetch then returns entries whose period ends by D and that
		// remain open after it.
		for (QFilter filter : resultFilter) {
			if ("period.begindate".equals(filter.getProperty()) && ">=".equals(filter.getCP())) {
				filter.__setProperty("endperiod.begindate");
				filter.__setCP(">");
				filter.__setValue(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(queryDate)));
				filter.or("endperiod.begindate", "is null", null);
			}
			if ("period.begindate".equals(filter.getProperty()) && "<=".equals(filter.getCP())) {
				filter.__setProperty("period.enddate");
				filter.__setValue(DateUtils.getLastDateOfMonth(DateUtils.stringToDate(queryDate)));
			}
		}
		DataSet dataSet = financeSourceService.fetchData(orgid, startDate, endDate, tableId,
				selectFieldwithid, filterList, null, 1L);
		// A null DataSet and an empty result both return a new empty collection, so this method
		// never returns null.
		if (null == dataSet) {
			return new DynamicObjectCollection();
		}
		DynamicObjectCollection accountingList = ORM.create().toPlainDynamicObjectCollection(dataSet);
		if (accountingList.size() > 0) {
			return accountingList;
		}
		return new DynamicObjectCollection();
	}

}
