/*
 * Drives a tabbed summary form: it picks which tabs are visible, embeds a child form in each tab,
 * fills summary totals and a head/branch tax split, and feeds risk warnings to a custom control.
 * afterCreateNewData sets tab visibility from the taxPayerType, prelevyrate and draftpurpose
 * parameters. It then either recalculates through a strategy or saves risk results, and loads the
 * current tab's child page. tabSelected and showFormInnerTabPage share page-cache keys
 * "loadtb-<tab>" and "zlbChanged" to decide between reactivating a loaded child and rebuilding it.
 * clientCallBack reads the data result from the root page's cache, or queries and caches it, then
 * derives the model fields. customEvent only handles opening a risk result form.
 */
package kd.taxc.tcvat.formplugin.zlb;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.bdtaxr.common.declare.service.DeclareService;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.zlb.ZlbService;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.common.util.CommonFacility;

import org.apache.commons.collections4.MapUtils;

/**
 * Registers itself as the listener of the "tabap" tab control, so every tab switch reaches
 * tabSelected.
 */
public class TcvatZlbYbnsrYbhzPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final Log LOGGER = LogFactory.getLog(TcvatZlbYbnsrYbhzPlugin.class);

    private static final String TABAP = "tabap";
    /**
     * Entity summed per org row when the cached prelevyrate is "3", split by declaretype into the
     * zjg and fzjg fields.
     */
    private static final String TCVAT_ZLB_YZ_APPORTION = "tcvat_zlb_yz_apportion";
    /**
     * Entity whose ynse column is summed into the branch amount when the cached prelevyrate is "1"
     * or "2".
     */
    private static final String TCVAT_ZLB_APPORTBILL = "tcvat_zlb_apportbill";

    /**
     * Maps a tab key to the form id of the child page embedded in that tab; showFormInnerTabPage
     * uses the tab key both as the lookup key here and as the container target key.
     */
    public static final Map<String, String> tabToPageMap = new HashMap<String, String>() {{
        put("taxcalculatetable", "tcvat_ybhz_tax_claculate");   // 各品目税额计算
        put("taxassigntable", "tcvat_ybhz_tax_assign");        // 分 机构/某机构 一般计税法税款分配
        put("taxapportiontable", "tcvat_ybhz_tax_apportion");     // 分机构简易计税法应纳税额计算
        put("taxapportiontable3", "tcvat_ybhz_yz_apportion");     // 预征分摊
        put("fjsfassigntable", "tcvat_fjsffp_declare");
    }};
    /**
     * Key of the custom control that showRiskControl fills with the risk warning payload.
     */
    public static String CUSTOM_CONTROL = "customcontrolap";

    /**
     * One instance per plugin; refreshData overwrites its org, dates, taxpayer type and
     * prelevyrate before asking for a strategy, so no values carry over between refreshes.
     */
    private final DraftDto draftDto = new DraftDto();
    private final DraftService draftService = new DraftService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addTabSelectListener(this, TABAP);
    }

    /**
     * Tab names that resolve to no control are skipped, so a form without one of the named tabs
     * registers nothing for it.
     */
    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        for (int i = 0; i < tabName.length; i++) {
            Tab tab = (Tab) getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }
    }
    /**
     * The event args arrive as a JSON string and are parsed into a map; any failure, whether
     * parsing, a non-string "data" value or the jump itself, is logged and swallowed.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        try {
            String args = e.getEventArgs();
            String eventName = e.getEventName();
            Map<String, Object> argsMap = (Map<String, Object>) SerializationUtils.fromJsonString(args, Map.class);
            // Only the "jumptotctrcrisk" event is acted on; its "data" entry is taken as the risk
            // result id.
            if ("jumptotctrcrisk".equals(eventName)) {
                String tctrcResultId = (String) argsMap.get("data");
                jumpToTctrcRisk(tctrcResultId);
            }
        } catch (Exception ex) {
            LOGGER.error(ex);
        }
    }

    private void jumpToTctrcRisk(String tctrcResultId) {
        FormShowParameter param = TaxDeclarePluginService.jumpToTctrcRiskParam(tctrcResultId);
        // When the service builds no parameter for the id, no form is opened.
        if (param == null) {
            return;
        }
        getView().showForm(param);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
            // 动态加载对应的二级子页面
            showFormInnerTabPage(evt.getTabKey());
    }

    /**
     * 加载对应的二级子页面
     *
     * @param tbName
     */
    private void showFormInnerTabPage(String tbName) {
        // The cache key is per tab and holds the page id of the child form last embedded in that
        // tab.
        String flag = "loadtb-" + tbName;
        String id = getPageCache().get(flag);
        String zlbChanged = getPageCache().get("zlbChanged");
        // 加载过 再次切换时直接激活而不是重新加载
        if (id != null && zlbChanged == null){
            getView().sendFormAction(getView().getView(id));
        } else{
            // 首次加载子页面
            FormShowParameter parameter = new FormShowParameter();
            // The page id is read before showForm so that the same id can be stored under the
            // tab's key once the form is shown.
            String pageId = parameter.getPageId();
            parameter.setFormId(tabToPageMap.get(tbName));  // 设置要打开的页面表单ID
            // 设置标签名称
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(tbName);
            FormShowParameter upStepParameter = getView().getFormShowParameter();
            parameter.setCustomParam("orgid", upStepParameter.getCustomParam("orgid"));
            // Both "orgid" and "org" on the child receive the parent's "orgid" value.
            parameter.setCustomParam("org", upStepParameter.getCustomParam("orgid"));
            parameter.setCustomParam("readonly", upStepParameter.getCustomParam("readonly"));
            parameter.setCustomParam("status", upStepParameter.getCustomParam("status"));
            parameter.setCustomParam("deadLine", upStepParameter.getCustomParam("deadLine"));
            String skssqq = (String) upStepParameter.getCustomParam("skssqq");
            parameter.setCustomParam("skssqq", skssqq);
            String skssqz = (String) upStepParameter.getCustomParam("skssqz");
            parameter.setCustomParam("skssqz", skssqz);
            // The key changes case here: the parent's "taxPayerType" is passed on as
            // "taxpayertype".
            parameter.setCustomParam("taxpayertype", upStepParameter.getCustomParam("taxPayerType"));
            parameter.setCustomParam("declaremap", upStepParameter.getCustomParam("declaremap"));
            parameter.setCustomParam("prelevyrate", upStepParameter.getCustomParam("prelevyrate"));
            parameter.setCustomParam("draftpurpose", upStepParameter.getCustomParam("draftpurpose"));
            // hzfs and declaretype come from the parent view's page cache, not from this form's
            // parameters, and are null when there is no parent view.
            parameter.setCustomParam("hzfs", getFromParentCache("hzfs"));
            parameter.setCustomParam("declaretype", getFromParentCache("declaretype"));

            getView().showForm(parameter);
            getPageCache().put(flag, pageId);
            // Removing the flag after one rebuild means only the next tab shown gets rebuilt;
            // later switches to other already loaded tabs reactivate their cached pages.
            getPageCache().remove("zlbChanged");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Tab tab = (Tab) getControl(TABAP);
        Object taxPayerType = getView().getFormShowParameter().getCustomParam("taxPayerType");
        // Example: taxPayerType "zzsybnsr_yz_zjg" with prelevyrate "3" shows only
        // taxapportiontable3 of the three apportion/assign tabs; any other prelevyrate shows
        // taxapportiontable instead.
        if ("zzsybnsr_yz_zjg".equals(taxPayerType)) {
            Object prelevyrate = getView().getFormShowParameter().getCustomParam("prelevyrate");
            if("3".equals(prelevyrate)){
                getView().setVisible(Boolean.FALSE, "taxassigntable", "taxapportiontable");
                getView().setVisible(Boolean.TRUE, "taxapportiontable3");
            } else {
                getView().setVisible(Boolean.FALSE, "taxassigntable","taxapportiontable3");
                getView().setVisible(Boolean.TRUE, "taxapportiontable");
            }
        } else if ("zzsybnsr_hz_zjg".equals(taxPayerType)) {
            // This type hides the panel flexpanelap51 as well as all three assign/apportion tabs.
            getView().setVisible(Boolean.FALSE, "flexpanelap51", "taxassigntable", "taxapportiontable","taxapportiontable3");
        } else {
            // Every other taxpayer type shows only the taxassigntable tab of the three.
            getView().setVisible(Boolean.FALSE, "taxapportiontable","taxapportiontable3");
            getView().setVisible(Boolean.TRUE, "taxassigntable");
        }
        String refresh = (String) getView().getFormShowParameter().getCustomParam("refresh");
        String draftPurpose = (String) getView().getFormShowParameter().getCustomParam("draftpurpose");
        String orgId = (String) getView().getFormShowParameter().getCustomParam("orgid");
        String startdate = (String) getView().getFormShowParameter().getCustomParam("skssqq");
        String enddate = (String) getView().getFormShowParameter().getCustomParam("skssqz");

        // The refresh and risk-saving step runs before the sjjt check, so the check below
        // overrides the visibility chosen above.
        refreshData(getView().getFormShowParameter().getCustomParams(), refresh, draftPurpose);

        if("sjjt".equals(draftPurpose)){
            // A draft with purpose "sjjt" hides all three assign/apportion tabs, whatever the
            // taxpayer type chose.
            getView().setVisible(Boolean.FALSE,"taxassigntable","taxapportiontable","taxapportiontable3");
        }

        //是否显示分机构附加税费分配表
        DynamicObject templateObj = MultiDiTemplateHelper.getTemplateByConfig(MultiTableEnum.TSCOO1.getModelId(), "draft_zzsybnsr_ybhz_fjsffp", orgId, DateUtils.stringToDate2(startdate),
                DateUtils.stringToDate2(enddate));
        // The surcharge allocation tab needs all three conditions: parent cache declaretype "2",
        // parent cache hzfs "2" and a matching template configured for the org and period.
        boolean show = ("2".equals(getFromParentCache("declaretype")))
                && "2".equals(getFromParentCache("hzfs")) && templateObj != null;

        if("zzsybnsr_ybhz".equals(taxPayerType)){
            // For this type, a false show also hides taxassigntable, overriding the earlier branch
            // that showed it.
            getView().setVisible(show, "taxassigntable","fjsfassigntable");
        }else{
            getView().setVisible(false, "fjsfassigntable");
        }
        // 进入窗体首次加载 加载当前页签的二级页面
        showFormInnerTabPage(tab.getCurrentTab());
        //风控
        showRiskControl(this.getView().getFormShowParameter().getCustomParams());
        // 同时加载税款分配和附加税费分配页面
        if (show) {
            // If the current tab is one of these two, its key is already cached and "zlbChanged"
            // was just removed, so the repeat call only reactivates that page.
            showFormInnerTabPage("taxassigntable");
            showFormInnerTabPage("fjsfassigntable");
        }
    }

    /**
     * 刷新总览表数据，非刷新时保存风控结果
     *
     * @param customParams 标识Map
     * @param refresh      刷新标识
     */
    private void refreshData(Map<String, Object> customParams, String refresh, String draftPurpose) {
        String orgId = (String) customParams.get("orgid");
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        String templateType = (String) customParams.get("templatetype");
        // Only the exact string "true" triggers recalculation; a null or any other value takes the
        // risk-saving branch.
        if (StringUtil.isNotBlank(refresh) && refresh.equals("true")) {
            String taxPayerType = (String) customParams.get("taxPayerType");
            String prelevyrate = (String) customParams.get("prelevyrate");
            // A blank org id is sent to the strategy lookup as 0.
            draftDto.setOrgId(StringUtils.isBlank(orgId) ? 0L : Long.parseLong(orgId));
            draftDto.setStartDate(DateUtils.stringToDate2(startdate));
            draftDto.setEndDate(DateUtils.stringToDate2(enddate));
            draftDto.setTaxPayerType(taxPayerType);
            draftDto.setPrelevyrate(prelevyrate);
            // The strategy is chosen from the values just placed in draftDto, so they must be set
            // before this call.
            TcvatStrategy strategy = TcvatDraftService.getStrategy(draftDto);

            try {
                // Calculation runs against the root page's cache from getCache; errors are logged
                // and not rethrown, so the form still opens.
                strategy.calculate(orgId, startdate, enddate, templateType, getCache());
            } catch (Exception e) {
                LOGGER.error("TcvatZlbYbnsrYbhzPlugin -> 刷新总览表出错", e);
            }
        } else {
            // Only the "nssb" and "sjjt" purposes map to a template type; for any other purpose no
            // risk result is queried or saved.
            String zlbsbbTemplateType = null;
            if("nssb".equals(draftPurpose)){
                zlbsbbTemplateType = "draft_zzsybnsr_ybhz";
            }else if("sjjt".equals(draftPurpose)){
                zlbsbbTemplateType = "draft_zzsybnsr_ybhz_sjjt";
            }
            if (zlbsbbTemplateType != null) {
                List<Map<String, String>> tctrcResult = new DeclareService().queryTctrcResult(orgId, zlbsbbTemplateType, startdate, enddate);
                String sbbid = "0";

                String draftId = (String) customParams.get("draftId");
                // Risk results are saved against the draft table derived from the draft purpose
                // and the "draftId" parameter.
                draftService.saveRiskItem(DraftService.getDraftTable(draftPurpose), draftId, sbbid, null, tctrcResult, 1);
            }
        }
    }




    /**
     * 传递参数到风险控制器中
     *
     * @param customParams
     */
    public void showRiskControl(Map<String, Object> customParams) {
        String draftPurpose = (String) customParams.get("draftpurpose");
        String orgId = (String) customParams.get("orgid");
        final Map<String, Object> map = new HashMap<>(16);
        // With a null org id or the literal string "null", the payload carries only an empty
        // riskwarning list plus the two fixed entries below.
        if (!(orgId == null || "null".equals(orgId))) {
            String draftId = (String) customParams.get("draftId");
            Map<String, List<Map<String, String>>> riskInfo = draftService.queryRiskInfo(draftId, DraftService.getDraftTable(draftPurpose));
            // When no risk info is found, riskwarning, tctrcwarning and haslicense are all left
            // out of the payload.
            if (riskInfo != null) {
                List<Map<String, String>> checkFormulaList = riskInfo.getOrDefault("riskwarning", new ArrayList<>());
                List<Map<String, String>> tctrcwarningList = riskInfo.getOrDefault("tctrcwarning", new ArrayList<>());
                map.put("riskwarning", checkFormulaList);
                map.put("tctrcwarning", tctrcwarningList);
                boolean isnothaslicense = LicenseCheckServiceHelper.check(orgId, null, "tctrc");
                // A true result from the license check is sent as haslicense "0" and false as "1".
                map.put("haslicense", isnothaslicense ? "0" : "1");
            }
        } else {
            map.put("riskwarning", new ArrayList<>());
        }
        // The current time makes each payload differ from the previous one, even when the warnings
        // are unchanged.
        map.put("timeMillis", System.currentTimeMillis());

        map.put("onlyRiskWarning", "1");
        CustomControl control = (CustomControl) getControl(CUSTOM_CONTROL);
        control.setData(map);
    }

    /**
     * With a "rootPageId" parameter, the root view's page cache is returned, so this form and the
     * strategy share one cache; without it, this form's own cache is used.
     */
    private IPageCache getCache(){
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String parentpageId = (String) customParams.get("rootPageId");
        IPageCache pageCache = null;
        if (StringUtils.isNotEmpty(parentpageId)) {
            IFormView parentView = getView().getView(parentpageId);
            pageCache = (IPageCache) parentView.getService(IPageCache.class);
        } else {
            pageCache = this.getPageCache();
        }
        return pageCache;
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        IPageCache pageCache = getCache();
        // A non-empty cached result is reused as is; only a null or empty one triggers the queries
        // below.
        Map<String, String> dataResult = CacheUtils.getInstance().getDataResult(pageCache);
        FormShowParameter upStepParameter = getView().getFormShowParameter();
        if (dataResult == null || dataResult.isEmpty()) {
            // 查询取数
            Object draftpurpose = getView().getFormShowParameter().getCustomParams().get("draftpurpose");
            // Defaults to the ordinary template; the "sjjt" purpose switches to its own template
            // type.
            String templateType = "draft_zzsybnsr_ybhz";
            if("sjjt".equals(draftpurpose)){
                templateType = "draft_zzsybnsr_ybhz_sjjt";
            }
            // 保存原始模板类型
            String originaltype = (String) this.getView().getFormShowParameter().getCustomParams().get("templatetype");
            // The incoming "templatetype" is saved as "originaltype" in the shared cache before
            // any query runs.
            pageCache.put("originaltype", originaltype);
            // 如果是一般纳税人，调用计算结果接口取数
            Map<String, String> map = CommonFacility.queryYbnsrData((String) upStepParameter.getCustomParam("orgid"), templateType,
                    (String) upStepParameter.getCustomParam("skssqq"), (String) upStepParameter.getCustomParam("skssqz"));
            // The calculation-result query is preferred; only when it returns nothing does the
            // formula service compute the values from the template.
            if (MapUtils.isNotEmpty(map)) {
                dataResult = map;
            } else {
                // 接口取不到数据时使用底稿取数
                dataResult = FormulaService.query(pageCache, templateType, (String) upStepParameter.getCustomParam("orgid"),
                        (String) upStepParameter.getCustomParam("skssqq"), (String) upStepParameter.getCustomParam("skssqz"), false);
            }
            // 将查询结果存入缓存
            CacheUtils.getInstance().setDataAndOrginalResult(pageCache, dataResult);
        }

        // 计算xsehj并赋值
        BigDecimal xsehj = ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#5#ybxm", "tcvat_zlb_zzsybnsr_ybhz#5#jzjtxm");
        this.getModel().setValue("xsehj", xsehj);
        this.getModel().setValue("xxsehj", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#8#ybxm", "tcvat_zlb_zzsybnsr_ybhz#8#jzjtxm"));
        this.getModel().setValue("jxsehj", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#9#ybxm", "tcvat_zlb_zzsybnsr_ybhz#9#jzjtxm"));
        this.getModel().setValue("jxsezc", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#10#ybxm", "tcvat_zlb_zzsybnsr_ybhz#10#jzjtxm"));
        this.getModel().setValue("jjdjse", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#19#ybxm", "tcvat_zlb_zzsybnsr_ybhz#19#jzjtxm"));
        this.getModel().setValue("jzse", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#24#ybxm", "tcvat_zlb_zzsybnsr_ybhz#24#jzjtxm"));
        BigDecimal ynse = ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#29#ybxm", "tcvat_zlb_zzsybnsr_ybhz#29#jzjtxm");
        this.getModel().setValue("ynse", ynse);
        // 计算税负率
        BigDecimal sfl = BigDecimalUtil.divideObject(ynse.multiply(new BigDecimal(100)), xsehj.subtract(BigDecimalUtil.toBigDecimal(dataResult.get("tcvat_zlb_zzsybnsr_ybhz#4#ybxm"))), 2);
        // A null from the division is shown as "0.00%" instead of being left empty.
        this.getModel().setValue("sfl", null == sfl? "0.00%" : sfl.toPlainString() + "%");

            // 按预征率汇总总机构、分支机构税额
             Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
             // The org id parameter must be numeric here, unlike refreshData, which accepts a
             // blank one.
             long orgid = Long.parseLong((String) customParams.get("orgid"));
            Date skssqq = DateUtils.stringToDate2((String) customParams.get("skssqq"));
            Date skssqz = DateUtils.stringToDate2((String) customParams.get("skssqz"));
         // prelevyrate is read from the shared page cache, not from the form parameters. "3" uses
         // the per-org apportion rows, "1" or "2" uses the apportionment bill sum, and anything
         // else, including null, uses the assignment entity.
         if ("3".equals(pageCache.get("prelevyrate"))) {
                QFilter filter = new QFilter("org", "=", orgid)
                        .and(new QFilter("startdate", "=", skssqq))
                         .and(new QFilter("enddate", "=", skssqz));
                DynamicObjectCollection list = QueryServiceHelper.query(TCVAT_ZLB_YZ_APPORTION,
                         "suborg,levelname,declaretype,normaltaxsale,normaltaxamount,simpletaxamount,totaltaxamount",
                         new QFilter[]{filter},
                         "declaretype desc"); // 按declaretype降序
         // If the query returns null, zjg and fzjg keep their earlier values.
         if (null != list) {
                    BigDecimal zjgTax = BigDecimal.ZERO;
                     BigDecimal fzTax = BigDecimal.ZERO;
                     for(DynamicObject obj : list){
                         // Rows with declaretype "2" count toward zjg and all others toward fzjg.
                         // Each amount is rounded to 2 places half-up before adding, so 10.005
                         // contributes 10.01.
                         if("2".equals(obj.getString("declaretype"))){
                         zjgTax = zjgTax.add(obj.getBigDecimal("totaltaxamount").setScale(2, RoundingMode.HALF_UP));
                         } else {
                         fzTax = fzTax.add(obj.getBigDecimal("totaltaxamount").setScale(2, RoundingMode.HALF_UP));
                     }
                 }
                 this.getModel().setValue("zjg", zjgTax);
                 this.getModel().setValue("fzjg", fzTax);
                 }
              }else if(!"1".equals(pageCache.get("prelevyrate")) && !"2".equals(pageCache.get("prelevyrate"))){
                  QFilter orgFilter = new QFilter("org", "=", orgid);
                  QFilter SkssqFilter = new QFilter("startdate", "=", skssqq)
                          .and(new QFilter("enddate", "=", skssqz));
                  // The "sjjt" purpose reads the assignment rows from its own entity.
                  String entityName = "tcvat_ybhz_zlb_jgfpb";
                  if("sjjt".equals(upStepParameter.getCustomParam("draftpurpose"))){
                      entityName = "tcvat_ybhz_zlb_jgfpb_jt";
                  }
                  DynamicObject[] assignCollection = BusinessDataServiceHelper.load(entityName, "id,org,xssr,fpbl,fpse,jzjtxssr,jzjtfpbl,jzjtfpse,ysfwxssr,ysfwfpbl,ysfwfpse," +
                          "ysfwjzjtxssr,ysfwjzjtfpbl,ysfwjzjtfpse,pbsehj,suborgname,startdate,enddate,suborg,declaration,seqx", new QFilter[]{orgFilter, SkssqFilter});
                  // One-element arrays let the lambda below accumulate totals, because it cannot
                  // reassign local variables.
                  BigDecimal[] zjg = {BigDecimal.ZERO};
                  BigDecimal[] fzjg = {BigDecimal.ZERO};
                  Arrays.stream(assignCollection).forEach(assign -> {
                      // Each row adds four allocated amounts: fpse, jzjtfpse, ysfwfpse and
                      // ysfwjzjtfpse. Rows whose declaration is "2" go to zjg and all others to
                      // fzjg.
                      if ("2".equals(assign.getString("declaration"))) {
                          zjg[0] = zjg[0].add(assign.getBigDecimal("fpse")
                                  .add(assign.getBigDecimal("jzjtfpse"))
                                  .add(assign.getBigDecimal("ysfwfpse"))
                                  .add(assign.getBigDecimal("ysfwjzjtfpse")));
                      } else {
                          fzjg[0] = fzjg[0].add(assign.getBigDecimal("fpse")
                                  .add(assign.getBigDecimal("jzjtfpse"))
                                  .add(assign.getBigDecimal("ysfwfpse"))
                                  .add(assign.getBigDecimal("ysfwjzjtfpse")));
                      }
                  });
                  this.getModel().setValue("zjg", zjg[0]);
                  this.getModel().setValue("fzjg", fzjg[0]);
        }else{
                   QFilter filter = new QFilter("org", "=", orgid)
                            .and(new QFilter("startdate", "=", skssqq))
                            .and(new QFilter("enddate", "=", skssqz));
                   // Recomputes the same row 29 total already used for ynse.
                   BigDecimal ynsehj = ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#29#ybxm", "tcvat_zlb_zzsybnsr_ybhz#29#jzjtxm");
                    // Sums ynse over every apportionment bill row for the org and period. When no
                    // row comes back, the branch amount stays zero.
                    DynamicObject yzseObj = QueryServiceHelper.queryOne(TCVAT_ZLB_APPORTBILL, "sum(ynse) as yzse", new QFilter[]{filter});
                    BigDecimal fjg = BigDecimal.ZERO;
                     if(yzseObj != null){
                           fjg = yzseObj.getBigDecimal("yzse");
                     }
                // The head office gets the remainder. Example: ynsehj 1000 with a branch sum of
                // 300 gives zjg 700 and fzjg 300.
                BigDecimal zjg = ynsehj.subtract(fjg);
                this.getModel().setValue("zjg", zjg);
                this.getModel().setValue("fzjg", fjg);
            }

        // Risk warnings are pushed again so the control reflects the state after the data load.
        showRiskControl(getView().getFormShowParameter().getCustomParams());
        // sjjt 草稿非只读时回写应纳税额合计
        String draftpurpose = (String) getView().getFormShowParameter().getCustomParam("draftpurpose");
        // The write-back runs only for an editable "sjjt" draft; a readonly parameter of exactly
        // "true" skips it.
        if (!"true".equals(getView().getFormShowParameter().getCustomParam("readonly"))
                && "sjjt".equals(draftpurpose)) {
            String templatetype = (String) getView().getFormShowParameter().getCustomParam("templatetype");
            // The total to write back comes from calcHzSjjtYnseSum over the same data result used
            // for the fields above.
            BigDecimal jtynsesum = ZlbService.calcHzSjjtYnseSum(dataResult);
            String orgidStr = (String) getView().getFormShowParameter().getCustomParam("orgid");
            String skssqqStr = (String) getView().getFormShowParameter().getCustomParam("skssqq");
            String skssqzStr = (String) getView().getFormShowParameter().getCustomParam("skssqz");
            ZlbService.updateJtynse(draftpurpose, templatetype, jtynsesum, orgidStr, skssqqStr, skssqzStr);
        }
    }

    /**
     * Returns null when this form has no parent view, which afterCreateNewData's "2" comparisons
     * treat as not matching.
     */
    public String getFromParentCache(String key) {
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return null;
        }
        return parentView.getPageCache().get(key);
    }
}
