/*
 * Builds an input-invoice signing summary. Filter items from the front end become database
 * QFilters. collectDateSet queries each distinct invoice entity in INVOICE_TYPE_MAP for serial
 * numbers, unions them, and then reads the matching rim_invoice rows in one query. queryDataSet
 * lets the extension plugin add select fields. The three-argument getSubDataSet then joins each
 * invoice to its signing records, totals the tax amounts, and rebuilds an in-memory DataSet whose
 * field list comes from the plugin, so that list must line up with the values built for each row.
 */
package kd.taxc.tcvat.business.service.identification;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.IInputJzjtTagListQuerySubPlugin;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.AfterQueryDataSetFieldDataArgs;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQuerySetFieldsAndDataTypesArgs;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.impl.DefaultInputJzjtTagListQuerySubPlugin;
import kd.taxc.tcvat.common.enums.InputInvoiceFilterEnum;

public class InputInvoiceSummaryQueryService {
	private final static String INPUT_INVOICE_SIGN_TABLE_NAME = "tcvat_input_invoice_sign";

	private static Log logger = LogFactory.getLog(InputInvoiceSummaryQueryService.class);

	/**
	 * <code, entityNumber>
	 */
	private final static Map<String, String> INVOICE_TYPE_MAP = new LinkedHashMap<>();

	/**
	 * Row cap passed to the sign-table query and to queryDataSet, so each of those queries reads
	 * at most 500000 rows.
	 */
	private final static int MAX_COUNT = 500000;

	static {
		// Several codes share one entity (2 and 4, 16 and 20, 26 and 27); collectDateSet queries
		// each entity once, in the insertion order of this LinkedHashMap.
		INVOICE_TYPE_MAP.put("2", "rim_inv_special");
		INVOICE_TYPE_MAP.put("4", "rim_inv_special");
		INVOICE_TYPE_MAP.put("15", "rim_inv_toll");
		INVOICE_TYPE_MAP.put("12", "rim_inv_motor");
		INVOICE_TYPE_MAP.put("27", "rim_inv_electric");
		INVOICE_TYPE_MAP.put("9", "rim_inv_train");
		INVOICE_TYPE_MAP.put("10", "rim_inv_air");
		INVOICE_TYPE_MAP.put("16", "rim_inv_transport");
		INVOICE_TYPE_MAP.put("20", "rim_inv_transport");
		INVOICE_TYPE_MAP.put("21", "rim_inv_custom");
		INVOICE_TYPE_MAP.put("1", "rim_inv_ordinary");
		INVOICE_TYPE_MAP.put("26", "rim_inv_electric");
		INVOICE_TYPE_MAP.put("28", "rim_inv_air_ele");
		INVOICE_TYPE_MAP.put("29", "rim_inv_train_ele");
		INVOICE_TYPE_MAP.put("72", "rim_inv_toll_ele_new");//过路费电子票
		INVOICE_TYPE_MAP.put("83", "rim_inv_motor_ele");//机动车销售统一发票(电子) 
	}


