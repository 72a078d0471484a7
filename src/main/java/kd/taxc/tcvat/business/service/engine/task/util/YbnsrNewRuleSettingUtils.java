/*
 * Turns a rule setting into account-detail records by building query filters, fetching matching
 * rows and summing an amount column for each dimension group and tax period. calAmount picks one
 * of three fetch paths: the financial main table restricted to report ids from getSbbIds, one
 * general-ledger balance or voucher strategy query per month, or the shared finance source
 * service. It then walks each period's DataSet and writes totals, counts and tax sums into objects
 * appended to the caller's accountDetailList. calAmount clears both filter lists before it
 * returns. getResultByRule runs a single filtered query, and getSaleAmountOrTaxAmount sums cached
 * detail objects for one period.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.mservice.api.ruleEngine.RuleFilterService;
import kd.taxc.bdtaxr.mservice.ruleEngine.RuleFilterServiceImpl;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.DataSourceQueryParamDTO;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.GLBalanceQueryParamDTO;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.GLVoucherQueryParamDTO;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.GLBalanceStrategy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.GLVoucherStrategy;
import kd.taxc.tcvat.business.service.sql.SqlBuilder;
import kd.taxc.tcvat.common.constant.DraftConstant;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class YbnsrNewRuleSettingUtils extends RuleSettingUtils {
    private static final Log logger = LogFactory.getLog(YbnsrNewRuleSettingUtils.class);

	/**
	 * Multiplier that turns a row count negative when the data direction is "reverse" for the
	 * deduction entity types.
	 */
	private static final BigDecimal reverse = new BigDecimal(-1);

	/**
	 * Taxpayer types for which sim_vatinvoice rows of an income rule may be rewritten by
	 * InvoiceTaskUtils.jzjtStrategy, together with the rule-name and table-id checks further down.
	 */
	private static final Set<String> TEMPLATETYPE = Sets.newHashSet("zzsybnsr","zzsybnsr_hz_zjg","zzsybnsr_ybhz","zzsybnsr_yz_zjg");

	/**
	 * One instance shared by every call; both dimensionFetchData and multiFetchDataByDimensions go
	 * through it.
	 */
	private static final FinanceSourceService financeSourceService = new FinanceSourceService();

	/**
	 * Entity types that, with setting suffix "1" or "11", register each fetched invoice row in the
	 * duplicate-tracking maps; with sim_vatinvoice they also turn on the per-row tax sum
	 * (ybnsrIncomeNew).
	 */
	public static Set<String> qtfpIncomeRuleList = Sets.newHashSet("tcvat_accdetail_income", "tcvat_hz_accdetail_income");
	/**
	 * Entity types that, with setting suffix "12" or "2", both sum the taxamount1 column and
	 * register invoice rows; these are also the types that write into "invoiceamount" instead of
	 * "amount".
	 */
	public static Set<String> zyfpIncomeRuleList = Sets.newHashSet("tcvat_income_invoice", "tcvat_hz_income_invoice");

	/**
	 * 用于计算销项类规则配置表的金额合计
	 *
	 * @param allInvoiceItemIdBeUsedMap 发票id
	 * @param orgid                     组织id(业务组织id)
	 * @param setting                   规则配置
	 * @param baseFilterList            基础过滤条件（包括业务组织、期间条件）
	 * @param accountDetailList         收集生成的明细数据
	 * @param startDate                 业务所属期起
	 * @param endDate                   业务所属期止
	 */
	@SuppressWarnings("unchecked")
	public static void calAmount(Map<String, String> allInvoiceItemIdBeUsedMap, Long orgid, DynamicObject setting, List<QFilter> baseFilterList, DynamicObject rule, EngineModel model, Map<String, Map<String, Object>> repeatInvoiceDataMap, List<DynamicObject> accountDetailList, String startDate, String endDate, List<String> dateList, DataSourceQueryParamDTO detailParam, Map<String, String> fieldMap) {
		// Every setting field is read with settingSuffix appended, so suffix "12" reads
		// amountfield12, conditionjson12, table12, absolute12 and so on.
		String entryName = detailParam.getSettingTable();
		String entityType = detailParam.getSaveEntity();
		String taxRate = detailParam.getTaxRate();
		String rollout = detailParam.getRolloutEntity();
		String settingSuffix = detailParam.getSettingSuffix();
		// A missing exchange rate becomes zero, and because only a rate above zero multiplies the
		// amount, the amount is then left unconverted.
		BigDecimal exrate = detailParam.getExrate() == null ? BigDecimal.ZERO : detailParam.getExrate();

		// Each of these four flags needs the entity type in one of the static sets, the suffix in
		// the matching pair, and either the invoice table or the vehicle-invoice table. Together
		// they decide the extra select columns and the per-row invoice tracking.
		boolean isZyfpqsSim	= zyfpIncomeRuleList.contains(entityType) && Arrays.asList("12","2").contains(settingSuffix) && Objects.equals(entryName,"sim_vatinvoice");
		boolean isZyfpqsSimVeh = zyfpIncomeRuleList.contains(entityType) && Arrays.asList("12","2").contains(settingSuffix) && Objects.equals(entryName,"sim_vatinvoice_vehicles");

		boolean isQtfpqsSim = qtfpIncomeRuleList.contains(entityType) && Arrays.asList("1","11").contains(settingSuffix) && Objects.equals(entryName,"sim_vatinvoice");
		boolean isQtfpqsSimVeh = qtfpIncomeRuleList.contains(entityType) && Arrays.asList("1","11").contains(settingSuffix) && Objects.equals(entryName,"sim_vatinvoice_vehicles");

		boolean isZyfp = "tcvat_income_invoice".equals(entityType) || "tcvat_hz_income_invoice".equals(entityType);
		String draftlevel = (String) model.getCustom().get("draftlevel");
		// A map cached in the model's custom data is used when present. Otherwise it is loaded
		// from the system rows of bd_invoicetype, mapping id to number, and is not stored back, so
		// the next call loads it again.
		Map<String, String> invoiceTypeIdMap = (Map<String, String>) model.getCustom().get("invoiceTypeIdMap");
		if (invoiceTypeIdMap == null) {
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
			invoiceTypeIdMap = (Map) Arrays.stream(dynamicObjects).collect(Collectors.toMap(o1 -> o1.getString("id"), o1 -> o1.getString("number")));
		}
		//根据规则配置取金额字段和过滤条件
		String amountField = setting.getDynamicObject("amountfield" + settingSuffix).getString("fieldname");
		String fieldsubname = setting.getDynamicObject("amountfield" + settingSuffix).getString("fieldsubname");
		// Settings of type invoiceentity take their condition from the unsuffixed
		// invoiceconditionjson field.
		String conditionjson = "invoiceentity".equals(setting.getDynamicObjectType().getName()) ? setting.getString("invoiceconditionjson") : setting.getString("conditionjson" + settingSuffix);
		taxRate = trimTaxRate(taxRate);
		String taxPayerType = (String) model.getCustom().getOrDefault("taxpayertype", "zzsybnsr");
		// The model must be a TcvatEngineModel, or this cast throws.
		String draftPurpose = ((TcvatEngineModel)model).getDraftMetaDataDTO().getDraftPurpose();
		// Later filters are appended to this copy, so baseFilterList itself does not grow while
		// the method runs.
		List<QFilter> filterList = new ArrayList<>();
		filterList.addAll(baseFilterList);
		QFilter conditionFilters = null;
			//规则配置条件（总账凭证、总账余额除外）
			if ((StringUtils.isNotBlank(conditionjson)) && !"gl_voucher".equals(entryName) && !"gl_balance".equals(entryName)) {
				conditionFilters = FilterBuilderUtils.buildFilter(conditionjson, "tdm_finance_main".equalsIgnoreCase(entryName) ? "tdm_finance_lrb" : entryName);
				if (conditionFilters != null) {
					// Tax-rate conditions on the two invoice tables are passed through dealRate
					// before use.
					if ((entryName.equals("sim_vatinvoice") || entryName.equals("sim_vatinvoice_vehicles")) && conditionjson.contains("taxrate")) {
						conditionFilters = dealRate(conditionFilters);
					}
					logger.info("0 规则配置条件" + JsonUtil.toJson(conditionFilters.toString()));
					filterList.add(conditionFilters);
				}
			}
		if (entryName.equals("sim_vatinvoice")) {
			// Keeps only invoices whose item goods code is not empty, or whose issue type is "1".
			filterList.add(new QFilter("items.goodscode", "!=", QEmptyValue.value).or(new QFilter("issuetype", "=", "1")));
		}
		if (entryName.equals("tdm_invoice_output")) {
			// Output invoices are limited to status "0" or "3".
			filterList.add(new QFilter("invoicestatus", "in", Lists.newArrayList("0", "3")));
		}
		// selectField is the column read from each row, and selectFieldwithid is the query's
		// select list. For example, entryName sim_vatinvoice with fieldsubname items and
		// amountField amount gives "items.amount" and "items.id as id,items.amount"; a
		// header-level field gives "id,amount".
		String selectField = amountField;
		String selectFieldwithid;
		if (!entryName.equals(fieldsubname)) {//取分录
			selectField = fieldsubname + "." + amountField;
			// Travel reimbursement entries sit under tripentry, so both the id and the amount path
			// get that prefix.
			if ("er_tripreimbursebill".equals(entryName) && "entryentity".equals(fieldsubname)) {///支持差旅报销单的多行单据取值、支持 一对多取值
				selectFieldwithid = "tripentry." + fieldsubname + ".id as id," + "tripentry." + fieldsubname + "." + amountField;
			} else {
				selectFieldwithid = fieldsubname + ".id as id," + fieldsubname + "." + amountField;
			}
		} else {
			selectFieldwithid = "id," + amountField;
		}
		// dataSourceId is passed to the finance source service and to the dimension helper when
		// results are grouped.
		long dataSourceId = setting.getDynamicObject("table" + settingSuffix).getLong("id");
		// This configuration is only used to build the time filter for tdm_finance_main.
		String entryentityconf = setting.containsProperty("entryentityconfjson" + settingSuffix) ? setting.getString("entryentityconfjson" + settingSuffix) : null;

		// 原增值税 销项 一般纳税人 取表amount 将taxamount塞入
		boolean ybnsrIncomeNew = entryName.equals("sim_vatinvoice") && qtfpIncomeRuleList.contains(entityType) && !Objects.equals(amountField,"tax");
		if (ybnsrIncomeNew){
			if (!entryName.equals(fieldsubname)) {//取分录
				selectFieldwithid = selectFieldwithid+","+fieldsubname + ".tax";
			} else {
				selectFieldwithid = selectFieldwithid+","+"items.tax";
			}
		}
		// Aliased invoice columns (org, invoicedate, itemid, taxrate, taxamount1, goodscode and
		// others) are what InvoiceTaskUtils.setInvoicedataMapAndErrorMap and the taxamount1 sum
		// read from each row.
		if (isQtfpqsSim || isZyfpqsSim){
			String selectFields = "orgid as org, issuetime as invoicedate,invoicecode,invoiceno,baseinvoicetype,items.id as itemsid ,items.id as itemid ,items.taxrate as taxrate,items.amount as amount,items.tax as taxamount1," +
					"items.goodsname as goodsname, items.goodscode as goodscode";
			selectFieldwithid = selectFieldwithid+ "," + selectFields;
			logger.info("1 税率配置条件"+ JsonUtil.toJson(filterList.toString()));
		}
		// The vehicle table is header-level, so its columns are aliased to the same names, with a
		// fixed baseinvoicetype and an empty goodsname. The row loop can then treat both tables
		// the same way.
		if (isQtfpqsSimVeh || isZyfpqsSimVeh) {
			String selectFields = "orgid as org, issuetime as invoicedate,invoicecode,invoiceno, '961641829533496320' as baseinvoicetype, id as itemsid ,id as itemid , taxrate, invoiceamount as amount," +
					"totaltax as taxamount1,'' as goodsname, goodscode";
			selectFieldwithid = selectFieldwithid+ "," + selectFields;
			logger.info("2 税率配置条件"+ JsonUtil.toJson(filterList.toString()));
		}
		// taxcode is selected so that the count for this source can be the number of distinct tax
		// codes.
		if ("tdm_withholding_tax".equals(entryName) && !"taxcode".equals(amountField)){
			selectFieldwithid += ",taxcode";
		}
		// 进项发票签收 只抽取签收过的发票
		if (StringUtils.equals(rollout, entityType) && StringUtils.equals("tcvat_input_invoice_sign", entryName)) {
			QFilter signStatusFilter = new QFilter("signstatus", "=", "1");
			filterList.add(signStatusFilter);
		}
		logger.info("{} 数据源:" + entryName + " 过滤条件:" + JsonUtil.toJson(filterList.toString()) + "draftlevel:{}", RequestContext.get().getRequestId(), draftlevel);
		// When true, raw row values are summed and the absolute flag is applied once to the total.
		// Otherwise getAbsAmount handles each row. The generic branch below recomputes this flag
		// with tdmBalanceNew.
		boolean isBeginOrEnd = GetGLBalanceCommonUtil.conditionCheck(entryName, amountField);

		//所有相关数据
		List<Map<String, Object>> groupByFieldsWithDetailList = new ArrayList<>(16);
		Map<String, Object> resultMap = new HashMap<>(10);

		// Financial main table: finds the report ids (sbbid) for the org and date range, then
		// fetches only rows that belong to those reports.
		if ("tdm_finance_main".equals(entryName)) {
			String datatype = setting.getString("datatype" + settingSuffix);
			// The end date comes from the model, not from the endDate argument.
			RuleTimeFilterDto ruleTimeFilterDto = new RuleTimeFilterDto(entryentityconf, DateUtils.stringToDate(startDate), DateUtils.stringToDate(model.getEndDate()),
					filterList, fieldsubname, fieldMap, entryName);
			// For data type "zjqs" the rule filter service may move the dates held in
			// ruleTimeFilterDto, and getSbbIds then uses those adjusted dates.
			if ("zjqs".equals(datatype)) {
				RuleFilterService rulefilterservice = new RuleFilterServiceImpl();
				rulefilterservice.setQueryDateByAdvanceConf(ruleTimeFilterDto);
			}
			List<String> sbbids = getSbbIds(Collections.singletonList(orgid), ruleTimeFilterDto.getStartdate(), ruleTimeFilterDto.getEnddate(),
					setting.getDynamicObject("table" + settingSuffix), entryName);
			List<QFilter> filters = new ArrayList<>(10);
			filters.add(new QFilter("sbbid", "in", sbbids));
			// A second condition, built against the fieldsubname entity, is added next to the
			// sbbid filter.
			if (StringUtils.isNotBlank(conditionjson) && StringUtils.isNotBlank(fieldsubname)) {
				QFilter q = FilterBuilderUtils.buildFilter(conditionjson, fieldsubname);
				if (q != null) {
					filters.add(q);
				}
			}
			filterList.addAll(filters);
			// Leaf-level drafts fetch by business dimension and accrual plan from the model's
			// custom data, using 0 when a key is absent. The two Boolean arguments are true only
			// for draft purpose "sjjt" or "nssb" respectively, and null otherwise.
			if ("leaf".equals(draftlevel)) {
				Long accountOrg = (Long) model.getCustom().getOrDefault("accountorg", 0L);
				Long bizdemsion = (Long) model.getCustom().getOrDefault("bizdimension", 0L);
				Long accrualplanid = (Long) model.getCustom().getOrDefault("accrualplanid", 0L);
				resultMap = financeSourceService.multiFetchDataByDimensions(orgid, DateUtils.stringToDate2(startDate), DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(endDate)), dataSourceId,
						selectFieldwithid, filterList, null, 1L,
						"sjjt".equalsIgnoreCase(draftPurpose) ? true : null, "nssb".equalsIgnoreCase(draftPurpose) ? true : null,
						Collections.singletonList(bizdemsion), accrualplanid);
				groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap, accountOrg, dataSourceId);
			} else {
				resultMap = financeSourceService.dimensionFetchData(orgid, DateUtils.stringToDate2(startDate), DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(endDate)), dataSourceId,
						selectFieldwithid, filterList, null, 1L,
						"sjjt".equalsIgnoreCase(draftPurpose) ? true : null, "nssb".equalsIgnoreCase(draftPurpose) ? true : null);
				groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap, null, dataSourceId);
			}

			// In this branch each row is read by the bare amount field name, so the entry prefix
			// added earlier is dropped.
			selectField = amountField;
		} else if ("gl_balance".equals(entryName)) {
			// For each "yyyy-MM" period in dateList, the filters are copied without any filter on
			// the datastate field, and a date filter for that calendar month is added. Each
			// strategy query therefore covers exactly one month, and its results are stored under
			// that period.
			String dataField = fieldMap.get("datastate");
			Map<String, List<Map<String, Object>>> map = new HashMap<>(16);
			for (String taxperiod : dateList) {
				List<QFilter> newFilterList = new ArrayList<>(16);
				filterList.stream().forEach(e -> {
					if (!e.getProperty().equals(dataField)) {
						newFilterList.add(e);
					}
				});
				Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
				Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
				setDateFilter(fieldMap, entryName, firstDayOfMonth, lastDayOfMonth, newFilterList);
				// A new strategy and parameter object are built for each period, so no query state
				// carries over between months.
				GLBalanceStrategy glBalanceStrategy = new GLBalanceStrategy();
				GLBalanceQueryParamDTO glBalanceQueryParamDTO = new GLBalanceQueryParamDTO(orgid, setting, settingSuffix, newFilterList, taxPayerType, model.getCustom(),taxperiod);
				glBalanceQueryParamDTO.setTcvatEngineModel((TcvatEngineModel)model);
				String amountName = setting.getDynamicObject("amountfield" + settingSuffix).getString("fieldname");
				glBalanceQueryParamDTO.setDraftPurpose(draftPurpose);
				glBalanceStrategy.setParam(glBalanceQueryParamDTO);
				List<Map<String, Object>> list = glBalanceStrategy.query(newFilterList, selectFieldwithid, amountName, null);
				map.put(taxperiod, list);

			}
			groupByFieldsWithDetailList = new DimensionServiceHelper().buildGroupResult(map);
		} else if ("gl_voucher".equals(entryName)) {
			// Same per-month scheme as the balance branch, using the voucher strategy.
			String dataField = fieldMap.get("datastate");
			Map<String, List<Map<String, Object>>> map = new HashMap<>(16);
			for (String taxperiod : dateList) {
				List<QFilter> newFilterList = new ArrayList<>(16);
				filterList.stream().forEach(e -> {
					if (!e.getProperty().equals(dataField)) {
						newFilterList.add(e);
					}
				});
				Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
				Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
				//时间范围条件
				setDateFilter(fieldMap, entryName, firstDayOfMonth, lastDayOfMonth, newFilterList);
				GLVoucherStrategy glVoucherStrategy = new GLVoucherStrategy();
				GLVoucherQueryParamDTO glVoucherQueryParamDTO = new GLVoucherQueryParamDTO(orgid, setting, settingSuffix, newFilterList, taxPayerType, model.getCustom(),taxperiod);
				glVoucherQueryParamDTO.setTcvatEngineModel((TcvatEngineModel)model);
				glVoucherQueryParamDTO.setAmountName(setting.getDynamicObject("amountfield" + settingSuffix).getString("fieldname"));
				glVoucherQueryParamDTO.setDraftPurpose(draftPurpose);
				glVoucherStrategy.setParam(glVoucherQueryParamDTO);
				List<Map<String, Object>> list = glVoucherStrategy.query(newFilterList, selectFieldwithid, setting.getDynamicObject("amountfield" + settingSuffix).getString("fieldname"), null);
				map.put(taxperiod, list);
			}
			groupByFieldsWithDetailList = new DimensionServiceHelper().buildGroupResult(map);
		} else {
			if ("leaf".equals(draftlevel)) {
				Long accountOrg = (Long) model.getCustom().getOrDefault("accountorg", 0L);
				Long bizdemsion = (Long) model.getCustom().getOrDefault("bizdimension", 0L);
				Long accrualplanid = (Long) model.getCustom().getOrDefault("accrualplanid", 0L);
				logger.info("accountorg:{} bizdimension:{} accrualplanid:{}", accountOrg, bizdemsion, accrualplanid);
				resultMap = financeSourceService.multiFetchDataByDimensions(orgid, DateUtils.stringToDate2(startDate), DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(endDate)), dataSourceId,
						selectFieldwithid, filterList, null, 1L,
						"sjjt".equalsIgnoreCase(draftPurpose) ? true : null, "nssb".equalsIgnoreCase(draftPurpose) ? true : null,
						Collections.singletonList(bizdemsion), accrualplanid);

				groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap, accountOrg, dataSourceId);
			} else {
				resultMap = financeSourceService.dimensionFetchData(orgid, DateUtils.stringToDate2(startDate), DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(endDate)), dataSourceId,
						selectFieldwithid, filterList, null, 1L,
						"sjjt".equalsIgnoreCase(draftPurpose) ? true : null, "nssb".equalsIgnoreCase(draftPurpose) ? true : null);
				groupByFieldsWithDetailList = new DimensionServiceHelper().buildDimensionResult(resultMap, null, dataSourceId);
			}
			isBeginOrEnd = GetGLBalanceCommonUtil.tdmBalanceNew(fieldsubname, amountField);
		}

		// Each group from the dimension helper carries either groupByMonthDetail or a single
		// ruleListDetail, plus a bizdimensionfilter map.
		for (Map<String, Object> ruleFetchMap : groupByFieldsWithDetailList) {
			@SuppressWarnings ("unchecked")
			Map<String, DataSet> groupByMonthDetail = (Map<String, DataSet>) ruleFetchMap.get("groupByMonthDetail");
			// 未按月分组时，每个期间使用同一明细数据集
			if (groupByMonthDetail == null || groupByMonthDetail.size() == 0) {
				// When the fetch was not grouped by month, every period in dateList is mapped to
				// its own copy of the same ruleListDetail DataSet.
				groupByMonthDetail = new HashMap<>(16);
				DataSet ruleListDetailAll = (DataSet) ruleFetchMap.get("ruleListDetail");
				for (String key : dateList) {
					// Reading rows with hasNext/next consumes a DataSet, so each period needs its
					// own copy. Every period in dateList therefore receives the full, unsplit row
					// set.
					groupByMonthDetail.put(key, ruleListDetailAll == null ? null : ruleListDetailAll.copy());
				}
			}
			// One account-detail object is created for each group and each period.
			for (Map.Entry<String, DataSet> entry : groupByMonthDetail.entrySet()) {
				BigDecimal detailTotalAmount = BigDecimal.ZERO;
				BigDecimal detailTotalTaxAmount = BigDecimal.ZERO;
				DynamicObject object = IncomeUtils.createAccountDetailDynamicObject(entityType, ruleFetchMap, detailParam.getTaxaccountserialno(), model,
						entry.getKey(), startDate, endDate, rule, setting, settingSuffix,detailParam.getType());
				DynamicObjectCollection invoiceentity = object.getDynamicObjectCollection("entryentity");
				DynamicObject detail = invoiceentity.addNew();
				// The entry row's business dimension filter is looked up in the group's map by the
				// bizdimension value that was set on the new object.
				detail.set("bizdimensionfilter", ((Map<String, Object>) ruleFetchMap.get("bizdimensionfilter")).get(object.getString("bizdimension")));
				int dataCount = 0;
				DataSet ruleListDetail = entry.getValue();
				if (ruleListDetail != null) {
					// The jzjt rewrite runs only when the setting's parent is a tcvat_rule_income
					// rule, the taxpayer type is in TEMPLATETYPE and table<suffix> has one fixed
					// id. It uses the rule's jzjt value.
					if ("sim_vatinvoice".equals(entryName)) {
						String incomeRuleName = ((DynamicObject)setting.getParent()).getDynamicObjectType().getName();
						if ("tcvat_rule_income".equals(incomeRuleName) && TEMPLATETYPE.contains(taxPayerType) && ObjectUtils.isNotEmpty(setting.getDynamicObject("table" + settingSuffix))
								&& "1835580761286481920".equals(setting.getDynamicObject("table" + settingSuffix).getString("id"))) {
							ruleListDetail = InvoiceTaskUtils.jzjtStrategy(ruleListDetail, "id", "subinvoiceid", rule.getString("jzjt"));
						}
					}
					// Collects tax codes so that withholding tax can be counted by distinct code
					// instead of by row.
					Set<String> taxcodeSet = new HashSet<>(16);
					while (ruleListDetail.hasNext()) {
						// Every row read is counted, including rows later skipped because their
						// amount is not numeric.
						dataCount++;
						Row dynamicObject;
						dynamicObject = ruleListDetail.next();
						if ("tdm_withholding_tax".equals(entryName) ){
							taxcodeSet.add(dynamicObject.getString("taxcode"));
						}
						// 销项部分 现存规则  一般纳税人处理
						if (ybnsrIncomeNew){
							// Reads the same tax column that was added to the select list; a null
							// tax counts as zero.
							detailTotalTaxAmount = detailTotalTaxAmount.add(null == dynamicObject.getBigDecimal(!entryName.equals(fieldsubname) ? fieldsubname + ".tax" : "items.tax") ? BigDecimal.ZERO : dynamicObject.getBigDecimal(!entryName.equals(fieldsubname) ? fieldsubname + ".tax" : "items.tax"));
						}
						// Invoice rows are registered before the numeric check, so a row is
						// tracked even if its amount is skipped.
						if (isQtfpqsSim || isQtfpqsSimVeh) {
							InvoiceTaskUtils.setInvoicedataMapAndErrorMap(dynamicObject, allInvoiceItemIdBeUsedMap, repeatInvoiceDataMap, rule, invoiceTypeIdMap);
						}
						if (isZyfpqsSim || isZyfpqsSimVeh) {
							detailTotalTaxAmount = detailTotalTaxAmount.add(null == dynamicObject.getBigDecimal("taxamount1") ? BigDecimal.ZERO : dynamicObject.getBigDecimal("taxamount1"));
							InvoiceTaskUtils.setInvoicedataMapAndErrorMap(dynamicObject, allInvoiceItemIdBeUsedMap, repeatInvoiceDataMap, rule, invoiceTypeIdMap);
						}
						//差旅单据行结构
						if ("er_tripreimbursebill".equals(entryName) && "entryentity".equals(fieldsubname)) {///支持差旅报销单的多行单据取值、支持 一对多取值
							selectField = selectField.startsWith("tripentry.") ? selectField : "tripentry." + selectField;
							Object o = dynamicObject.get(selectField);
							Boolean flag = Objects.nonNull(o) && StringUtil.isNoneBlank(o.toString()) && (o instanceof BigDecimal || o instanceof Integer);
							if (!flag) {
								continue;
							}
						} else if (null == dynamicObject.getString(selectField) || !dynamicObject.getString(selectField).matches("-?\\d+(\\.\\d+)?")) {
							continue;
						}
						detailTotalAmount = detailTotalAmount.add(isBeginOrEnd ? dynamicObject.getBigDecimal(selectField) :
								NewRuleSettingUtils.getAbsAmount(setting.getBoolean("absolute" + settingSuffix), selectField, dynamicObject));
					}
					if (ruleListDetail != null) {
						ruleListDetail.close();
					}
					// With tax codes A, A, B on three rows, the count becomes 2 instead of 3.
					if ("tdm_withholding_tax".equals(entryName)){
						long taxcode = taxcodeSet.size();
						dataCount = (int) taxcode;
					}
				}

				// 进项发票签收：转出税额减去已签收税额
				if (StringUtils.equals(rollout, entityType) && StringUtils.equals("tcvat_input_invoice_sign", entryName) &&
						(selectFieldwithid.contains("avaliabletaxamount"))) {
					// For invoice signing, the total is replaced by the summed rollout tax amount
					// minus the summed signed tax amount, for example 100.00 − 30.00 = 70.00. This
					// only happens when the select list contains avaliabletaxamount, and the row
					// sum is ignored.
					BigDecimal sumRolloutTaxAmount = SqlBuilder.querySumTaxAmount(orgid, "rollouttaxamount", "tcvat_rollout_register", model, conditionFilters);
					BigDecimal sumSignedTaxAmount = SqlBuilder.querySumTaxAmount(orgid, "currentsigntaxamount", entryName, model, conditionFilters);
					detailTotalAmount = BigDecimalUtil.subtractObject(sumRolloutTaxAmount, sumSignedTaxAmount, 2);
				}
				// The absolute flag is applied to the total here only in the isBeginOrEnd case; in
				// the other case each row was already handled.
				detailTotalAmount = isBeginOrEnd ? setting.getBoolean("absolute" + settingSuffix)? detailTotalAmount.abs():detailTotalAmount : detailTotalAmount;
				String datadirection = setting.getString("datadirection" + settingSuffix);
				String dataType = setting.getString("datatype" + settingSuffix);
				// The tax rate is resolved again for each object, and the amount is derived from
				// that rate, the data type, the total and the data direction.
				taxRate = RuleSettingUtils.getCalculateTaxRate(setting, rule, object, taxRate, settingSuffix);
				BigDecimal amount = RuleSettingUtils.getAmount(taxRate, dataType, detailTotalAmount, datadirection);
				// Count-type objects get the row count as fetchamount for data type "zjjs" and the
				// derived amount otherwise; all other objects get the raw total.
				if (object.containsProperty("type") && StringUtils.equals("count", object.getString("type"))) {
					if ("zjjs".equals(dataType)) {
						object.set("fetchamount", dataCount);
					} else {
						object.set("fetchamount", amount);
					}
				} else {
					object.set("fetchamount", detailTotalAmount);
				}

				// The rate is always stored, but it only scales the amount when it is above zero,
				// for example 100 × 6.5 = 650.0000000000 at 10 places with HALF_UP rounding.
				if (object.containsProperty("exrate")) {
					object.set("exrate", exrate);
					if ((BigDecimal.ZERO.compareTo(exrate)) < 0) {
						amount = amount.multiply(exrate).setScale(10, RoundingMode.HALF_UP);
					}
				}
				object.set(isZyfp ? "invoiceamount" : "amount", amount);
				//待抵扣明细特殊处理
				if ("tcvat_wait_deduction_det".equals(entityType) || "tcvat_hz_wait_deduct_det".equals(entityType)) {
					if (StringUtils.equals("count", object.getString("type"))) {
						object.set("amount", dataCount);
					}
					else{
						object.set("fetchamount", amount);
					}
				}
				//取数金额使用明细合计
				if (DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL.equals(entityType) || DraftConstant.YBHZ_JZJT_JXSE_ACCDETAIL.equals(entityType)
						|| DraftConstant.YBNSR_ROLLOUT_DETAIL.equals(entityType)
						|| DraftConstant.YBNSR_TAX_REDUCTION_DETAIL.equals(entityType)) {
					object.set("fetchamount", detailTotalAmount);
				}
				// For deduction entities with data type "zjjs", amount becomes the row count,
				// negated when the direction is "reverse", so 5 rows give −5.
				if (DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL.equals(entityType) || DraftConstant.YBHZ_DEDUCT_DETAIL.equals(entityType)
						|| DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL.equals(entityType) || DraftConstant.YBHZ_HZ_WAIT_DEDUCT_DET.equals(entityType)) {
					object.set("amount", amount);
					if ("zjjs".equals(dataType)) {
						if ("reverse".equals(datadirection)) {
							dataCount = new BigDecimal(dataCount).multiply(reverse).intValue();
						}
						object.set("amount", dataCount);
					}
				}
				// 原增值税 销项 一般纳税人 将taxamount塞入
				if( ybnsrIncomeNew || isZyfpqsSim || isZyfpqsSimVeh){
					object.set("taxamount",detailTotalTaxAmount);
				}
				accountDetailList.add(object);
			}
		}

		// Clears the caller's baseFilterList as well, so callers must rebuild the base filters
		// before calling again.
		filterList.clear();
		baseFilterList.clear();
	}

	/**
	 * Looks up which datasource fields are flagged as the org field and the date field, then
	 * returns the ids of rows in entryName whose org is in orgIds and whose date falls between the
	 * start of startDate's day and the end of endDate's day. If no row matches, the result is an
	 * empty list.
	 */
	private static List<String> getSbbIds(List<Long> orgIds, Date startDate, Date endDate, DynamicObject table, String entryName) {
		List<String> sbbIds = new ArrayList<>();

		QFilter tableid = new QFilter("id", "=", table.getLong("id"));
		QFilter[] filters = {tableid};
		DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource", "name,subname,ischild,entryentity.id,entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate", filters);
		DynamicObject orgstate = collection.stream().filter(s -> "true".equals(s.getString("entryentity.orgstate"))).findFirst().orElseGet(() -> new DynamicObject());
		DynamicObject datastate = collection.stream().filter(s -> "true".equals(s.getString("entryentity.datastate"))).findFirst().orElseGet(() -> new DynamicObject());
		QFilter orgFilter = new QFilter(orgstate.getString("entryentity.fieldname"), "in", orgIds);
		QFilter skssqqFilter = new QFilter(datastate.getString("entryentity.fieldname"), ">=", DateUtils.getDayFirst(startDate));
		QFilter skssqzFilter = new QFilter(datastate.getString("entryentity.fieldname"), "<=", DateUtils.getDayLast(endDate));

		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entryName, "id", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
		if (CollectionUtils.isNotEmpty(dynamicObjects)) {
			sbbIds = dynamicObjects.stream().map(s -> s.getString("id")).collect(Collectors.toList());
		}
		return sbbIds;
	}

	/**
	 * 按规则配置的数据源和条件查询数据
	 */
	public static DynamicObjectCollection getResultByRule(Long orgid, DynamicObject setting, QFilter filter, String fields) {
		List<QFilter> filterList = new ArrayList<>();
		DynamicObject table = setting.getDynamicObject("table");
		String entryName = table.getString("name");
		filterList.add(filter);
		//规则过滤条件
		Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
		RuleSettingUtils.setFilter(fieldMap, filterList, String.valueOf(orgid), null);
		String conditionjson = setting.getString("conditionjson");
		if (StringUtils.isNotBlank(conditionjson)) {
			QFilter invoiceSettingFilter = FilterBuilderUtils.buildFilter(conditionjson, entryName);
			filterList.add(invoiceSettingFilter);
		}
		return QueryServiceHelper.query(entryName, fields, filterList.toArray(new QFilter[0]));
	}

	/**
	 * 按日期汇总明细中指定金额字段，并回填维度信息
	 *
	 * @param serialno            流水号
	 * @param amountDetailMap     取数数据缓存
	 * @param entry               缓存键
	 * @param invoiceamount       汇总的金额字段
	 * @param dimensionInfoMap    维度信息
	 * @param draftmainid         报表id
	 * @param dateField			  比较日期字段
	 * @param date				  比较日期范围
	 */
	public static BigDecimal getSaleAmountOrTaxAmount(String serialno, Map<String, List<DynamicObject>> amountDetailMap, Map.Entry<String, String> entry, String invoiceamount,
													  Map<String, String> dimensionInfoMap, Long draftmainid,String dateField,String date) {
		BigDecimal totalSaleAmountOrTaxAmount = BigDecimal.ZERO;
		if (null == amountDetailMap.get(entry.getKey())) {
			return totalSaleAmountOrTaxAmount;
		}
		for (DynamicObject ruleDetailObj : amountDetailMap.get(entry.getKey())
		) {
			//适配日期类型 业务日期，系统日期，开票日期
			String dateStr ="";
				// A Date value is formatted as "yyyy-MM" and a String value is used as is. Any
				// other type, a null value or a missing field leaves dateStr empty.
				if (ruleDetailObj.containsProperty(dateField) && ruleDetailObj.get(dateField)!=null) {
					Object dateValue = ruleDetailObj.get(dateField);
					if (dateValue instanceof java.util.Date) {
						// 如果是Date类型，转换为字符串
						dateStr = DateUtils.format((java.util.Date) dateValue, "yyyy-MM");
					} else if (dateValue instanceof String) {
						dateStr = (String) dateValue;
					}
			}

			// Matching is by substring, so a string date matches whenever it contains the period
			// text passed in date.
			if(dateStr.contains(date) && ruleDetailObj.containsProperty(invoiceamount)){
				totalSaleAmountOrTaxAmount = totalSaleAmountOrTaxAmount.add(ruleDetailObj.getBigDecimal(invoiceamount));
				// dimensionInfoMap is overwritten by each matching row and so ends with the last
				// match's values; an accountorg of "null" is stored as "0".
				dimensionInfoMap.put("accountorg","null".equals(ruleDetailObj.getString("accountorg")) ? "0":ruleDetailObj.getString("accountorg"));
				dimensionInfoMap.put("bizdimension",ruleDetailObj.getString("bizdimension"));
				dimensionInfoMap.put("taxplan",ruleDetailObj.getString("taxplan"));
				// The cached objects themselves are changed: each matching row gets the serial
				// number and, when it has an sbbid field, the draft id.
				ruleDetailObj.set("taxaccountserialno",serialno);
				if (ruleDetailObj.containsProperty("sbbid"))
					ruleDetailObj.set("sbbid",draftmainid);
			}
		}
		return totalSaleAmountOrTaxAmount;
	}


}
