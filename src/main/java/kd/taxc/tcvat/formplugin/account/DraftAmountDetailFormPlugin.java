/*
 * Lists the source rows behind a drafted tax amount so the user can drill into them. On initialize
 * it reads the custom parameters passed by the opening view and builds date, organisation and
 * dimension filters for the tax period's month. It then chooses a query strategy by entity name,
 * collects the ids of the contributing rows, and limits the bill list to those ids.
 * createListColumns replaces the list's columns with the drill-down fields configured for the data
 * source; it is registered only after that id filter is in place. The export operation writes the
 * shown list to Excel. The rule service and strategy fields persist between calls and can be
 * swapped through setters.
 */
package kd.taxc.tcvat.formplugin.account;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.FlexListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnContext;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.business.customsource.CustomSource;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.helper.TaxcCustomSourceDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.ExportExcelUtils;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.util.InvoiceTaskUtils;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.DataSourceQueryParamDTO;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.GLBalanceQueryParamDTO;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.dto.GLVoucherQueryParamDTO;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.DefaultStraegy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.GLBalanceStrategy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.GLVoucherStrategy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.InvoiceContext;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.SimVatInvoiceStrategy;
import kd.taxc.tcvat.business.service.engine.task.util.strategy.impl.SimVatInvoiceVehiclesStrategy;
import kd.taxc.tcvat.business.service.rule.RuleService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Acts as form plugin, column and data-provider listener, and row-sort consumer. The data-provider
 * and sort hooks are attached in registerListener, but the column hook is attached inside
 * initialize once the detail ids are known.
 */
public class DraftAmountDetailFormPlugin extends AbstractFormPlugin implements CreateListColumnsListener, CreateListDataProviderListener, Consumer<ListRowSortEvent> {


    /**
     * Looks up the rule by serial number, the list's id field name for an amount, and the data
     * source's drill-down fields; reused by initialize and createListColumns.
     */
    private RuleService ruleService = new RuleService();
    private RuleSettingUtils ruleSettingUtils = new RuleSettingUtils();
    private final Set<String> TEMPLATETYPE = Sets.newHashSet("zzsybnsr", "zzsybnsr_hz_zjg", "zzsybnsr_ybhz", "zzsybnsr_yz_zjg");
    /**
     * Each query branch in initialize uses one of these strategy instances. It calls setParam on
     * the instance right before querying, so the parameters from the last call stay on the
     * instance until the next initialize.
     */
    private SimVatInvoiceStrategy simVatInvoiceStrategy = new SimVatInvoiceStrategy();
    private GLBalanceStrategy glBalanceStrategy = new GLBalanceStrategy();
    private GLVoucherStrategy glVoucherStrategy = new GLVoucherStrategy();
    private DefaultStraegy defaultStraegy = new DefaultStraegy();

    private SimVatInvoiceVehiclesStrategy simVatInvoiceVehiclesStrategy = new SimVatInvoiceVehiclesStrategy();

