/*
 * Builds the list of output-invoice lines with their centralized sign records. getFilterMap sorts
 * the panel and quick-filter conditions into named buckets. collectDataSet queries invoice lines,
 * left-joins the sign records on the line id, and applies the sign-side conditions as SQL text
 * after the join. packObject then rewrites every row through extension plugins into a new dataset
 * sorted by invoice number. collectDataSet reads every bucket that getInitFilterMap creates, so it
 * must receive a map built by getFilterMap.
 */
package kd.taxc.tcvat.business.service.identification.output;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.AfterQueryDataSetFieldDataArgs;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQuerySetFieldsAndDataTypesArgs;
import kd.taxc.tcvat.business.service.subplugin.outputjzjztag.IOutputJzjtTagListQuerySubPlugin;
import kd.taxc.tcvat.business.service.subplugin.outputjzjztag.impl.DefaultOutputJzjtTagListQuerySubPlugin;
import kd.taxc.tcvat.common.enums.OutputJzjtSignFieldEnum;

import org.apache.commons.lang3.ObjectUtils;

public class OuputInvoiceJzjtSignQueryService {
	
	
	/**
	 * Column names kept from the invoice side of the join; each must match an alias selected in
	 * queryIvoiceDataSet.
	 */
	public static final String[] S_1 = new String[]{"subId","mainId","goodsname","specification","taxrate","amount","tax","taxorg.id","taxorg.name","baseinvoicetype.id","baseinvoicetype.name","baseinvoicetype", "invoiceno", "invoicecode", "buyername", "issuetime", "invoicestatus"};//主发票表&子发票表字段
	
	/**
	 * Column names kept from the sign side of the join; each must match a field selected in
	 * querySignDataSet.
	 */
	public static final String[] S_2 = new String[]{"subinvoiceid","jzjtsign","signedtax","signtime","jzjtproduct","jzjtproduct.id","jzjtproduct.name","operator","operator.id","operator.name"};//集中签联表字段
	
	private static final String SIM_VATINVOICE = "sim_vatinvoice";//开票数据表
	
	private static final String TCVAT_OUTPUT_INVOICE_SIGN  = "tcvat_output_invoice_sign";//集中签联表
	
	private static OuputInvoiceJzjtSignListService ouputInvoiceJzjtSignListService = new OuputInvoiceJzjtSignListService();
	
	/**
	 * Upper bound on joined rows passed to packObject, which holds every row in memory.
	 */
	private static final int MAX_COUNT = 500000;
	
	private static String[] FIELDS = null;
	private static DataType[] DATATYPES = null;
	static {
		// Names and types pair by position, 21 entries each, in the same order as the row values
		// built in packObject, for example field_amount with BigDecimalType at position 15.
		FIELDS = new String[]{"id", "field_subid", "field_mainid","field_taxorg", "field_baseinvoicetype", "field_invoiceno",
				"field_invoicecode", "field_buyername", "field_issuetime","field_invoicestatus",
				"field_goodsname","field_specification","field_taxrate",
				"field_currency","field_amount","field_tax",
				"field_jzjtsign","field_signedtax","field_jzjtproduct",
				"field_signtime","field_operator"
				
		};
		
		DATATYPES = new DataType[]{DataType.StringType, DataType.StringType, DataType.StringType,
				DataType.StringType, DataType.StringType, DataType.StringType,
				DataType.StringType, DataType.StringType, DataType.StringType,
				DataType.StringType, DataType.StringType,DataType.StringType,
				DataType.StringType,DataType.StringType,DataType.BigDecimalType,
				DataType.BigDecimalType, DataType.StringType, DataType.BigDecimalType,
				DataType.StringType, DataType.TimestampType,DataType.StringType
		};
	}
	
	public static final String ALGO_KEY = "kd.taxc.tcvat.formplugin.identification.output.OuputInvoiceJzjtSignQueryPlugin";
	
	//构造查询条件组
	public Map<String,List<QFilter>> getInitFilterMap(){
		Map<String,List<QFilter>> map = new HashMap<String,List<QFilter>>();
		map.put(SIM_VATINVOICE, new ArrayList<QFilter>());		//主表查询条件
		map.put(TCVAT_OUTPUT_INVOICE_SIGN, new ArrayList<QFilter>());//集中签联表查询条件
		map.put("empty_invoice_sign", new ArrayList<QFilter>());//集中签联字段为空的条件，不可以直接过滤
		map.put("time_invoice_sign", new ArrayList<QFilter>());//签联时间条件 %TimePlaceHolder% : 无法直接过滤
		map.put("allFastFilter", new ArrayList<QFilter>());//快速过滤，多字段
		map.put("ek_filter", new ArrayList<QFilter>());//扩展插件过滤条件
		return map;
		
	}
	
