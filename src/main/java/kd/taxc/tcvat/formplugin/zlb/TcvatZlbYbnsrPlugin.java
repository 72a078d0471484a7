/*
 * Embeds two child forms in containers of this page and fills summary fields from the data the
 * declaration form leaves in the parent page cache. On creation it always opens the declaration
 * draft in "taxamountcalc". It opens the multi-dimension declaration in "dimensionform" only when
 * the draft service returns a positive plan id for the parent's org and period. Each child's page
 * id is cached, the declaration's in the parent's page cache and the multi-dimension one in this
 * view's cache, so tabSelected reopens a child only when its cached id is blank. clientCallBack
 * recomputes the totals and, for "sjjt" drafts that are not read-only, writes a sum back through
 * ZlbService.
 */
package kd.taxc.tcvat.formplugin.zlb;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.zlb.ZlbService;

public class TcvatZlbYbnsrPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Key of the tab control; registerListener attaches this plugin to it, so tabSelected fires
     * when its tabs change.
     */
    private static final String TABAP = "tabap";
    private final TcvatDraftService tcvatDraftService = new TcvatDraftService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给页签添加值变化事件
        addTabSelectListener(this, TABAP);
    }

    /**
     * Takes any number of tab keys and skips a key whose control getControl returns as null, so a
     * missing tab is ignored rather than failing.
     */
    private void addTabSelectListener(TabSelectListener form, String... tabName) {
        for (int i = 0; i < tabName.length; i++) {
            Tab tab = this.getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        this.getView().getParentView().getPageCache().put("zlbpageid", this.getView().getPageId());
        // 加载增值税申报底稿页面
        openDeclareForm(params);

        DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
        Date skssqq = (Date) this.getView().getParentView().getModel().getValue("skssqq");
        Date skssqz = (Date) this.getView().getParentView().getModel().getValue("skssqz");
        // With no org the id is 0, so the multi-dimension form is neither opened nor shown.
        // Otherwise the plan is looked up by templatetype, org id, the formatted period dates and
        // draftpurpose. String.valueOf turns a missing param into the text "null".
        Long accrualplanId = null == org ? Long.valueOf(0L) : tcvatDraftService.getTaxPlan(String.valueOf(params.get("templatetype")), org.getString("id"),
                DateUtils.format(skssqq), DateUtils.format(skssqz), String.valueOf(params.get("draftpurpose")));
        // Only a strictly positive plan id counts; 0 or a negative id hides the multi-dimension
        // container.
        boolean fwdzlb = accrualplanId.compareTo(0L) > 0;
        if (fwdzlb) {// 存在应计计划时加载多维表
            openMultiDeclareForm(params);
        }
        // 控制多维表显示与否
        this.getView().setVisible(fwdzlb, "dimensionform");
    }

    /**
     * 加载申报底稿
     *
     * @param params 传参
     */
    public void openDeclareForm(Map<String, Object> params) {
        // The flags go into the passed map itself, so the caller's map also holds them after this
        // call.
        FormShowParameter formShowParameter = new FormShowParameter();
        // 显示预警
        params.put("needwarn", "true");
        params.put("needremark", "false");
        params.put("ParentCache", "true");
        params.put("changedsave", "false");
        formShowParameter.setCustomParams(params);
        formShowParameter.setFormId("bdtaxr_declare_old");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("taxamountcalc");
        // The page id is read before showForm and stored under "declarepageid" in the parent
        // cache, the key tabSelected checks before reopening this form.
        String pageid = formShowParameter.getPageId();
        IPageCache parCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        parCache.put("declarepageid", pageid);

        this.getView().showForm(formShowParameter);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // The cell values come from the parent view's page cache, the same cache that holds
        // "declarepageid".
        IPageCache pageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        Map<String, String> dataResult = CacheUtils.getInstance().getDataResult(pageCache);
        //销售额合计
        BigDecimal xsehj = ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_ybnsr#5#ybxm", "tcvat_zlb_ybnsr#5#jzjtxm");
        this.getModel().setValue("xsehj", xsehj);
        //销项税额合计
        this.getModel().setValue("xxsehj", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_ybnsr#8#ybxm", "tcvat_zlb_ybnsr#8#jzjtxm"));
        //进项税额合计
        this.getModel().setValue("jxsehj", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_ybnsr#9#ybxm", "tcvat_zlb_ybnsr#9#jzjtxm"));
        //进项税额转出
        this.getModel().setValue("jxsezc", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_ybnsr#10#ybxm", "tcvat_zlb_ybnsr#10#jzjtxm"));
        // jjdjse and jzse use the keys numbered 19 and 24 in the same way.
        this.getModel().setValue("jjdjse", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_ybnsr#19#ybxm", "tcvat_zlb_ybnsr#19#jzjtxm"));
        this.getModel().setValue("jzse", ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_ybnsr#24#ybxm", "tcvat_zlb_ybnsr#24#jzjtxm"));
        // 本期应补（退）税额
        BigDecimal ynse = ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_ybnsr#29#ybxm", "tcvat_zlb_ybnsr#29#jzjtxm");
        this.getModel().setValue("ynse", ynse);
        //税负率(本期应补退税额/本期销项销售额合计-免税销售额)
        BigDecimal sfl = BigDecimalUtil.divideObject(ynse.multiply(new BigDecimal(100)),
                xsehj.subtract(BigDecimalUtil.toBigDecimal(dataResult.get("tcvat_zlb_ybnsr#4#ybxm"))), 2);
        // The rate is ynse × 100 divided by (xsehj minus the value at key #4#ybxm), to 2 decimals.
        // For example, ynse 13, xsehj 150 and 50 at key 4 give 1300 / 100 = 13.00, shown as
        // "13.00%". When divideObject returns null the text is "0.00%".
        this.getModel().setValue("sfl", null == sfl ? "0.00%" : sfl.toPlainString() + "%");

        ZlbService.calcTotalAmount(dataResult, "tcvat_zlb_ybnsr#5#ybxm");
        String draftpurpose = (String) this.getView().getFormShowParameter().getCustomParam("draftpurpose");
        Object viewParam = this.getView().getFormShowParameter().getCustomParam("readonly");
        // Writing back needs draftpurpose "sjjt" and a readonly param other than the string
        // "true". The check is String.equals, so only the exact string "true" blocks it.
        if (!"true".equals(viewParam) && "sjjt".equals(draftpurpose)) {
            //回写计提应纳税额
            String templatetype = (String) this.getView().getFormShowParameter().getCustomParam("templatetype");
            BigDecimal jtynsesum = ZlbService.calcYbnsrSjjtYnseSum(dataResult);
            // Org id and period come from this form's custom params as strings, not from the
            // parent model that afterCreateNewData reads.
            String orgid = (String) this.getView().getFormShowParameter().getCustomParam("orgid");
            String skssqq = (String) this.getView().getFormShowParameter().getCustomParam("skssqq");
            String skssqz = (String) this.getView().getFormShowParameter().getCustomParam("skssqz");
            ZlbService.updateJtynse(draftpurpose, templatetype, jtynsesum, orgid, skssqq, skssqz);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // "taxamountcalc" checks the parent-cache key. Any other tab key is treated as the
        // multi-dimension tab and checks this view's own cache.
        if ("taxamountcalc".equals(evt.getTabKey())) {
            IPageCache parCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
            String pageId = parCache.get("declarepageid");
            if (StringUtils.isBlank(pageId)) {
                openDeclareForm(params);
            }
        } else {
            String pageId = this.getView().getPageCache().get("multideclarereportpageid");
            if (StringUtils.isBlank(pageId)) {
                openMultiDeclareForm(params);
            }
        }
    }

    /**
     * Builds a DeclareRequestModel for the org and period in the parent model, serialises it and
     * embeds bdtaxr_declare_multi in "dimensionform". When org is null it shows an error and
     * returns before caching a page id, so a later tab selection tries again.
     */
    private void openMultiDeclareForm(Map<String, Object> params) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        Map<String, String> businessMap = buildBusinessParams(params);
        requestModel.getBusinessMap().putAll(businessMap);
        requestModel.setModelId(MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSCOO1.getModel()));
        DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
        if (null == org) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "TcvatZlbYbnsrPlugin_0", "taxc-tcvat", new Object[0]));
            return;
        }
        Date skssqq = (Date) this.getView().getParentView().getModel().getValue("skssqq");
        Date skssqz = (Date) this.getView().getParentView().getModel().getValue("skssqz");
        // A missing draftpurpose defaults to "nssb", which picks the plain multi template. Every
        // other value, for example "sjjt", picks draft_zzsybnsr_sjjt_multi.
        String draftPurpose = String.valueOf(params.getOrDefault("draftpurpose", "nssb"));
        String zlbTemplateType = "nssb".equals(draftPurpose) ? "draft_zzsybnsr_multi" : "draft_zzsybnsr_sjjt_multi";
        // When a declaration main record exists for this table, org, template type and period, its
        // id goes into the request so that record is opened.
        DynamicObject dyo = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSCOO1.getDeclareMainTable(), org.getLong("id"), zlbTemplateType, DateUtils.format(skssqq), DateUtils.format(skssqz), null);
        if (null != dyo) {
            requestModel.setId(dyo.getLong("id"));
        }
        requestModel.setOrgId(org.getLong("id"));
        requestModel.setTemplateType(zlbTemplateType);
        // operation defaults to "view" and is cast to String, so a non-String value in params
        // would throw ClassCastException.
        requestModel.setOperation((String) params.getOrDefault("operation", "view"));
        requestModel.setSkssqq(DateUtils.format(skssqq));
        requestModel.setSkssqz(DateUtils.format(skssqz));
        // 底稿不存在，拉取系统计算金额
        requestModel.setRefresh(null == dyo);
        Map<String, Object> extendParms = buildExtendParams(params);
        requestModel.setExtendParams(extendParms);

        Map<String, Object> requestModelParam = new HashMap<>(8);
        // The whole request travels as one JSON string under "declareRequestData", the only custom
        // param of the child form.
        requestModelParam.put("declareRequestData", SerializationUtils.toJsonString(requestModel));

        FormShowParameter param = new FormShowParameter();
        param.setFormId("bdtaxr_declare_multi");
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("dimensionform");
        // The page id is cached before showForm, so a tab selection made while the form loads
        // finds it and does not open a second copy.
        String pageid = param.getPageId();
        this.getView().getPageCache().put("multideclarereportpageid", pageid);

        param.setCustomParams(requestModelParam);
        this.getView().showForm(param);
        this.getView().updateView("dimensionform");
    }

    /**
     * 构建扩展参数
     *
     * @param params 传参
     * @return 扩展参数
     */
    public Map<String, Object> buildExtendParams(Map<String, Object> params) {
        // Copies six keys unchanged; an absent key is stored as a null value, unlike
        // buildBusinessParams.
        Map<String, Object> extendParms = new HashMap<>(8);
        extendParms.put("skssqq", params.get("skssqq"));
        extendParms.put("skssqz", params.get("skssqz"));
        extendParms.put("draftpurpose", params.get("draftpurpose"));
        extendParms.put("taxPayerType", params.get("taxPayerType"));
        extendParms.put("draftnumber", params.get("draftnumber"));
        extendParms.put("deadLine", params.get("deadLine"));
        return extendParms;
    }

    /**
     * 构建业务参数
     *
     * @param params 传参
     * @return 业务参数
     */
    public Map<String, String> buildBusinessParams(Map<String, Object> params) {
        // Every value becomes a String. A key absent from params becomes "", and other values go
        // through String.valueOf.
        Map<String, String> businessMap = new HashMap<>(12);
        businessMap.put("sbbid", String.valueOf(params.getOrDefault("sbbid", "")));
        businessMap.put("draftpurpose", String.valueOf(params.getOrDefault("draftpurpose", "")));
        businessMap.put("taxPayerType", String.valueOf(params.getOrDefault("taxPayerType", "")));
        businessMap.put("zlbid", String.valueOf(params.getOrDefault("zlbid", "")));
        businessMap.put("templatetype", String.valueOf(params.getOrDefault("templatetype", "")));
        return businessMap;
    }
}