	/**
	 * 过滤条件,前端格式转DB格式
	 *
	 * @param commonFilterItemList
	 */
	public static List<QFilter> getFilterListByField(List<FilterItemInfo> commonFilterItemList) {
		List<QFilter> qFilterList = new ArrayList<>();
		// Null or empty input gives an empty, mutable list, not null.
		if (null == commonFilterItemList || commonFilterItemList.size() <= 0) return qFilterList;
		for (int i = 0; i < commonFilterItemList.size(); i++) {
			FilterItemInfo item = commonFilterItemList.get(i);
			String name = item.getPropName();
			Object value = item.getValue();
			String compareType = item.getCompareType();
			// Only these names are renamed to database fields; for example period = X becomes
			// tax_period = X, and any other name passes through unchanged in the last else.
			if (StringUtils.equals("invoicetype.name", name)) {
				name = "invoice_type.name";
				qFilterList.add(new QFilter(name, compareType, value));
			} else if (StringUtils.equals("invoicetype.id", name)) {
				name = "invoice_type";
				qFilterList.add(new QFilter(name, compareType, value));
			} else if (StringUtils.equals("period", name)) {
				name = "tax_period";
				qFilterList.add(new QFilter(name, compareType, value));
			} else if (StringUtils.equals("orgs.id", name) || StringUtils.equals("orgs.name", name) || StringUtils.equals("orgs", name)) {
				// 组织名称先转换为组织id,再按tax_org过滤
				if (StringUtils.equals("orgs.name", name)) {
					// When the name matches, the first organization's id replaces the value. A
					// blank or unmatched name filters on tax_org.name instead and adds no tax_org filter.
					if (StringUtils.isNotBlank(value)) {
						DynamicObjectCollection dynamicObject = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name", value));
						if (null != dynamicObject && dynamicObject.size() > 0) {
							value = dynamicObject.get(0).get("id");
						} else {
							qFilterList.add(new QFilter("tax_org.name", compareType, value));
							value = null;
						}
					} else {
						name = "tax_org.name";
						qFilterList.add(new QFilter(name, compareType, value));
					}
				}
				// Reached for orgs.id, for orgs and for a resolved orgs.name; a null or blank
				// value adds no tax_org filter.
				if (StringUtils.isNotBlank(value)) {
					name = "tax_org";
					// A String id is parsed to Long before filtering on tax_org; a non-numeric
					// string throws NumberFormatException here.
					qFilterList.add(new QFilter(name, compareType, value instanceof String ? Long.valueOf(String.valueOf(value)) : value));
				}
			} else {
				qFilterList.add(new QFilter(name, compareType, value));
			}
		}
		return qFilterList;
	}