	/**
	 * Panel filters are sorted first, then quick filters, and only then does the extension plugin
	 * see the filled map, so it can add to ek_filter with every other bucket already known.
	 */
	public Map<String,List<QFilter>> getFilterMap(FilterInfo filterInfo) {
		Map<String,List<QFilter>> map = getInitFilterMap();
		//设置过滤条件集
		setPanelFilter2(filterInfo,map);
		
		setFastFilter(filterInfo,map);
		
		List<QFilter> ek_filter = map.get("ek_filter");
		PluginProxy<IOutputJzjtTagListQuerySubPlugin> pluginProxy = this.getPluginProxy();
		pluginProxy.callAfter(p->{//扩展插件补充查询条件
        	p.AfterFillQueryFilters(filterInfo,map,ek_filter);
			return null;
		});
        
		return map;
	}
	
	/**
	 * The first loop records, apart from the normal filters, the conditions that cannot be applied
	 * as written: empty-value tests and sign-time dates. The second loop rewrites and routes the
	 * real QFilters; a filter whose field is in neither enum list is dropped.
	 */
	public void setPanelFilter2(FilterInfo filterInfo,Map<String,List<QFilter>> map) {
		List<OutputJzjtSignFieldEnum> mainInvoiceFieldList = OutputJzjtSignFieldEnum.getMainInvoiceFieldList();
		List<OutputJzjtSignFieldEnum> jzjtSignFieldList = OutputJzjtSignFieldEnum.getJzjtSignFieldList();
		List<QFilter> mainFilter = map.get(SIM_VATINVOICE);
		List<QFilter> signFilter = map.get(TCVAT_OUTPUT_INVOICE_SIGN);
		List<QFilter> emptyFilter = map.get("empty_invoice_sign");
		List<QFilter> timeFilter = map.get("time_invoice_sign");
		
		for(FilterItemInfo filterItem:filterInfo.getFilterItems()) {
			// Panel properties use an underscore for entry fields, for example items_goodsname,
			// while queries need items.goodsname.
			String name = filterItem.getPropName().replace("items_","items.");
			OutputJzjtSignFieldEnum instance = OutputJzjtSignFieldEnum.getInstance(name);
			if (jzjtSignFieldList.contains(instance) &&  filterItem.getValue() instanceof  QEmptyValue) {
				// The value stored is the field's DataType, not a comparison value; getEmptyString
				// later reads it to choose the null test.
				emptyFilter.add(new QFilter(name,filterItem.getCompareType(),instance.getType()));
			}
			if ("signtime".equals(name) &&  null!= filterItem.getValue()
					&&  !(filterItem.getValue() instanceof  QEmptyValue	)) {
				// Keeps the formatted date in list order; collectDataSet substitutes these dates
				// one by one for the placeholders set below.
				timeFilter.add(new QFilter(name,filterItem.getCompareType(),DateUtils.format((Date)filterItem.getValue())));
			}

		}
			
				List<QFilter> qFilters = filterInfo.getQFilters();
				for (QFilter qFilter : qFilters) {

				String name = qFilter.getProperty().replace("items_","items.");
				OutputJzjtSignFieldEnum instance = OutputJzjtSignFieldEnum.getInstance(name);
				// DEFAULT marks a property that does not resolve to a known field, so the filter
				// is ignored.
				if (OutputJzjtSignFieldEnum.DEFAULT == instance){
					continue;
				}

					if ("signtime".equals(name) && null != qFilter.getValue()){
						// The date is replaced by a placeholder, including in nested filters, and
						// each placeholder later takes the next date from the time bucket, so both
						// must appear in the same order.
						qFilter.__setValue("TimePlaceHolder");
						List<QFilter.QFilterNest> nests = qFilter.getNests(true);
						if (nests != null && !nests.isEmpty()) {

						nests.stream().forEach(e -> {
							e.getFilter().__setValue("TimePlaceHolder");
						});
						}

					}
					// Nested filters get the renamed property as well, so an OR group on one entry
					// field stays consistent.
					if (name.startsWith("items")){
						qFilter.__setProperty(name);
						List<QFilter.QFilterNest> nests = qFilter.getNests(true);
						if (nests != null && !nests.isEmpty()) {
							nests.stream().forEach(e -> {
								e.getFilter().__setProperty(name);
							});
						}
					}

					// Invoice fields go to the main query; sign fields go to the post-join
					// condition string.
					if (mainInvoiceFieldList.contains(instance)) {
						mainFilter.add(qFilter);
					} else if (jzjtSignFieldList.contains(instance)) {
						signFilter.add(qFilter);
					}
			}
		
		
	}
	
