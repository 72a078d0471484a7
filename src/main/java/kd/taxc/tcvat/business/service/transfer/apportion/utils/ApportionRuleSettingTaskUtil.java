/*
 * Sums the amount column of one rule setting over its data source and converts the sum by
 * direction, data type and tax rate into the amount stored on a result object. Ledger balance and
 * voucher sources go through their strategy classes, any other entity is queried directly. For
 * direct queries on transfer-out requests, the ids of the rows read are also kept in the tcvat
 * application cache.
 */
package kd.taxc.tcvat.business.service.transfer.apportion.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.DataSourceQueryParamDTO;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.GLBalanceQueryParamDTO;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.GLVoucherQueryParamDTO;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.GLBalanceStrategy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.GLVoucherStrategy;

import org.apache.log4j.Logger;

public class ApportionRuleSettingTaskUtil{

	private static final Logger log = org.apache.log4j.Logger.getLogger(ApportionRuleSettingTaskUtil.class);

	private static Log logger = LogFactory.getLog(ApportionRuleSettingTaskUtil.class);

	private TaxDeclareHelper taxDeclareHelper = new TaxDeclareHelper();

	/**
	 * Derives the month bounds from taxperiod and forwards them as formatted strings, with a date
	 * list repeating taxperiod twice.
	 */
	public  void calAmount(DynamicObject setting, List<QFilter> baseFilterList ,DynamicObject object, List<DynamicObject> list,
						   			  DataSourceQueryParamDTO detailParam, String taxperiod, Map<String, Object> params) {
		Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
		Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
		calAmount(setting,baseFilterList,object,list,DateUtils.format(firstDayOfMonth),
				DateUtils.format(lastDayOfMonth),taxperiod, Arrays.asList(new String[]{taxperiod, taxperiod}),detailParam,params);
	}
	
	
	/**
	 * 计算各明细项目金额汇总
	 * @param setting
	 * @param baseFilterList
	 * @param object
	 * @param list
	 * @param startDate
	 * @param endDate
	 * @param taxperiod
	 * @param dateList
	 * @param detailParam
	 * @param params
	 */
	public void calAmount(DynamicObject setting, List<QFilter> baseFilterList ,DynamicObject object, List<DynamicObject> list,
			String startDate, String endDate,String taxperiod,List<String> dateList,
						  DataSourceQueryParamDTO detailParam, Map<String, Object> params) {

		String entryName = detailParam.getSettingTable();
		String settingSuffix = detailParam.getSettingSuffix();

		Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
		Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));

		detailParam.getSettingSuffix();
 
		// fieldname is the amount column; fieldsubname names where it lives and equals entryName
		// when the column is on the source entity itself.
		String amountField = setting.getDynamicObject("amountfield"+settingSuffix).getString("fieldname");
		String fieldsubname = setting.getDynamicObject("amountfield"+settingSuffix).getString("fieldsubname");
		String conditionjson = setting.getString("conditionjson"+settingSuffix);

		// A copy receives whatever parseAssgrpFilter derives from the condition JSON, while the
		// strategy DTOs below still get the base list.
		List<QFilter> filterList = new ArrayList<>();
		filterList.addAll(baseFilterList);
		QFilter conditionFilters = null;

		taxDeclareHelper.parseAssgrpFilter(filterList,entryName,conditionjson);
		String selectField = amountField;
		String selectFieldwithid = "";
		// A column on another entity is read by dotted path with that entity's id aliased to id;
		// e.g. fieldsubname entry and amountField amt give selectField entry.amt and select
		// entry.id as id,entry.amt.
		if(!entryName.equals(fieldsubname)) {
			selectField = fieldsubname+"."+amountField;
			selectFieldwithid = fieldsubname+".id as id,"+fieldsubname+"."+amountField;
		}else{
			selectFieldwithid = "id,"+amountField;
		}
		logger.info("3 数据源:"+entryName + " 过滤条件:" + JsonUtil.toJson(filterList.toString()));
		BigDecimal detailTotalAmount = BigDecimal.ZERO;

		boolean isBeginOrEnd = GetGLBalanceCommonUtil.conditionCheck(fieldsubname,amountField) ;
		DataSet accountingList = null;
		if("gl_balance".equals(entryName)){
			GLBalanceStrategy glBalanceStrategy = new GLBalanceStrategy();
			GLBalanceQueryParamDTO glBalanceQueryParamDTO = new GLBalanceQueryParamDTO(Long.valueOf((String)params.get("org")),setting,settingSuffix,
					baseFilterList,"",params,taxperiod);
			glBalanceQueryParamDTO.setTcvatEngineModel(new TcvatEngineModel((String)params.get("org"),DateUtils.format(firstDayOfMonth),
					DateUtils.format(lastDayOfMonth)));
			String amountName = setting.getDynamicObject("amountfield"+settingSuffix).getString("fieldname");
			glBalanceStrategy.setParam(glBalanceQueryParamDTO);
			accountingList = glBalanceStrategy.queryInvoice(filterList,selectFieldwithid,amountName,null,params);
		}else if("gl_voucher".equals(entryName)){
			GLVoucherStrategy glVoucherStrategy = new GLVoucherStrategy();
			GLVoucherQueryParamDTO glVoucherQueryParamDTO = new GLVoucherQueryParamDTO(Long.valueOf((String)params.get("org")),setting,settingSuffix,
					baseFilterList,"",params,taxperiod);
			glVoucherQueryParamDTO.setTcvatEngineModel(new TcvatEngineModel((String)params.get("org"),DateUtils.format(firstDayOfMonth),
					DateUtils.format(lastDayOfMonth)));
			glVoucherStrategy.setParam(glVoucherQueryParamDTO);
			accountingList = glVoucherStrategy.queryInvoice(filterList,selectFieldwithid,
					setting.getDynamicObject("amountfield"+settingSuffix).getString("fieldname"),null,params);
		}else{
			accountingList = QueryServiceHelper.queryDataSet(entryName, entryName, selectFieldwithid, filterList.toArray(new QFilter[0]), null);
			isBeginOrEnd = GetGLBalanceCommonUtil.tdmBalanceNew(fieldsubname,amountField);
			// The rows are needed twice, for ids and for the sum, so the id pass consumes a copy
			// that is closed at once, leaving accountingList unread for the loop.
			DataSet accountingCopy = accountingList.copy();
			recordAccountDetail(params, accountingCopy, setting);
			accountingCopy.close();
		}
		if(accountingList != null){
			while (accountingList.hasNext()) {
				Row row = accountingList.next();
				// Only plain decimal text is added: optional minus, digits and optional fraction,
				// so -12.50 passes while null, 1e3 or .5 are skipped.
				if(null!=row.getString(selectField) && row.getString(selectField).matches("-?\\d+(\\.\\d+)?")) {
					detailTotalAmount = detailTotalAmount.add(isBeginOrEnd ? row.getBigDecimal(selectField) : NewRuleSettingUtils.getAbsAmount(setting.getBoolean("absolute"+settingSuffix), selectField, row));
				}
			}
			accountingList.close();
		}

		// For balance-type fields the absolute flag acts on the total, e.g. rows 30 and -50 sum to
		// -20 and become 20; other fields got it per row through getAbsAmount.
		detailTotalAmount = isBeginOrEnd?(setting.getBoolean("absolute"+settingSuffix) ?detailTotalAmount.abs() : detailTotalAmount): detailTotalAmount;

		BigDecimal taxRate = BigDecimal.ZERO;
		String advanceConfigKey = "entryentity" + settingSuffix + "confjson";
		// A rate is read only for suffixed settings with a non-blank confjson field; otherwise it
		// stays zero, which makes getAmount return zero for every data type except zjqs.
		if (StringUtil.isNotBlank(settingSuffix) && StringUtil.isNotBlank(setting.getString(advanceConfigKey))) {
			taxRate = setting.getBigDecimal(advanceConfigKey);
		}
		detailTotalAmount = getAmount(taxRate, setting.getString("datatype" + settingSuffix), detailTotalAmount, setting.getString("datadirection" + settingSuffix));

		object.set("amount", detailTotalAmount);
		list.add(object);
		// Clearing baseFilterList empties the caller's list, which ApportionRuleSettingTask reuses
		// for the next setting.
		filterList.clear();
		baseFilterList.clear();
	}

	/**
	 * 联查凭证明细
	 * @param params 报文信息
	 * @param accountingList 凭证数据
	 * @param setting 配置信息
	 */
	private static void recordAccountDetail(Map<String, Object> params, DataSet accountingList, DynamicObject setting) {
		String billno = (String) params.get("billno");
		// The list cached under billno gains one map per directly queried setting, holding the
		// rule id, table name and row ids.
		if (StringUtil.isNotBlank(billno) && billno.startsWith("Transferout")) {
			IAppCache cache = AppCache.get("tcvat");
			List list = cache.get(billno, List.class);
			if (list == null || list.isEmpty()) {
				list = new ArrayList();
			}

			Map<String, Object> map = new HashMap(16);
			// Uses the first property whose name starts with table and records only when it is
			// exactly table, so a suffixed name found first stops recording.
			String tableName = setting.getDynamicObjectType().getProperties().stream()
					.filter(s -> s.getName().startsWith("table"))
					.map(s -> s.getName())
					.findFirst().orElseGet(() -> null);

			if (StringUtil.isEmpty(tableName) || !"table".equals(tableName)) {
				return;
			}

			// setting must be an entry row whose parent DynamicObject is the rule.
			map.put("ruleId", ((DynamicObject)setting.getParent()).getLong("id"));
			map.put("table", setting.getDynamicObject(tableName).getString("name"));
			List<Long> idList = new ArrayList<>(16);
			while (accountingList != null && accountingList.hasNext()) {
				idList.add(accountingList.next().getLong("id"));
			}
			map.put("sourceIds",idList);
			list.add(map);
			cache.put(billno, list);
		}

	}

	/**
	 * 按数据类型和金额方向计算金额
	 * @param taxRate
	 * @param dataType 金额类型
	 * @param detailTotalamount 原始金额
	 * @param datadirection 金额方向
	 * @return
	 */
	public static BigDecimal getAmount(BigDecimal taxRate, String dataType, BigDecimal detailTotalamount,String datadirection){

		BigDecimal amount;
		// Any direction other than positive, null included, negates the sum.
		if("positive".equals(datadirection)){
			amount = detailTotalamount;
		}else{
			amount = detailTotalamount.multiply(new BigDecimal(-1));
		}
		// zjqs ignores the rate; every later type yields zero when the rate is zero.
		if ("zjqs".equals(dataType)) {
			return amount;
		}
		if (BigDecimal.ZERO.compareTo(taxRate) == 0) {
			return BigDecimal.ZERO;
		}
		if ("jsflqs".equals(dataType)) {
			// Strips tax from a tax-inclusive amount to two decimals: 113 at rate 0.13 gives 113 /
			// 1.13 = 100.00.
			amount = amount.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP);
			return amount;
		}

		if("cysldsqs".equals(dataType)){
			// Derives the base from a tax amount to two decimals: 13 at rate 0.13 gives 100.00.
			amount = amount.divide(taxRate, 2, RoundingMode.HALF_UP);
			return amount;
		}
		// An unrecognized data type with a non-zero rate keeps the signed sum, unrounded.
		return amount;
	}
}