	/**
	 * Emits one output row for each invoice row with a non-blank id, in input order. The output
	 * field names and types come from the plugin's beforeQuerySetFieldsAndDataTypes, so they must
	 * match the values in each row's list, including anything afterQueryDataSetFieldData changes.
	 */
	private static DataSet getSubDataSet(String type, DataSet dataSet, String algoKey) {
		// 扩展插件
		PluginProxy<IInputJzjtTagListQuerySubPlugin> pluginProxy = PluginProxy.create(
				new DefaultInputJzjtTagListQuerySubPlugin(),
				IInputJzjtTagListQuerySubPlugin.class,
				IInputJzjtTagListQuerySubPlugin.class.getName(),
				null
		);
		Collection<Object[]> coll = new ArrayList<>();
		long defaultPrimaryId = 0L;
		// These hold the current row's values and are overwritten on every iteration.
		String orgName = "", orgId = "", invoiceType = "", invoiceCode = "", invoiceNo = "", delete = "", taxPeriod = "", salerName = "";
		// Maps each system invoice type id to its number, which fills the invoice type column.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
		Map<String, String> invoiceTypeMap = dynamicObjects.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
		QFilter signtype = new QFilter("signtype", "=", "1");
		QFilter signstatus = new QFilter("signstatus", "=", "1");
		QFilter dataTypeFilter = new QFilter("type", "!=", "1");
		// Only sign records with type other than 1, signtype 1 and signstatus 1 count; the most
		// recently modified come first, which decides the create time and consumer type picked
		// below.
		DataSet subObject = QueryServiceHelper.queryDataSet(
				INPUT_INVOICE_SIGN_TABLE_NAME,
				INPUT_INVOICE_SIGN_TABLE_NAME,
				"invoicepkid,id,currentsigntaxamount,consumertype,createtime",
				new QFilter[]{dataTypeFilter, signtype, signstatus}, "modifytime desc", MAX_COUNT
		);
		// Groups sign records by invoicepkid; the lookup below keys on invoice code followed by
		// invoice number, so a record matches only when its invoicepkid equals that concatenation.
		Map<String, List<Map<String, Object>>> map = getSubDataSet(subObject);
		for (Row row : dataSet) {
			// One-element arrays hold the totals for the current invoice and restart at zero for
			// each row.
			BigDecimal[] signedtaxamount = {BigDecimalUtil.setScale(BigDecimal.ZERO)};
			String[] consumertype = {""};
			BigDecimal[] refundabletaxamount = {BigDecimalUtil.setScale(BigDecimal.ZERO)};
			BigDecimal[] undistinguishtaxamount = {BigDecimalUtil.setScale(BigDecimal.ZERO)};
			String invoicePrimaryId = row.getString("id");
			// Rows without an id produce no output row.
			if (StringUtils.isBlank(invoicePrimaryId)) continue;

			orgName = row.getString("orgname");
			orgId = row.getString("org");
			String baseInvoiceTypeId = row.getString("baseinvoicetype");
			invoiceType = invoiceTypeMap.get(baseInvoiceTypeId);
			if (StringUtils.isBlank(type)) {
				type = invoiceType;
			}
			invoiceCode = row.getString("invoicecode");
			invoiceNo = row.getString("invoiceno");
			delete = row.getString("delete");
			// Key for the sign records; for example code 044 and number 123 give 044123.
			String invoiceCodeAndNo = invoiceCode + invoiceNo;
			String selectresult = row.getString("selectresult");
			String certstatus = row.getString("certstatus");
			taxPeriod = DateUtils.formatMonth(row.getDate("taxperiod"));
			salerName = row.getString("salername");
			BigDecimal invoiceamount = BigDecimalUtil.setScale(row.getBigDecimal("invoiceamount"));
			BigDecimal taxamount = BigDecimalUtil.setScale(row.getBigDecimal("taxamount"));
			BigDecimal totalamount = BigDecimalUtil.setScale(row.getBigDecimal("totalamount"));
			BigDecimal effectivetaxamount = BigDecimalUtil.setScale(row.getBigDecimal("effectivetaxamount"));
			AtomicReference<Date> createTime = new AtomicReference<>();
			List<Map<String, Object>> list = map.get(invoiceCodeAndNo);
			if (list != null && list.size() > 0) {
				for (Map<String, Object> s : list) {
					BigDecimal currentsigntaxamount = (BigDecimal) s.get("currentsigntaxamount");
					signedtaxamount[0] = signedtaxamount[0].add(BigDecimalUtil.setScale(currentsigntaxamount));
					// Overwritten for each record, so the consumer type of the last record in the
					// list, the least recently modified, is kept.
					consumertype[0] = (String) s.get("consumertype");
					// Type 4 adds to the refundable total and type 5 to the undistinguished total;
					// every record adds to the signed total.
					if ("4".equals(s.get("consumertype"))) {
						refundabletaxamount[0] = refundabletaxamount[0].add(BigDecimalUtil.setScale(currentsigntaxamount));
					} else if ("5".equals((String) s.get("consumertype"))) {
						undistinguishtaxamount[0] = undistinguishtaxamount[0].add(BigDecimalUtil.setScale(currentsigntaxamount));
					}
					// Keeps the first non-null create time, which belongs to the most recently
					// modified record because of the descending sort.
					if (null == createTime.get()) {
						createTime.set((Date) s.get("createtime"));
					}
				}
			}
			// Effective 100.00 with records of 30.00 (type 4) and 20.00 (type 5) gives signed
			// 50.00, refundable 30.00, undistinguished 20.00 and available 50.00; available goes
			// negative when signing exceeds the effective amount.
			BigDecimal avaliabletaxamount = BigDecimalUtil.setScale(effectivetaxamount.subtract(signedtaxamount[0]));
			// The column order here must match the plugin's field list; the first value starts as
			// 0 and the twelfth as an empty string.
			List<Object> dataShowList = Lists.newArrayList(
					defaultPrimaryId, orgId, orgName, invoiceType, invoiceCode, invoiceNo, delete,
					certstatus, selectresult, taxPeriod, salerName, "",
					totalamount, invoiceamount, taxamount, effectivetaxamount, avaliabletaxamount, signedtaxamount[0],
					consumertype[0], refundabletaxamount[0], undistinguishtaxamount[0], createTime.get());
			// 扩展插件
			// 默认数据集
			AfterQueryDataSetFieldDataArgs afterQueryDataArgs = new AfterQueryDataSetFieldDataArgs();
			afterQueryDataArgs.setOneRowOfDataSet(row);
			afterQueryDataArgs.setDataShowList(dataShowList);
			// 数据捕获插件
			pluginProxy.callAfter(plugin -> {
				plugin.afterQueryDataSetFieldData(afterQueryDataArgs);
				return null;
			});
			coll.add(dataShowList.toArray(new Object[dataShowList.size()]));
		}
		// Field names and types for the output RowMeta are asked from the plugin only after every
		// row has been built.
		BeforeQuerySetFieldsAndDataTypesArgs args = new BeforeQuerySetFieldsAndDataTypesArgs();

		// 数据捕获插件
		pluginProxy.callAfter(plugin -> {
			plugin.beforeQuerySetFieldsAndDataTypes(args);
			return null;
		});

		RowMeta rowMeta = RowMetaFactory.createRowMeta(
				args.getFieldNameList().toArray(new String[args.getFieldNameList().size()]),
				args.getDataTypeList().toArray(new DataType[args.getDataTypeList().size()])
		);
		CollectionInput inputs = new CollectionInput(rowMeta, coll);
		// The collected rows become an in-memory input and are turned into a DataSet under
		// algoKey.
		return Algo.create(algoKey).createDataSet(new Input[]{inputs});
	}

