/*
 * Drives the tabbed selection form for tax drafts. It decides whether the fast-setting buttons
 * show, opens or refreshes the sub-form behind each tab, and offers helpers for the
 * policy-confirmation lookup, deduction-tab visibility and field-name building. showPage and
 * showPopPage map a plugin type and tab key to a form id through SelectTabConstant, then pass it
 * to showFormInnerTabPage. That method keeps the opened page id in the page cache under "loadtb-"
 * plus the container key. The first call for a container opens the form with parameters taken from
 * the parent view, and later calls reuse the cached page.
 */
package kd.taxc.tcvat.business.service.account;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.common.constant.SelectTabConstant;

public class AccountSelectFormService
{
    private static final String BTN_FASTSETTING = "btnfastsetting";

    private static final String BTN_FASTSETTING_AP = "vectorap";

    public static void setVisibleForFastSetting(IFormView getView, String tabKey) {
        Map<String, Object> customParams = getView.getFormShowParameter().getCustomParams();
        Object from = customParams.get("from");
        // The readonly parameter is unboxed directly, so it must be present as a Boolean; a null
        // value would throw here.
        boolean readonly = (boolean) customParams.get("readonly");
        if(readonly){
            //只读下不展示快速设置按钮
            getView.setVisible(false, new String[]{BTN_FASTSETTING, BTN_FASTSETTING_AP});
            return;
        }
        // Any non-null from value, whatever it holds, hides the buttons just as read-only mode
        // does.
        if (from != null) {
            getView.setVisible(false,new String[]{BTN_FASTSETTING, BTN_FASTSETTING_AP});
            return;
        }
        // Only these eight tab keys show the fast-setting buttons; every other tab hides them.
        if ("ybhz_income".equals(tabKey) || "income".equals(tabKey) || "rollout".equals(tabKey) || "diff".equals(tabKey) || "taxreduction".equals(tabKey) || "fzprepay".equals(tabKey) || "waitdeduction".equals(tabKey) || "perpre".equals(tabKey)) {
            getView.setVisible(true,new String[]{BTN_FASTSETTING, BTN_FASTSETTING_AP});
        }else{
            getView.setVisible(false,new String[]{BTN_FASTSETTING, BTN_FASTSETTING_AP});
        }
    }
    public static void showPage(String type, IFormView getView, IPageCache pageCache, String tabKey) {
        Map<String,String> selectPageTypeMap = (Map<String,String>)SelectTabConstant.getBranchPluginTab().get(type);
        // The tab key both picks the target form here and names the container the form opens into.
        String targetPage = selectPageTypeMap.get(tabKey);
        showFormInnerTabPage(type, getView, pageCache, targetPage, tabKey);
    }

    /**
     * 日志详情弹出div加载器
     * @param type
     * @param getView
     * @param pageCache
     * @param tabKey
     */
    public static void showPopPage(String type, IFormView getView, IPageCache pageCache, String tabKey) {
        Map<String,String> selectPageTypeMap = (Map<String,String>)SelectTabConstant.getBranchPluginTab().get(type);
        String targetPage = selectPageTypeMap.get(tabKey);
        // All tabs except record share the single detail container. Once a detail page is cached,
        // later tabs refresh that same page rather than opening their own form.
        showFormInnerTabPage(type, getView, pageCache, targetPage, "record".equals(tabKey)?tabKey:"detail");
    }