    @Override
    public void initialize() {
        super.initialize();
        BillList billlistap = this.getControl("billlistap");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryName = (String) customParams.get("entityname");
        String entryId = (String) customParams.get("entityid");
        // The list shows rows of the entity named by the "entityname" parameter; all later filters
        // are written against that entity's fields.
        billlistap.setEntityId(entryName);
        // orgid falls back to "0" and accountorg falls back to orgid, so Long.valueOf(accountorg)
        // below parses whichever value is present.
        String orgid = (String) customParams.getOrDefault("orgid", "0");
        String accountorg = null == customParams.get("accountorg")?orgid:(String) customParams.get("accountorg");
        String serialno = (String) customParams.get("serialno");
        String draftEntry = (String) customParams.get("draftEntry");
        String ruleEntry = (String) customParams.get("ruleEntry");
        String conditionjson = (String) customParams.get("conditionjson");
        String startDate = (String) customParams.get("startDate");
        String amountName = (String) customParams.get("amountName");
        String taxperiod = (String) customParams.get("taxperiod");
        String taxPayerType = (String) customParams.get("taxPayerType");
        taxperiod = taxperiod != null ? taxperiod : startDate; // 取税款属期始
        String draftPurpose = (String) customParams.get("draftpurpose");
        // The tax period is parsed as a year-month string, so the filters always cover one whole
        // calendar month, from its first day to its last.
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        List<QFilter> filterList = new ArrayList<>();
        Long datasourceid = (Long) customParams.get("datasourceid");
        // Returning here also skips registering the column listener, so the list keeps its default
        // filter and columns. createListColumns repeats the same check.
        if (datasourceid == null || datasourceid == 0) {
            return;
        }
        // Field map for this data source; addDateFilter and addOrgFilter use it to find which
        // fields hold the date and the organisation.
        Map<String, String> fieldMap = RuleConfigUtils.get(datasourceid);
        // 时间
        addDateFilter(fieldMap, firstDateOfMonth, lastDateOfMonth, filterList);
        // The rule supplies the tax rate, but only when it has a taxrate property; otherwise
        // taxRate stays null. The default branch passes it on, and the invoice branch reads jzjt
        // from the rule.
        DynamicObject ruleObj = ruleService.queryRuleBySerialNo(ruleEntry, draftEntry, serialno);
        String taxRate = null;
        if (ruleObj != null && ruleObj.containsProperty("taxrate")) {
            taxRate = ruleObj.getString("taxrate");
        }
        // Engine model for the month. accountorg is stored as a Long while taxorg stays a string,
        // and draftlevel "dialgo" is set before the strategies read the model.
        TcvatEngineModel model = new TcvatEngineModel(orgid, DateUtils.format(firstDateOfMonth), DateUtils.format(lastDateOfMonth));
        model.addCustom("taxorg", orgid);
        model.addCustom("accountorg", Long.valueOf(accountorg));
        model.addCustom("draftlevel", "dialgo");
        // 组织
        addOrgFilter(model, fieldMap, datasourceid,firstDateOfMonth,lastDateOfMonth,filterList);

        addDimensionFilter(customParams, filterList);

        List<Long> detailIds = new ArrayList<>(16);
        // filterIdName may be comma-separated. Every branch reads only its first element, both to
        // read ids from the DataSets and in the final list filter.
        String filterIdName = ruleService.getBillListIdName(amountName, entryName, "id");
        // General-ledger balance: a synthetic setting carries the table and condition JSON. The
        // strategy returns grouped maps, and each map's "ruleListDetail" DataSet holds the detail
        // rows.
        if("gl_balance".equals(entryName)){
            DynamicObject setting = buildCommonRuleSetting(entryName, entryId, conditionjson);
            GLBalanceQueryParamDTO glBalanceQueryParamDTO = new GLBalanceQueryParamDTO(Long.valueOf(orgid),setting,"",filterList,taxPayerType,customParams,taxperiod);
            glBalanceQueryParamDTO.setTcvatEngineModel(model);
            glBalanceQueryParamDTO.setDraftPurpose(draftPurpose);
            glBalanceStrategy.setParam(glBalanceQueryParamDTO);
            List<Map<String, Object>> groupByFieldsWithDetailList = glBalanceStrategy.query(filterList, filterIdName, amountName, filterList);
            for (Map<String, Object> ruleFetchMap : groupByFieldsWithDetailList) {
                // For general taxpayers, a group whose taxplan is not "0" and whose taxdimension
                // mentions accountorg is kept only when its accountorg matches this view's. For
                // example, if the view's accountorg is "100", a group with accountorg 200 is
                // skipped.
                if ("zzsybnsr".equals(customParams.get("taxPayerType"))){
                    if (!"0".equals(String.valueOf(ruleFetchMap.get("taxplan")))){
                        if(((String) ruleFetchMap.get("taxdimension")).contains("accountorg") && !accountorg.equals(String.valueOf(ruleFetchMap.get("accountorg")))) continue;
                    }
                }
                // try-with-resources closes each group's DataSet once its ids have been read,
                // including when getLong fails.
                try (DataSet balanceCollection = (DataSet) ruleFetchMap.get("ruleListDetail")) {
                    if (balanceCollection != null) {
                        String finalFilterIdName = filterIdName.split(",")[0];
                        while (balanceCollection != null && balanceCollection.hasNext()) {
                            detailIds.add(balanceCollection.next().getLong(finalFilterIdName));
                        }
                    }
                }
            }
        }  else if("gl_voucher".equals(entryName)){
            DynamicObject setting = buildCommonRuleSetting(entryName, entryId, conditionjson);
            GLVoucherQueryParamDTO glVoucherQueryParamDTO = new GLVoucherQueryParamDTO(Long.valueOf(orgid),setting,"",filterList,taxPayerType,customParams,taxperiod);
            glVoucherQueryParamDTO.setTcvatEngineModel(model);
            glVoucherQueryParamDTO.setDraftPurpose(draftPurpose);
            glVoucherStrategy.setParam(glVoucherQueryParamDTO);
            List<Map<String, Object>> groupByFieldsWithDetailList = glVoucherStrategy.query(filterList, filterIdName, amountName, filterList);
            for (Map<String, Object> ruleFetchMap : groupByFieldsWithDetailList) {
                if ("zzsybnsr".equals(customParams.get("taxPayerType"))){
                    if (!"0".equals(String.valueOf(ruleFetchMap.get("taxplan")))){
                        if(((String) ruleFetchMap.get("taxdimension")).contains("accountorg") && !accountorg.equals(String.valueOf(ruleFetchMap.get("accountorg")))) continue;
                    }
                }
                try (DataSet balanceCollection = (DataSet) ruleFetchMap.get("ruleListDetail")) {
                    if (balanceCollection != null) {
                        String finalFilterIdName = filterIdName.split(",")[0];
                        while (balanceCollection != null && balanceCollection.hasNext()) {
                            detailIds.add(balanceCollection.next().getLong(finalFilterIdName));
                        }
                    }
                }
            }
        } else if ("sim_vatinvoice".equals(entryName)) {
            DynamicObject setting = buildCommonRuleSetting(entryName, entryId, conditionjson);
            // Unlike the GL branches, the org id comes straight from the "orgid" parameter without
            // the "0" default, and the setting and period are set after construction.
            DataSourceQueryParamDTO dataSourceQueryParamDTO=new DataSourceQueryParamDTO(Long.valueOf((String) customParams.get("orgid")), entryName,"12","","","",null);
            dataSourceQueryParamDTO.setSetting(setting);
            dataSourceQueryParamDTO.setTaxperiod(taxperiod);
            dataSourceQueryParamDTO.setDraftPurpose(draftPurpose);
            simVatInvoiceStrategy.setParam(dataSourceQueryParamDTO);
            List<Map<String, Object>> groupByFieldsWithDetailList = simVatInvoiceStrategy.queryDialgo(filterList);
            for (Map<String, Object> ruleFetchMap : groupByFieldsWithDetailList) {
                if ("zzsybnsr".equals(customParams.get("taxPayerType"))){
                    if (!"0".equals(String.valueOf(ruleFetchMap.get("taxplan")))){
                        if(((String) ruleFetchMap.get("taxdimension")).contains("accountorg") && !accountorg.equals(String.valueOf(ruleFetchMap.get("accountorg")))) continue;
                    }
                }
                DataSet balanceCollection = (DataSet) ruleFetchMap.get("ruleListDetail");
                if (balanceCollection != null) {
                    // For general taxpayers whose setting table id equals this fixed id, the rows
                    // go through jzjtStrategy, keyed on id and maininvoiceid, with the rule's jzjt
                    // value (empty when there is no rule). The table id is the entityid parameter
                    // placed there by buildCommonRuleSetting.
                    if ("zzsybnsr".equals(taxPayerType) && ObjectUtils.isNotEmpty(dataSourceQueryParamDTO.getSetting().getDynamicObject("table"))
                            && "1835580761286481920".equals(dataSourceQueryParamDTO.getSetting().getDynamicObject("table").getString("id"))) {
                        balanceCollection = InvoiceTaskUtils.jzjtStrategy(balanceCollection,"id", "maininvoiceid", null != ruleObj?ruleObj.getString("jzjt"):"");
                    }
                    String finalFilterIdName = filterIdName.split(",")[0];
                    while (balanceCollection != null && balanceCollection.hasNext()) {
                        // If the first id field name starts with "item", the item-level id is
                        // collected; otherwise the header id is. This keeps the ids in line with
                        // the field the list filter uses.
                        detailIds.add(balanceCollection.next().getLong(finalFilterIdName.startsWith("item")?"itemid":"id"));
                    }
                    // This DataSet is closed by hand rather than by try-with-resources because
                    // jzjtStrategy may have replaced the variable with a new DataSet.
                    if (balanceCollection != null) {
                        balanceCollection.close();
                    }
                }
            }
        } else if ("sim_vatinvoice_vehicles".equals(entryName)){
            DynamicObject setting = buildCommonRuleSetting(entryName, entryId, conditionjson);
            DataSourceQueryParamDTO dataSourceQueryParamDTO=new DataSourceQueryParamDTO(Long.valueOf((String) customParams.get("orgid")), entryName,"12","","","",null);
            dataSourceQueryParamDTO.setSetting(setting);
            dataSourceQueryParamDTO.setTaxperiod(taxperiod);
            dataSourceQueryParamDTO.setDraftPurpose(draftPurpose);
            simVatInvoiceVehiclesStrategy.setParam(dataSourceQueryParamDTO);
            List<Map<String, Object>> groupByFieldsWithDetailList = simVatInvoiceVehiclesStrategy.queryDialgo(filterList);
            for (Map<String, Object> ruleFetchMap : groupByFieldsWithDetailList) {
                if ("zzsybnsr".equals(customParams.get("taxPayerType"))){
                    if (!"0".equals(String.valueOf(ruleFetchMap.get("taxplan")))){
                        if(((String) ruleFetchMap.get("taxdimension")).contains("accountorg") && !accountorg.equals(String.valueOf(ruleFetchMap.get("accountorg")))) continue;
                    }
                }
                String finalFilterIdName = filterIdName.split(",")[0];
                try (DataSet balanceCollection = (DataSet) ruleFetchMap.get("ruleListDetail")) {
                    if (balanceCollection != null) {
                        while (balanceCollection != null && balanceCollection.hasNext()) {
                            detailIds.add(balanceCollection.next().getLong(finalFilterIdName.startsWith("item")?"itemid":"id"));
                        }
                    }
                }
            }
        }
        else {

            // Any other entity goes through the default strategy inside an InvoiceContext. Its
            // parameters come from the rule object, and the tax rate and id field name are passed
            // to executeStrategy.
            InvoiceContext context = new InvoiceContext(defaultStraegy);
            DataSourceQueryParamDTO detailParam = new DataSourceQueryParamDTO
                    (Long.valueOf(orgid),ruleObj, null, null, null, null, null);
            detailParam.setDraftPurpose(draftPurpose);
            detailParam.setTaxperiod(taxperiod);
            defaultStraegy.setParam(detailParam);
            try (DataSet detailCollection = context.executeStrategy(ruleObj, filterList, taxRate, filterIdName, filterIdName, customParams)) {
                String finalFilterIdName = filterIdName.split(",")[0];
                while (detailCollection != null && detailCollection.hasNext()) {
                    detailIds.add(detailCollection.next().getLong(finalFilterIdName));
                }
            }
        }
        // Added to the list's own filter parameter, so paging, sorting and export all stay limited
        // to the collected ids.
        FilterParameter filterParameter = billlistap.getFilterParameter();
        filterParameter.getQFilters().add(new QFilter(filterIdName.split(",")[0], "in", detailIds));
        // Columns are rebuilt only when initialize reaches this point, that is, when a data source
        // id was given.
        billlistap.addCreateListColumnsListener(this);
    }