	/**
	 * Each list keeps its rows in DataSet order; a null DataSet gives an empty map, otherwise the
	 * DataSet is fully read and closed.
	 */
	private static Map<String, List<Map<String, Object>>> getSubDataSet(DataSet dataSet) {
		Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
		if (dataSet == null) return result;
		while (dataSet.hasNext()) {
			Row s = dataSet.next();
			String key = s.getString("invoicepkid");
			List<Map<String, Object>> list = result.get(key);
			if (list == null || list.size() == 0) {
				list = new ArrayList<>(16);
			}
			Map<String, Object> map = new HashMap<>(16);
			map.put("invoicepkid", s.getString("invoicepkid"));
			map.put("currentsigntaxamount", s.getBigDecimal("currentsigntaxamount"));
			map.put("consumertype", s.getString("consumertype"));
			map.put("createtime", s.getDate("createtime"));
			list.add(map);
			result.put(key, list);
		}
		dataSet.close();
		return result;
	}

	/**
	 * 多发票类型数据集表union
	 *
	 * @param commonFilter               公共过滤条件
	 * @param fastOrPlanFilterItemList   筛选条件 实时
	 */
	public static DataSet collectDateSet(List<QFilter> commonFilter, List<QFilter> fastOrPlanFilterItemList, String algoKey) {
		DataSet dataSet = null;
		// Entity numbers already queried, since the map holds duplicates.
		HashSet<String> set = new HashSet<>();
		// Reused for each entity query and cleared after it, so each query gets that entity's enum
		// filter followed by the common filters.
		List<QFilter> resultFilter = new ArrayList<>(commonFilter.size());
		for (Map.Entry<String, String> entry : INVOICE_TYPE_MAP.entrySet()) {
			// 同entityNum不查询多次
			if (set.contains(entry.getValue())) continue;
			set.add(entry.getValue());
			InputInvoiceFilterEnum invoiceTypeEnum = InputInvoiceFilterEnum.getInvoiceTypeEnum(entry.getValue());
			resultFilter.add(invoiceTypeEnum.getFilter());
			resultFilter.addAll(commonFilter);
			// Only serial_no is read from each entity; the filters decide which invoices take
			// part.
			DataSet newDateSet = QueryServiceHelper.queryDataSet(algoKey, entry.getValue(), "serial_no",
					resultFilter.toArray(new QFilter[resultFilter.size()]), null);
			resultFilter.clear();
			if (null == dataSet) {
				dataSet = newDateSet;
				continue;
			}
			dataSet = dataSet.union(newDateSet);
		}
		// Null only when no entity was queried, so callers must handle a null result.
		if (null == dataSet) return null;
		// serialno 两步查询
		List<String> invoiceSerialNoList = new ArrayList<>();
		// The union is read fully into memory and then closed; its serial numbers drive a single
		// rim_invoice query.
		for (Row row : dataSet) {
			invoiceSerialNoList.add(row.getString("serial_no"));
		}
		dataSet.close();
		// resultFilter was cleared in the loop, so this step filters only on serial numbers and
		// delete = 1; the common filters act through the serial list.
		resultFilter.add(new QFilter("serial_no", "in", invoiceSerialNoList));
		resultFilter.add(new QFilter("delete", "=", "1"));
		// The aliases are the column names the per-row mapping reads, such as baseinvoicetype and
		// effectivetaxamount; authenticate_flag is selected twice, as selectstatus and as
		// certstatus.
		DataSet rimInvoiceDataSet = queryDataSet(resultFilter, "rim_invoice", "id,tax_org as org,tax_org.name as orgname,delete," +
				"invoice_type as baseinvoicetype,invoice_code as invoicecode,invoice_no as invoiceno," +
				"authenticate_flag as selectstatus,deduction_purpose as selectresult,authenticate_flag as certstatus," +
				"tax_period as taxperiod,saler_name as salername," +
				"total_amount as totalamount,invoice_amount as invoiceamount,total_tax_amount as taxamount," +
				"effective_tax_amount as effectivetaxamount", algoKey);
		// 筛选条件 算法过滤结票中的表头信息
		if (fastOrPlanFilterItemList.size() > 0) {
			// The fast or plan filters run in memory on the summarized DataSet as one expression
			// joined with and, so their property names must match its output field names.
			String filterStr = fastOrPlanFilterItemList.stream().map(o -> o.toString()).collect(Collectors.joining(" and "));
			rimInvoiceDataSet = rimInvoiceDataSet.where(filterStr);
		}
		return rimInvoiceDataSet;
	}