    /**
     * 展示不同的业务取数页面
     * @param getView
     * @param pageCache
     * @param pageName
     * @param tbName
     */
    private static void showFormInnerTabPage(String type,IFormView getView, IPageCache pageCache ,String pageName,String tbName)
    {
        // The cache key is tied to the container, not the form, so one cached page id stands for
        // whatever was first opened there.
        String flag = "loadtb-"+tbName;
        String id = pageCache.get(flag);
        if (id == null)
        {
            FormShowParameter parameter = new FormShowParameter();
            // The page id is read from the new parameter before showing, and that same id is
            // cached so the next call can find the view.
            String pageId = parameter.getPageId();
            parameter.setFormId(pageName);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(tbName);
            FormShowParameter upStepParameter = getView.getFormShowParameter();
            parameter.getCustomParams().putAll(upStepParameter.getCustomParams());
            String skssqq = (String) upStepParameter.getCustomParam("skssqq");
            String skssqz = (String) upStepParameter.getCustomParam("skssqz");
            parameter.setCustomParam("taxpayertype",upStepParameter.getCustomParam("taxPayerType"));
            // Types outside the four account-select types take this branch. The four edit types
            // get the parent's custom parameters as a whole, and any other type gets taxperiod
            // plus the period as startDate and endDate.
            if(!"AccountSelectFormPlugin".equals(type) && !"BranchAccountSelectFormPlugin".equals(type) && !"HzAccountSelectFormPlugin".equals(type) && !"SmallScaleAccountSelectFormPlugin".equals(type)) {
                if("EditSelectFormPlugin".equals(type) || "Hz_EditSelectFormPlugin".equals(type) || "Small_EditSelectFormPlugin".equals(type) || "Yjskb_EditSelectFormPlugin".equals(type)) {
                    parameter.setCustomParams(upStepParameter.getCustomParams());
                }
                else {
                    parameter.setCustomParam("taxperiod",upStepParameter.getCustomParam("taxperiod"));
                    parameter.setCustomParam("startDate",upStepParameter.getCustomParam("skssqq"));
                    parameter.setCustomParam("endDate",upStepParameter.getCustomParam("skssqz"));
                }
            }else {
                parameter.setCustomParam("declaremap",upStepParameter.getCustomParam("declaremap"));
                // With no draft number passed, the draft for this org and taxpayer template whose
                // period covers skssqq is looked up. orgid must be a numeric string for
                // Long.valueOf.
                if (null==upStepParameter.getCustomParam("draftnumber")) {
                    //没有草稿号时按组织和期间查询草稿号
                    QFilter filterList = new QFilter("org","=", Long.valueOf((String) upStepParameter.getCustomParam("orgid"))).and(new QFilter("startdate","<=", DateUtils.stringToDate(skssqq))).and(new QFilter("enddate",">=", DateUtils.stringToDate(skssqq))).and(new QFilter("templatetype","=", "draft_"+upStepParameter.getCustomParam("taxPayerType")));
                    DynamicObject object = QueryServiceHelper.queryOne("tcvat_query_ybnsr", "billno", new QFilter[] { filterList });
                    if(null != object){
                        // Writing the found number back into the parent's parameters lets later
                        // tab openings skip this query.
                        upStepParameter.getCustomParams().put("draftnumber",object.getString("billno"));
                    }
                }
                parameter.setCustomParam("draftnumber",upStepParameter.getCustomParam("draftnumber"));
                // The drafttype passed on is the target form id itself.
                parameter.setCustomParam("drafttype",pageName);
                parameter.setCustomParam("startDate",upStepParameter.getCustomParam("skssqq"));
                parameter.setCustomParam("endDate",upStepParameter.getCustomParam("skssqz"));
            }
            parameter.getCustomParams().put("caption",upStepParameter.getCaption());
            getView.showForm(parameter);
            pageCache.put(flag,pageId);
        }else
        {
            // On a repeat visit, non-edit pages are refreshed so they reload data, while edit
            // pages keep their current state. In both cases the cached view is then sent through
            // sendFormAction.
            if(!"EditSelectFormPlugin".equals(type) && !"Hz_EditSelectFormPlugin".equals(type) && !"Small_EditSelectFormPlugin".equals(type) && !"Yjskb_EditSelectFormPlugin".equals(type)){
                getView.getView(id).invokeOperation("refresh");
            }
            getView.sendFormAction(getView.getView(id));
        }
    }

    public DynamicObject queryPolicyConfirm(Map<String, Object> customParams, DraftMetaDataDTO metaDataDTO){
        // Reads org and period from the custom parameters and fixes the taxpayer qualification to
        // zzsybnsr.
        return queryPolicyConfirm((String) customParams.get("orgid"), (String) customParams.get("skssqq"), (String) customParams.get("skssqz"),
                metaDataDTO.getDraftPurpose(), "zzsybnsr", metaDataDTO.getPolicyConfirm().getAccountMetaDataName()
        );
    }
    public DynamicObject queryPolicyConfirm(String orgId, String skssqq, String skssqz, String draftPurpose, String taxplayeraptitude, String policyConfirmMetaName) {
        //获取税款所属起止日
        QFilter orgidFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        Date lastMonthLastDay = DateUtils.stringToDate(skssqz);
        Date lastMonthFirstDay = DateUtils.stringToDate(skssqq);
        // Both bounds are inclusive, so a record whose report period falls anywhere from skssqq to
        // skssqz matches. loadSingle returns one record with all fields.
        QFilter reportPeriodFilter = (new QFilter("reportperiod", ">=", lastMonthFirstDay)).and(new QFilter("reportperiod", "<=", lastMonthLastDay));
        QFilter taxPayerTypeFilter = new QFilter("taxplayeraptitude", "=", taxplayeraptitude);
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", draftPurpose);
        return BusinessDataServiceHelper.loadSingle(policyConfirmMetaName, MetadataUtil.getAllFieldToQuery(policyConfirmMetaName),
                new QFilter[]{orgidFilter, reportPeriodFilter, taxPayerTypeFilter,draftPurposeFilter});
    }

    public boolean isVisibleDeductTab(JSONArray deduct) {
        if (null == deduct) {
            return false;
        }
        // The tab shows if at least one entry's deducttype number starts with VAT_JXDK_DDK_. An
        // empty array yields false, as a null one does.
        return deduct.stream().filter(o->{
            return ((JSONObject)o).getJSONObject("deducttype").getString("number").startsWith("VAT_JXDK_DDK_");
        }).count() > 0;
    }

    public String adapt(Map<String, Object> customParams) {
        //有抵减类型时拼接到字段名后
        String fieldName = (String) customParams.get("fieldName");
        Object deductiontype = customParams.get("deductiontype");
        if (deductiontype == null) {
            return fieldName;
        }
        // For example, fieldName amount with deductiontype 2 gives amount2.
        return fieldName.concat(deductiontype.toString());
    }
}