    /**
     * Applies only to general taxpayers ("zzsybnsr"). If a business dimension id is present, its
     * flex metadata and the data source's custom source build a row filter, which is added only
     * when it is not null.
     */
    private void addDimensionFilter(Map<String, Object> customParams, List<QFilter> filterList) {
        // 获取纳税人条件
        if ("zzsybnsr".equals(customParams.get("taxPayerType"))) {
            String detailid = (String)customParams.getOrDefault("detailid","0");
            String detailEntryName = (String) customParams.get("entityType");
            Long tableId = (Long) customParams.get("datasourceid");
            CustomSource customSource = TaxcCustomSourceDataServiceHelper.queryCustomSource(tableId);
            Object bizdimensionid = customParams.get("bizdimensionid");
            if(StringUtils.isNotBlank(bizdimensionid)){
                Map<String, Object> metaDataMap = FinanceSourceService.getMetaIdMapByFlex(Long.valueOf(bizdimensionid.toString()));
                QFilter filter = TaxcCustomSourceDataServiceHelper.getQfilterByDetailRow(customSource, TaxcCustomSourceDataServiceHelper.getMappingMeta(), metaDataMap);
                if(filter !=null ) filterList.add(filter);
            }
        }
    }

    /**
     * Builds an unsaved rule-template entry row shaped like a stored rule setting. Its "table" is
     * a DynamicObject on a fresh type with string name and id properties, plus the condition JSON.
     * Strategies read setting.table.id, and the invoice branch compares that id.
     */
    public DynamicObject buildCommonRuleSetting(String entryName, String entryId, String conditionjson) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("tctb_rule_template");
        DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
        DynamicObject setting = entryentity.addNew();
        // A new, empty type is created here, so the name and id properties are always added before
        // their values are set.
        DynamicObjectType dynamicObjectType = new DynamicObjectType();
        DynamicObject table = new DynamicObject(dynamicObjectType);
        if (!table.getDynamicObjectType().getProperties().containsKey("name")) {
            DynamicSimpleProperty property = new DynamicSimpleProperty("name", String.class, "");
            table.getDynamicObjectType().getProperties().add(property);
            table.set("name", entryName);
            DynamicSimpleProperty idProperty = new DynamicSimpleProperty("id", String.class, "");
            table.getDynamicObjectType().getProperties().add(idProperty);
            table.set("id", entryId);
        }
        setting.set("table", table);
        setting.set("conditionjson", conditionjson);
        return setting;
    }

    @Override
    public void registerListener(EventObject e) {
        BillList billlistap = this.getControl("billlistap");
        billlistap.addCreateListDataProviderListener(this);
        billlistap.addListRowSortListeners(this);
    }

    /**
     * Re-reads the entity name from the view parameters. RuleSettingUtils appends to filterList
     * the month-range filter on the date field named in fieldMap.
     */
    private void addDateFilter(Map<String, String> fieldMap, Date firstDateOfMonth, Date lastDateOfMonth, List<QFilter> filterList) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryName = (String) customParams.get("entityname");
        RuleSettingUtils.setDateFilter(fieldMap, entryName, firstDateOfMonth, lastDateOfMonth, filterList);

    }

    /**
     * Puts draftEntry and the tax org's related-organisation map for the month into the model.
     * NewRuleSettingUtils then appends the org filter for the entity.
     */
    private void addOrgFilter(TcvatEngineModel model, Map<String, String> fieldMap, Long datasourceid,Date start, Date end, List<QFilter> filterList) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entryName = (String) customParams.get("entityname");
        String startDate = (String) customParams.get("startDate");
        String endDate = (String) customParams.get("endDate");

        String taxperiod = (String) customParams.get("taxperiod");
        String draftEntry = (String) customParams.get("draftEntry");
        // Same fallback as in initialize, so the month computed here matches the start and end
        // dates passed in.
        taxperiod = taxperiod != null ? taxperiod : startDate; // 取税款属期始
        String orgid = (String) customParams.get("orgid");
        model.addCustom("draftEntry", draftEntry);
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(Collections.singletonList(Long.parseLong(orgid)), start, end);
        model.addCustom("OrgRelationMap", orgRelationMap);
        NewRuleSettingUtils.setFilter(null,fieldMap, model,filterList,taxperiod,entryName);
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        // Dimension mapping filter for VAT on this data source and org over the month. It is added
        // only for entities other than gl_balance and gl_voucher, and only when exitsNoDefault
        // returns true. Because && short-circuits, the helper is never called when the mapping
        // filter is null.
        QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(), datasourceid, Collections.singletonList(Long.valueOf(model.getOrgId())), firstDayOfMonth, lastDayOfMonth);
        if(mappingQfilter!=null && !"gl_balance".equals(entryName) && !"gl_voucher".equals(entryName)&& new DimensionServiceHelper().exitsNoDefault(datasourceid,Long.parseLong(model.getOrgId()),firstDayOfMonth,lastDayOfMonth)){
            filterList.add(mappingQfilter);
        }
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long datasourceid = (Long) customParams.get("datasourceid");
        if (datasourceid == null || datasourceid == 0) {
            return;
        }

        String amountName = (String) customParams.get("amountName");
        DynamicObjectCollection dataSource = ruleService.queryCustomSourceById(datasourceid);
        // 如果没有配置下钻字段，给个提示信息
        if (CollectionUtils.isNotEmpty(dataSource)) {
            // Existing columns are cleared first, so the sequence column is always the first
            // column and the configured fields follow in the data source's order.
            args.getListColumns().clear();
            ListColumn seqColumn = new ListColumn();
            seqColumn.setKey("seq");
            seqColumn.setListFieldKey("fseq");
            seqColumn.setUserConfigColumnSettings(null);
            seqColumn.setSeqColumnType("EntitySeq");
            seqColumn.setCaption(new LocaleString(ResManager.loadKDString("序号", "DraftAmountDetailFormPlugin_1", "taxc-tcvat")));
            args.getListColumns().add(seqColumn);
            for (DynamicObject object : dataSource) {
                String fieldName = object.getString("fieldname");
                String entityname = object.getString("entityname");
                MainEntityType det = (MainEntityType) MetadataServiceHelper.getDataEntityType(entityname);
                // 科目余额表的期间起始日期改按期间展示
                if("gl_balance".equals(entityname) && "period.begindate".equals(fieldName)){
                    fieldName = "period";
                }

                ListColumn o = new ListColumn();
                // A field found in the metadata but with a blank alias is skipped. A field that is
                // not found (null) still gets a plain ListColumn.
                DynamicProperty property = (DynamicProperty) det.getAllFields().get(fieldName);
                if (property != null && StringUtils.isBlank(property.getAlias())) {
                    continue;
                }
                // Decimal fields show zero values instead of blanks; flex fields need a
                // FlexListColumn to render.
                if (property instanceof DecimalProp) {
                    o = new DecimalListColumn();
                    ((DecimalListColumn) o).setZeroShow(true);
                } else if (property instanceof FlexProp) {
                    o = new FlexListColumn();
                } else if (property instanceof BasedataProp) {
                    // Base-data fields are shown through the referenced entity's name property.
                    // For example, if that property is "name", field "org" becomes "org.name", and
                    // the key and highlighting then compare against the longer path.
                    fieldName = fieldName + "." + ((BasedataEntityType) MetadataServiceHelper.getDataEntityType(((BasedataProp) property).getBaseEntityId())).getNameProperty();
                }
                o.setCaption(new LocaleString(object.getString("bizsubname")));
                o.setKey(fieldName);
                o.setListFieldKey(fieldName);
                // The amount column is highlighted. For gl_balance amounts starting with "begin",
                // the matching "end" field is highlighted too: amountName "beginlocal" also
                // highlights "endlocal". A null amountName makes mark false.
                boolean mark = "gl_balance".equals(entityname) && StringUtils.startsWith(amountName, "begin");
                if (StringUtils.equals(fieldName, amountName) || (mark && amountName.replace("begin","end").equals(fieldName))) {
                    o.setBackColor("#DCFAE4");
                }
                // The column's context names only its own field, so each column loads just that
                // field.
                o.setContext(new ListColumnContext(Collections.singletonList(fieldName), false));
                o.setUserConfigColumnSettings(null);
                args.getListColumns().add(o);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前规则的“数据源”未配置“下钻展示字段”，如需下钻展示明细，请前往“税务云>基础设置>数据源配置”选择需下钻展示的字段。", "DraftAmountDetailFormPlugin_2", "taxc-tcvat"));
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {

    }

    @Override
    public void accept(ListRowSortEvent evt) {
        evt.getSource();

    }

    /**
     * Replacing a strategy takes effect at the next initialize, because each branch calls setParam
     * on whichever instance the field holds.
     */
    public void setSimVatInvoiceStrategy(SimVatInvoiceStrategy simVatInvoiceStrategy) {
        this.simVatInvoiceStrategy = simVatInvoiceStrategy;
    }

    public void setGlBalanceStrategy(GLBalanceStrategy glBalanceStrategy) {
        this.glBalanceStrategy = glBalanceStrategy;
    }

    public void setGlVoucherStrategy(GLVoucherStrategy glVoucherStrategy) {
        this.glVoucherStrategy = glVoucherStrategy;
    }

    public void setDefaultStraegy(DefaultStraegy defaultStraegy) {
        this.defaultStraegy = defaultStraegy;
    }

    public void setSimVatInvoiceVehiclesStrategy(SimVatInvoiceVehiclesStrategy simVatInvoiceVehiclesStrategy) {
        this.simVatInvoiceVehiclesStrategy = simVatInvoiceVehiclesStrategy;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("export".equals(e.getOperateKey())) {
            exportList();
        }

    }

    /**
     * The file name defaults to a fixed label. When caption and startDate are both present, it
     * becomes "caption (start~end)" using the view's startDate and endDate parameters. The export
     * covers the list as currently shown.
     */
    private void exportList() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String exprotFileName = ResManager.loadKDString("取数金额下钻明细", "DraftAmountDetailFormPlugin_3", "taxc-tcvat");
        if (EmptyCheckUtils.isNotEmpty(customParams.get("caption")) && EmptyCheckUtils.isNotEmpty(customParams.get("startDate"))) {
            exprotFileName = String.format(ResManager.loadKDString("%1$s（%2$s~%3$s）", "DraftAmountDetailFormPlugin_4", "taxc-tcvat"), customParams.get("caption").toString(), customParams.get("startDate"), customParams.get("endDate"));
        }
        ExportExcelUtils.exportList(getView(), exprotFileName);
    }

    /**
     * Getter and setter for the rule service used by initialize and createListColumns; a
     * replacement applies to later calls.
     */
    public RuleService getRuleService() {
        return ruleService;
    }

    public void setRuleService(RuleService ruleService) {
        this.ruleService = ruleService;
    }
}