	/**
	 * Lets the plugin extend the selected fields, runs the query capped at MAX_COUNT, and passes
	 * the rows to getSubDataSet with a null type.
	 */
	private static DataSet queryDataSet(List<QFilter> qFilterList, String entity, String selectFields, String algoKey) {
		// 扩展插件
		BeforeQuerySetFieldsAndDataTypesArgs args = new BeforeQuerySetFieldsAndDataTypesArgs();
		PluginProxy<IInputJzjtTagListQuerySubPlugin> pluginProxy = PluginProxy.create(
				new DefaultInputJzjtTagListQuerySubPlugin(),
				IInputJzjtTagListQuerySubPlugin.class,
				IInputJzjtTagListQuerySubPlugin.class.getName(),
				null
		);
		// 数据捕获插件
		pluginProxy.callReplace(plugin -> {
			plugin.beforeQuerySetFieldsAndDataTypes(args);
			return null;
		});
		// Plugin field names go after the fixed fields, so they must be selectable on the queried
		// entity.
		if (!CollectionUtils.isEmpty(args.getFieldNameList())) {
			selectFields = selectFields + "," + String.join(",", args.getFieldNameList());
		}

		DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, qFilterList.toArray(new QFilter[qFilterList.size()]), null, MAX_COUNT);
		return getSubDataSet(null, dataSet, algoKey);
	}
}