	/**
	 * A quick filter on several fields is matched against tax org name, invoice number and product
	 * name at once, and can only be applied after the join. A single-field filter is routed by the
	 * field name it contains; any other field is skipped.
	 */
	public void setFastFilter(FilterInfo filterInfo,Map<String,List<QFilter>> map) {
		FastFilter fastFilter = filterInfo.getFastFilter();
		if(ObjectUtils.isNotEmpty(fastFilter) && ObjectUtils.isNotEmpty(fastFilter.getFastFilter())) {
			List<Map<String, List<Object>>> fastFilterList = fastFilter.getFastFilter();
			for(Map<String, List<Object>> fastMap : fastFilterList){
				List<Object> fieldList = fastMap.get("FieldName");
				List<Object> valueList = fastMap.get("Value");
				List<QFilter> filter = null;
				// Reads the first field name without a size check, so each entry is expected to
				// carry at least one field.
				String field = (String) fieldList.get(0);
				if(fieldList.size()>1) {
					filter = map.get("allFastFilter");
				}else {
					if(field.contains("taxorg")) {
						filter = map.get(SIM_VATINVOICE);
					}else if(field.contains("invoiceno")) {
						filter = map.get(SIM_VATINVOICE);
					}else if(field.contains("jzjtproduct")) {
						filter = map.get(TCVAT_OUTPUT_INVOICE_SIGN);
					}else{
						continue;
					}
				}
				
				if(valueList.isEmpty()) {
					continue;
				}
				// Starts from an always-false condition so that OR-ing one LIKE per value leaves
				// just those LIKEs. For example, values a and b on invoiceno give false or
				// invoiceno like %a% or invoiceno like %b%.
				QFilter qFilter = new QFilter("1","!=",1);
				for(Object o : valueList) {
					String value = (String) o;
					if(fieldList.size()>1) {
						qFilter.or(new QFilter("taxorg.name","like","%"+value+"%").or("invoiceno","like","%"+value+"%").or("jzjtproduct.name","like","%"+value+"%"));
					}else {
						if(field.contains("taxorg")) {
							qFilter.or(new QFilter("taxorg.name","like","%"+value+"%"));
						}else if(field.contains("invoiceno")) {
							qFilter.or(new QFilter("invoiceno","like","%"+value+"%"));
						}else if(field.contains("jzjtproduct")) {
							qFilter.or(new QFilter("jzjtproduct.name","like","%"+value+"%"));
						}
					}
				}
				// filter is never null here, because a single field with no known bucket hit
				// continue above.
				filter.add(qFilter);
			}
		}
	}
	
	
	//发票list
	public DataSet collectDataSet(Map<String,List<QFilter>> filterMap){
		// Adds the status and org filters to the main bucket as a side effect before querying.
		DataSet mainDataSet = queryIvoiceDataSet(filterMap.get(SIM_VATINVOICE));//查询主表
		
		DataSet signDataSet = querySignDataSet(mainDataSet);//查询集中签联表
		
		// A left join keeps invoice lines without a sign record; their S_2 columns come back null.
		DataSet dataSet = mainDataSet.join(signDataSet, JoinType.LEFT)
		  .on("subId", "subinvoiceid")
		  .select(S_1, S_2)
		  .finish();
		
		// 设置快速过滤
		if(!filterMap.get("allFastFilter").isEmpty()){
			// The list's toString gives a form like [A, B]; stripping the brackets and replacing
			// commas gives A and B, so every quick filter must hold.
			dataSet = dataSet.where(filterMap.get("allFastFilter").toString().replace("[", "").replace("]", "").replace(",", " and "));
		}
		
		// Sign conditions are joined with and into text, because the sign columns exist only in
		// the joined dataset.
		String sql = filterMap.get(TCVAT_OUTPUT_INVOICE_SIGN).stream().map(Objects::toString).collect(Collectors.joining(" and ")).replace("[", "").replace("]", "");
		
		// 集中签联字段为空的条件不可以直接过滤，替换为空值判断
		if (!filterMap.get("empty_invoice_sign").isEmpty()){
			for (QFilter qFilter : filterMap.get("empty_invoice_sign")) {
				// Each empty condition replaces the first remaining quoted EMPTY literal, in the
				// order the conditions were collected. For a StringType field x, x = 'EMPTY'
				// becomes x = '' or x =' ' or x is null.
				sql = sql.replaceFirst("'EMPTY'", getEmptyString(qFilter));
			}
		}

		// 签联时间无法直接过滤，替换时间占位符
		if (!filterMap.get("time_invoice_sign").isEmpty()){
			for (QFilter qFilter : filterMap.get("time_invoice_sign")) {
				// Turns each sign-time placeholder into a to_date call on the yyyy-MM-dd date
				// recorded for it, in recorded order.
				sql = sql.replaceFirst("'TimePlaceHolder'",  " to_date('"+qFilter.getValue()+"','yyyy-MM-dd') ");
			}
		}
		if(StringUtil.isNotBlank(sql)){
			dataSet = dataSet.where(sql);
		}
		
		// Keeps at most the first MAX_COUNT rows of the filtered join.
		dataSet = dataSet.limit(0, MAX_COUNT);

		DataSet resultSet = packObject(dataSet);

		// 经过列定义修改之后转换的dataset 进行的查询 这里和 设置快速过滤一样要做处理
		if(!filterMap.get("ek_filter").isEmpty()){
			String ekSql = filterMap.get("ek_filter").stream().map(Objects::toString).collect(Collectors.joining(" and ")).replace("[", "").replace("]", "");
			resultSet =resultSet.where(ekSql );
		}


		return resultSet;
	}
	
