/*
 * Builds input-deduction data for the tax engine. It maps deduction-type numbers to codes, sums
 * jzjt sales, fills summary rows, and creates per-invoice detail rows of type
 * tcvat_hz_deduct_inpu_au. getBuildHZJzjtAmount returns zero unless the rule's deduct type is in
 * deductTypeSet. Otherwise it loads invoice types and one suborg's signed invoices for the period,
 * and splits them into buckets with getInvoiceSignCollectionByInvoiceType. It then passes the
 * chosen bucket and deduction code to getHzInputTaxAmount, which appends detail rows to the
 * caller's list and returns their summed jzjsjxse. buildSummaryObject fills a summary from the
 * engine model and dimension map, then applies prior draft edits that match the row's unique key
 * prefix.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.dao.inputdeduction.InputIdentifyDao;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.service.DraftEditService;

public class DeductEngineService {
	private static Log logger = LogFactory.getLog(DeductEngineService.class);

	/**
	 * Insertion order is kept, so getDeductTypeMap returns its entries in this fixed order; each
	 * value is the deduction type code stored on rows.
	 */
	private static final LinkedHashMap<String, String> deductTypeMap = new LinkedHashMap<String, String>() {{
		put("VAT_JXDK_BQDK_1", "1");
		put("VAT_JXDK_BQDK_3", "2");
		put("VAT_JXDK_BQDK_5", "9");
		put("VAT_JXDK_BQDK_7", "21");
		put("VAT_JXDK_BQDK_8", "4");
		put("VAT_JXDK_BQDK_9", "5");
		put("VAT_JXDK_BQDK_10", "6");
		put("VAT_JXDK_BQDK_2", "10");
		put("VAT_JXDK_BQDK_4", "11");
		put("VAT_JXDK_BQDK_6", "12");
		put("VAT_JXDK_BQDK_14", "8");
		put("VAT_JXDK_BQDK_25", "2403102750905754624");
		put("VAT_JXDK_BQDK_19", "2398803135633162240");
		put("VAT_JXDK_BQDK_20", "2398803399203225600");
		put("VAT_JXDK_BQDK_21", "2398803640736415744");
		put("VAT_JXDK_BQDK_22", "2398803900271558656");
		put("VAT_JXDK_BQDK_23", "2398804107428233216");
		put("VAT_JXDK_BQDK_24", "2398804275804372992");
	}};


	/**
	 * Only these numbers pass the check in getBuildHZJzjtAmount. VAT_JXDK_BQDK_12 is in this set
	 * but is not a key of deductTypeMap, so getDeductTypeMap never returns it.
	 */
	private static Set<String> deductTypeSet = new HashSet<String>() {{
		add("VAT_JXDK_BQDK_1");
		add("VAT_JXDK_BQDK_3");
		add("VAT_JXDK_BQDK_5");
		add("VAT_JXDK_BQDK_7");
		add("VAT_JXDK_BQDK_12");
	}};//可能涉及到混用的处理的

	private static final String PAGE_TCVAT_DEDUCT_INPUT_AUTH_DETAIL = "tcvat_hz_deduct_inpu_au";

	private DeductionRolloutService deductionRolloutService = new DeductionRolloutService();
	/**
	 * An invoicetype id listed here goes to the special bucket, but only after the "15", "21" and
	 * "12" lookups fail, because those are checked first.
	 */
	private static final Set<String> specialInvoiceType = new HashSet<String>() {{
		add("961639304377984000");
		add("961640097369875456");
		add("1376129725579325440");
	}};
	private static final Set<String> transportInvoiceType = new HashSet<String>() {{
		add("961640926684439552");
		add("961641064953820160");
		add("961642651029877760");
		add("961642939052733440");
		add("961634333825754112");
		add("1376129501813207040");
	}};

	/**
	 * Returns a map keyed by invoice type number, with the type id as value, covering system types
	 * only. Collectors.toMap throws IllegalStateException if two types share a number.
	 */
	public Map<String, String> getInvoiceTypeMap() {
		DynamicObject[] invoiceTypeDynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype",
				"id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
		return Arrays.stream(invoiceTypeDynamicObjects).collect(
				Collectors.toMap(o -> o.getString("number"), o -> o.getString("id")));
	}

	public LinkedHashMap<String, String> getDeductTypeMap(Date skssqq, Date skssqz){
		// Keeps only numbers whose definition covers the whole period: startdate on or before
		// skssqq, and enddate on or after skssqz or empty. The or sits inside the enddate filter,
		// so it does not bypass the other conditions.
		QFilter qFilter = new QFilter("number", "in", deductTypeMap.keySet()).and(new QFilter("startdate", "<=", skssqq))
				.and(new QFilter("enddate", ">=", skssqz).or(QFilter.isNull("enddate")));
		DynamicObjectCollection deductTypeCollection = QueryServiceHelper.query("tpo_tcvat_bizdef", "number", new QFilter[]{qFilter});
		List<String> deductTypeList = deductTypeCollection.stream().map(d -> d.getString("number")).collect(Collectors.toList());
		LinkedHashMap<String, String> resultDeductTypeMap = new LinkedHashMap<>(20);
		// Iterating the static map rather than the query result keeps the fixed order and ignores
		// any duplicate rows the query returns.
		for (Map.Entry<String,String> entry : deductTypeMap.entrySet()) {
			if (deductTypeList.contains(entry.getKey())) {
				resultDeductTypeMap.put(entry.getKey(), entry.getValue());
			}
		}
		return resultDeductTypeMap;
	}
	/**
	 * Sums taxamount over every row with no period or nrjzjtjs filtering; rows with jzjt "1" are
	 * counted in both sums.
	 */
	public Map<String, BigDecimal> incomeJzjtAmount(DynamicObjectCollection incomeAccountCollection) {
		// 总销售额
		BigDecimal taxAmountSum = BigDecimal.ZERO;
		// 兼营政策销售额
		BigDecimal invoiceJzjtSum = BigDecimal.ZERO;
		for (DynamicObject income : incomeAccountCollection) {
			taxAmountSum = taxAmountSum.add(income.getBigDecimal("taxamount"));
			if ("1".equals(income.getString("jzjt"))) {
				// 计算兼营销售额
				invoiceJzjtSum = invoiceJzjtSum.add(income.getBigDecimal("taxamount"));
			}
		}
		Map<String, BigDecimal> resultMap = new HashMap<>();
		resultMap.put("taxAmountSum", taxAmountSum);
		resultMap.put("invoiceJzjtSum", invoiceJzjtSum);
		return resultMap;
	}

	public DynamicObject buildSummaryObject(EngineModel engineModel, String ruleName, String deductionType, String uuid, DynamicObject dynamicObject, Long summaryCount, BigDecimal totalAmount, BigDecimal totalTaxAmount, String taxperiod, DynamicObject[] draftEditArr,Map<String, String> dimensionInfoMap) {
		dynamicObject.set("serialno", uuid);
		dynamicObject.set("description", ruleName);
		dynamicObject.set("org", engineModel.getOrgId());
		dynamicObject.set("taxperiod", taxperiod);
		dynamicObject.set("count", summaryCount);
		// Amount and tax amount are rounded half-up to 2 decimals before they are stored.
		dynamicObject.set("amount", totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
		dynamicObject.set("taxamount", totalTaxAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
		dynamicObject.set("deductiontype", deductionType);
		Object deadLine = engineModel.getCustom().get("deadLine");
		dynamicObject.set("deadline", deadLine);

		// A missing accountorg falls back to "0"; a non-numeric value makes Long.valueOf throw
		// NumberFormatException.
		dynamicObject.set("accountorg", Long.valueOf(dimensionInfoMap.getOrDefault("accountorg","0")));
		dynamicObject.set("bizdimension", dimensionInfoMap.getOrDefault("bizdimension", "0"));
		dynamicObject.set("taxplan", dimensionInfoMap.getOrDefault("taxplan", "0"));

		// rulePurpose must be present in the custom map, because equals is called on it. Only for
		// "sjjt": deductiontypebase becomes the numeric deduction type or 0, and taxperioddate
		// becomes the last day of the "yyyy-MM" taxperiod's month.
		if (engineModel.getCustom().get("rulePurpose").equals("sjjt")) {
			dynamicObject.set("deductiontypebase", StringUtil.isBlank(deductionType) || !StringUtil.isNumeric(deductionType) ? 0L : Long.parseLong(deductionType));
			dynamicObject.set("taxperioddate", DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(taxperiod, "yyyy-MM")));
		}
		// sbbid is set only on entities that define it, with 0 when no draftid is present.
		if (dynamicObject.containsProperty("sbbid")) {
			dynamicObject.set("sbbid", engineModel.getCustom().getOrDefault("draftid", 0L));
		}

		List<DynamicObject> editList = new ArrayList<>(10);
		// The prefix is built from the same org, period, dimension and deduction values stored
		// above, so it matches only edits made to this summary row.
		String uniquekeyprefix = TaxDeclareHelper.buildUniqueKeyPrefix((String) engineModel.getCustom().getOrDefault("draftnumber", ""),
				engineModel.getOrgId(), taxperiod,
				dimensionInfoMap.getOrDefault("accountorg", "0"),
				dimensionInfoMap.getOrDefault("bizdimension", "0"),
				deductionType);
		if (draftEditArr.length > 0) {
			editList = Arrays.stream(draftEditArr).filter(d -> d.getString("rowcode").startsWith(uniquekeyprefix)).collect(Collectors.toList());
		}
		// The edit amounts are computed once and shared by both calls below; with no matching
		// edits the list is empty.
		Map<String, BigDecimal> rowEditAmountMap = DraftEditService.getEditAmountBeforeReFetch(editList);

		//使用刷新前金额设置到稿件上
		DraftEditService.updateDraftEditOriginAmount(dynamicObject, rowEditAmountMap, editList);

		//增加编辑过的金额
		DraftEditService.addEditAmount(dynamicObject, rowEditAmountMap);
		return dynamicObject;
	}

	public BigDecimal getBuildHZJzjtAmount(TcvatEngineModel model, Map<String, String> declareTypeMap, List<DynamicObject> inputPTServicesList, BigDecimal invoiceJzjtSum, BigDecimal taxAmountSum, DynamicObject deductRule, String uuid, Long suborg) {
		BigDecimal inputtaxamount = BigDecimal.ZERO;
		//根据对应的抵扣类型，拉取对应发票数据生成进项引擎稿件
		//只处理可能涉及到混用的抵扣类型
		String deductTypeNumber = deductRule.getDynamicObject("deducttype").getString("number");
		// Any other deduct type returns zero straight away, without querying invoices or adding
		// rows.
		if (!deductTypeSet.contains(deductTypeNumber)) {
			return inputtaxamount;
		}

		Map<String, List<Long>> orgRelationMap = (Map<String, List<Long>>) model.getCustom().get("OrgRelationMap");
		Map<String, String> invoiceTypeMap = getInvoiceTypeMap();
		// Queries signed invoices for the model's single taxperiod and for this one suborg only.
		DynamicObjectCollection invoiceSignCollection = InputIdentifyDao.getInstance()
				.queryInvoiceSign(orgRelationMap, Collections.singletonList((String) model.getCustom().get("taxperiod")), Collections.singletonList(suborg), invoiceTypeMap);
		DynamicObjectCollection transitSignCollection = new DynamicObjectCollection();
		DynamicObjectCollection customsPaymentCollection = new DynamicObjectCollection();
		DynamicObjectCollection vehicleCollection = new DynamicObjectCollection();
		DynamicObjectCollection specialSignCollection = new DynamicObjectCollection();
		DynamicObjectCollection transportCollection = new DynamicObjectCollection();
		getInvoiceSignCollectionByInvoiceType(invoiceTypeMap, invoiceSignCollection, (String) model.getCustom().get("taxperiod"), transitSignCollection, customsPaymentCollection, vehicleCollection, specialSignCollection, transportCollection);

		DynamicObjectCollection signCollection = new DynamicObjectCollection();
		String deductionType = null;
		// Because the number passed deductTypeSet, exactly one branch below matches and sets both
		// the bucket and its deduction type code.
		if ("VAT_JXDK_BQDK_1".equals(deductTypeNumber)) {
			deductionType = "1";
			signCollection = specialSignCollection;
		}
		if ("VAT_JXDK_BQDK_3".equals(deductTypeNumber)) {
			deductionType = "2";
			signCollection = transitSignCollection;
		}
		if ("VAT_JXDK_BQDK_5".equals(deductTypeNumber)) {
			deductionType = "9";
			signCollection = vehicleCollection;
		}
		if ("VAT_JXDK_BQDK_7".equals(deductTypeNumber)) {
			deductionType = "21";
			signCollection = customsPaymentCollection;
		}
		if ("VAT_JXDK_BQDK_12".equals(deductTypeNumber)) {
			deductionType = "7";
			signCollection = transportCollection;
		}
		inputtaxamount = getHzInputTaxAmount(declareTypeMap, uuid, suborg, inputPTServicesList, model, signCollection, deductionType, invoiceJzjtSum, taxAmountSum);
		return inputtaxamount;
	}

	/**
	 * Each invoice from the given period goes to at most one bucket, with the first match winning
	 * in the order "15", "21", "12", special, transport; invoices of other types are dropped.
	 * invoiceTypeMap must contain "15", "21" and "12", or the equals call throws
	 * NullPointerException.
	 */
	public void getInvoiceSignCollectionByInvoiceType(Map<String, String> invoiceTypeMap, DynamicObjectCollection invoiceSignCollection, String date, DynamicObjectCollection transitSignCollection, DynamicObjectCollection customsPaymentCollection, DynamicObjectCollection vehicleCollection, DynamicObjectCollection specialSignCollection, DynamicObjectCollection transportCollection) {
		for (DynamicObject invoice : invoiceSignCollection) {
			if (!date.equals(invoice.getString("taxperiod"))) {
				continue;
			}
			if (invoiceTypeMap.get("15").equals(invoice.getString("invoicetype"))) {
				transitSignCollection.add(invoice);
				continue;
			}
			if (invoiceTypeMap.get("21").equals(invoice.getString("invoicetype"))) {
				customsPaymentCollection.add(invoice);
				continue;
			}
			if (invoiceTypeMap.get("12").equals(invoice.getString("invoicetype"))) {
				vehicleCollection.add(invoice);
				continue;
			}
			if (specialInvoiceType.contains(invoice.getString("invoicetype"))) {
				specialSignCollection.add(invoice);
				continue;
			}
			if (transportInvoiceType.contains(invoice.getString("invoicetype"))) {
				transportCollection.add(invoice);
				continue;
			}
		}
	}

	public BigDecimal getHzInputTaxAmount(Map<String, String> declareTypeMap, String uuid, Long suborg, List<DynamicObject> inputPTServicesList, EngineModel engineModel, DynamicObjectCollection signCollection, String deductionType, BigDecimal invoiceJzjtSum, BigDecimal taxAmountSum) {
		BigDecimal inputtaxamount = BigDecimal.ZERO;
		// A null or empty bucket returns zero and adds no rows.
		if (signCollection != null && signCollection.size() > 0) {
			for (DynamicObject d : signCollection) {
				// org is compared as a string against suborg, so invoices from other suborgs in
				// the bucket are skipped.
				if (!String.valueOf(suborg).equals(d.getString("org"))) {
					continue;
				}
				DynamicObject t = new DynamicObject(EntityMetadataCache.getDataEntityType(PAGE_TCVAT_DEDUCT_INPUT_AUTH_DETAIL));
				t.set("taxaccountserialno", uuid);
				//卡片放在引擎组织上，发票所属组织记入subOrg
				t.set("org", engineModel.getOrgId());
				t.set("subOrg", d.getLong("org"));
				t.set("startdate", DateUtils.stringToDate(engineModel.getStartDate()));
				t.set("enddate", DateUtils.stringToDate(engineModel.getEndDate()));
				t.set("voucherno", d.get("voucherno"));
				t.set("baseinvoicetype", d.get("invoicetype"));
				// The type is "2" when declareTypeMap holds "1" for the invoice's org, and "3"
				// otherwise, including when there is no entry.
				t.set("type", "1".equals(declareTypeMap.get(d.getString("org"))) ? "2" : "3");
				t.set("invoicecode", d.get("invoicecode"));
				t.set("effectivetaxamount", d.get("effectivetaxamount"));
				t.set("deductiontype", deductionType);
				t.set("taxamount", d.get("taxamount"));
				t.set("inputauthid", d.get("id"));
				t.set("consumertype", d.get("consumertype"));

				t.set("currentsigntaxamount", d.get("currentsigntaxamount"));

				// Only consumertype "5" gets the ratio: hfbl = invoiceJzjtSum / taxAmountSum at 4
				// decimals, and jzjsjxse = currentsigntaxamount × hfbl, left unrounded. For
				// example, 1000 × (30/120 = 0.2500) = 250.0000. A null consumertype throws at
				// equals.
				if (t.getString("consumertype").equals("5")) {
					t.set("jzjtxse", invoiceJzjtSum);
					t.set("xsehe", taxAmountSum);
					if (taxAmountSum.compareTo(BigDecimal.ZERO) == 0) {
						t.set("hfbl", 0);
						t.set("jzjsjxse", 0);
					} else {
						t.set("hfbl", invoiceJzjtSum.divide(taxAmountSum, 4, BigDecimal.ROUND_HALF_UP));
						t.set("jzjsjxse", t.getBigDecimal("currentsigntaxamount").multiply(t.getBigDecimal("hfbl")));
					}
				} else {
					t.set("jzjtxse", 0);
					t.set("xsehe", 0);
					t.set("hfbl", 0);
					// Every other consumertype keeps the full current signed tax amount and zeroes
					// the ratio fields.
					t.set("jzjsjxse", d.get("currentsigntaxamount"));
				}
				// The running total is the sum of jzjsjxse across every row appended to the
				// caller's list.
				inputtaxamount = inputtaxamount.add(t.getBigDecimal("jzjsjxse"));
				inputPTServicesList.add(t);
			}
		}
		return inputtaxamount;
	}
}
