/*
 * Drives the declaration display form, where each tab page key maps to a form id shown inside that
 * tab, and DeclareShowService does the actual switching using that map. When new data is created,
 * the model is filled from the custom parameters. If an "orgid" is present, the toolbar visibility
 * is set and an organization check runs: the zero-declare variant or the normal one, chosen by a
 * system parameter. A failed check can hide tabs and forces the first tab. Clicks on tab keys and
 * tab selection events both go through the same map. The print operation opens a separate print
 * form.
 */
package kd.taxc.tcvat.formplugin.declare;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.tcvat.business.service.declare.DeclareShowService;

public class DeclareShowPlugin extends AbstractFormPlugin implements TabSelectListener {
    
    // 存储页签与页签显示页面的关系
    private final static Map<String, String> NSRXXPageMap=new HashMap<>(16);
    
    static {
        NSRXXPageMap.put("tabpageap1", "bdtaxr_declare");
        NSRXXPageMap.put("tabpageap2", "tcvat_taxdata_tab");

        NSRXXPageMap.put("tabpageap3", "tcvat_history_policy");
        NSRXXPageMap.put("tabpageap4", "tcvat_n_rule_query");

    }
    
    @Override
    public void registerListener(EventObject e) {
        // Listeners are added for every tab key, and click() uses the same key list to filter
        // events.
        this.addClickListeners(DeclareShowService.getTabKeys());
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DeclareShowService.initBaseData(customParams, this.getModel());
        // orgid为空时直接返回，不进行控制
        if(customParams.get("orgid") == null){
            return;
        }
        // The toolbar is hidden by default and shown again only when "checkisopenbyworkflow"
        // renders as the text "false". A Boolean false also matches, because toString() gives
        // "false".
        this.getView().setVisible(false, "toolbarap1");
        if(customParams.containsKey("checkisopenbyworkflow") && "false".equals(customParams.get("checkisopenbyworkflow").toString())) {
            this.getView().setVisible(true, "toolbarap1");
        }
        // "orgid" must be a String that holds a long. For example "1001" parses to 1001L, while a
        // non-numeric value throws before any check runs.
        boolean zeroDeclareParameter = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", Long.parseLong((String)customParams.get("orgid")));
        boolean  checkResult;
        if(zeroDeclareParameter){
            checkResult=OrgCheckUtil.zeroDeclareCheck(this.getView(), (String) customParams.get("orgid"), "tcvat", TaxAppEnum.getEnumInstanceByAppid("tcvat").getCategoryCode());
        }else {
             checkResult=OrgCheckUtil.check(this.getView(), (String) customParams.get("orgid"), "tcvat", TaxAppEnum.getEnumInstanceByAppid("tcvat").getCategoryCode());
        }
        if(!checkResult){
            // 校验不通过时，按数据类型控制申报相关页签的显示，并切换到第一个页签
            this.getView().setVisible(!"3".equals(customParams.get("datatype")),"tabpageap2","tabpageap3","tabpageap4");
            DeclareShowService.setActiveTab("tabpageap1",this.getView(),NSRXXPageMap);
        }
        
    }

    /**
     * 处理打印操作，打开申报表打印页面
     * @param args 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("print".equals(key)) {
            final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Map<String, Object> params = new HashMap<>();
            FormShowParameter showParameter = new FormShowParameter();
            // The template id comes from the page cache, while the other print parameters are
            // copied from this form's custom parameters.
            params.put("templateId", this.getPageCache().get("templateid"));
            params.put("templateType", customParams.get("templateType"));
            params.put("sbbid", customParams.get("sbbid"));
            // "declareRequest" is passed only when the source value exists and is not empty, so
            // the print form may receive no request data at all.
            if (customParams.containsKey("declareRequestData") && ObjectUtils.isNotEmpty(customParams.get("declareRequestData"))) {
                params.put("declareRequest", customParams.get("declareRequestData"));
            }
            showParameter.setFormId("bdtaxr_declare_print");
            // Setting the parent page id links the new print tab to this view.
            showParameter.setParentPageId(this.getView().getPageId());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParams(params);
            this.getView().showForm(showParameter);
        }
    }
    
    @Override
    public void click(EventObject evt) {
        
        String key = ((Control) evt.getSource()).getKey();
        // Clicks on controls other than the tab keys are ignored here.
        if (Arrays.asList(DeclareShowService.getTabKeys()).contains(key)) {
            DeclareShowService.setActiveTab(key, this.getView(),NSRXXPageMap);
        }
    }

    
    /**
     * Tab切换事件，用于在点击tab时切换不同的页面
     *
     * @param event 事件
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        
        String currentTabKey = event.getTabKey();
        DeclareShowService.showTab(currentTabKey,this.getView(),NSRXXPageMap);
    }
    
    
}