	/**
	 * 为空的情况时 1 ） '' or xx =' ' or xx is null 
	 *          payamount equals '' or payamount =' '  or payamount  is null    
	 * 2）0 or xx is null
	 *
	 * @param qFilter
	 * @return
	 */
	private String getEmptyString(QFilter qFilter){
		if (DataType.StringType.equals(qFilter.getValue())) {
			return "'' or "+qFilter.getProperty()+" =' ' or "+qFilter.getProperty()+ " is null";
		}else if (DataType.LongType.equals(qFilter.getValue())){
			return  "0 or "+qFilter.getProperty()+ " is null";
		}
		return "";
	}
	
	//发票 dataset 
	public DataSet queryIvoiceDataSet(List<QFilter> invoicefilter) {
		// Stays empty when the org lookup fails or returns no data.
		List<Long> list = new ArrayList<>();
		List<Long> permOrgs = ouputInvoiceJzjtSignListService.getAllPermOrgs();
		
		// Narrows the user's permitted orgs to those the tax main-data service returns for this
		// taxpayer query.
		TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(permOrgs);
        if(result.isSuccess() && !ObjectUtils.isEmpty(result.getData())){
            list= result.getData();
        }
        // Only invoices with status 0 or 3 are listed; the two filters are added to the caller's
        // list itself.
        invoicefilter.add(new QFilter("invoicestatus","in",Arrays.asList("0","3")));
        invoicefilter.add(new QFilter("taxorg","in",list));
		return QueryServiceHelper.queryDataSet(ALGO_KEY, SIM_VATINVOICE,
				"id mainId,taxorg,taxorg.id,taxorg.name,"
				+ "baseinvoicetype,baseinvoicetype.id,baseinvoicetype.name,invoiceno,invoicecode,"
				+ "buyername,issuetime,invoicestatus,items.id as subId,items.goodsname as goodsname,"
				+ "items.specification as specification,items.taxrate as taxrate,items.amount as amount,items.tax as tax", invoicefilter.toArray(new QFilter[0]),null);
	}

	//集中签联 dataset
	public DataSet querySignDataSet(DataSet subDataSet) {
		List<QFilter> signFilter = new ArrayList<QFilter>();
		// Only records flagged 1 are joined, so a line whose record has another flag shows as
		// unsigned.
		signFilter.add(new QFilter("jzjtsign","=","1"));
		return QueryServiceHelper.queryDataSet(ALGO_KEY, TCVAT_OUTPUT_INVOICE_SIGN,
				"id,subinvoiceid,jzjtsign,signedtax,signtime,jzjtproduct,"
				+ "jzjtproduct.id,jzjtproduct.name,operator,operator.id,operator.name", signFilter.toArray(new QFilter[0]),null);
	}
	
	//packObject
	@SuppressWarnings("unchecked")
	private DataSet packObject(DataSet dataSet) {
		Collection<List<Object>> dataRows = new ArrayList<List<Object>>();
		PluginProxy<IOutputJzjtTagListQuerySubPlugin> pluginProxy = this.getPluginProxy();
		for (Row tmp: dataSet) {
			Long id = 0L;			
            Long subId = tmp.getLong("subId");
            Long mainId = tmp.getLong("mainId");
            Long taxorg = tmp.getLong("taxorg.id");
            Long baseinvoicetype = tmp.getLong("baseinvoicetype.id");
            String invoiceno = tmp.getString("invoiceno");
            String invoicecode = tmp.getString("invoicecode");
            String buyername = tmp.getString("buyername");
            Long issuetime = ObjectUtils.isNotEmpty(tmp.getDate("issuetime"))?tmp.getDate("issuetime").getTime():0L;
            String invoicestatus = tmp.getString("invoicestatus");
            String goodsname  = tmp.getString("goodsname");
            String specification = tmp.getString("specification");
            String taxrate = tmp.getString("taxrate");
            Long currency = 1L;
            BigDecimal amount = tmp.getBigDecimal("amount");
            BigDecimal tax = tmp.getBigDecimal("tax");
            String jzjtsign = tmp.getString("jzjtsign");
            BigDecimal signedtax = tmp.getBigDecimal("signedtax");
            Long jzjtproduct =tmp.getLong("jzjtproduct.id");
            Date signtime = tmp.getDate("signtime");
            // Operator falls back to -1 when the sign record is missing or has no operator.
            Long operator  = Optional.ofNullable(tmp.getLong("operator.id")).orElse(-1L);
			//转换成Row
            List<Object> dataShowList = Lists.newArrayList(id,subId,mainId,taxorg,baseinvoicetype,
                    invoiceno,invoicecode,buyername,issuetime,invoicestatus,
                    goodsname,specification,taxrate,currency,amount,
                    tax,jzjtsign,signedtax,jzjtproduct,signtime,operator);
			AfterQueryDataSetFieldDataArgs afterQueryDataArgs = new AfterQueryDataSetFieldDataArgs();
			afterQueryDataArgs.setOneRowOfDataSet(tmp);
			afterQueryDataArgs.setDataShowList(dataShowList);
			// Runs per row so a plugin can read the original row and change or extend the value
			// list before it is stored.
			pluginProxy.callReplace(p->{// 转换dataSet&&一行数据
			p.afterQueryDataSetFieldData(afterQueryDataArgs);
			return null;
		});
			dataRows.add(dataShowList);
		}
		// reset列定义
		BeforeQuerySetFieldsAndDataTypesArgs args = new BeforeQuerySetFieldsAndDataTypesArgs();
		// Column names and types come only from the plugin arguments, so the default plugin must
		// supply them.
		pluginProxy.callAfter(p->{// 构建列定义集合
			p.beforeQuerySetFieldsAndDataTypes(args);
			return null;
		});
		List<String> fieldNameList = args.getFieldNameList();
		List<DataType> dataTypeList = args.getDataTypeList();
		pluginProxy.callReplace(p->{// 批量转换数据
			p.afterQueryDataSetFieldDataBatch(dataRows, fieldNameList, dataTypeList);
			return null;
		});
		RowMeta rowMeta = RowMetaFactory.createRowMeta(fieldNameList.toArray(new String[fieldNameList.size()]), 
				dataTypeList.toArray(new DataType[dataTypeList.size()]));
		//组装为rowList转换成result
        Collection<Object[]> coll = dataRows.stream().map(list -> {
            Object[] objArray = list.toArray();
            return objArray;
        }).collect(Collectors.toList());
        CollectionInput inputs = new CollectionInput(rowMeta,coll);
		// Builds a new in-memory dataset from the collected rows under the same algo key.
		DataSet result = Algo.create(ALGO_KEY).createDataSet(new Input[]{inputs});
		//默认按发票号码降序排序
		return result.orderBy(new String[] {"field_invoiceno desc"});
	}
	

	/**
	 * Creates a new proxy on each call, with the default implementation and the report's extension
	 * point name.
	 */
	private PluginProxy<IOutputJzjtTagListQuerySubPlugin> getPluginProxy(){
		return PluginProxy.create(new DefaultOutputJzjtTagListQuerySubPlugin(), IOutputJzjtTagListQuerySubPlugin.class, "TAXC_TCVAT_OUTPUT_SIGN_REPORT_EXTPLUGIN", null);
	}
	
}
