/*
 * Chooses which pop-up page to show inside a tabbed edit dialog, based on the taxpayer type and
 * the selected tab. showPage runs once after data creation for the tab that is current at that
 * moment, and again each time the user switches tabs. Every call passes the view, the page cache
 * and a page key to AccountSelectFormService.showPopPage. The key is "record" when that tab is
 * selected; otherwise it is the field name from the custom parameters.
 */
package kd.taxc.tcvat.formplugin.account;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tcvat.business.service.account.AccountSelectFormService;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 *
 * 编辑弹框
 */
public class EditSelectFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final String TABAP = "tabap";
    /**
     * Taxpayer types in this set are routed to the "Hz_EditSelectFormPlugin" variant.
     */
    private static final Set<String> HZ_TAXPAYER_TYPE = Sets.newHashSet(
            "zzsybnsr_yz_zjg",
            "zzsybnsr_ybhz",
            "zzsybnsr_hz_zjg");
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, tabSelected is never called and the page would not follow tab
        // switches.
        this.addTabSelectListener(this, TABAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Tab tab = (Tab) this.getControl(TABAP);
        // When the form has no "tabap" control, no page is shown at creation.
        if (null != tab) {
            this.showPage(tab.getCurrentTab());
        }
    }

    private void showPage(String currentTab) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String fieldName = (String) customParams.get("fieldName");
        // For the wait-deduction and input-split drafts listed here, the field name is forced to
        // "waitdeduction". For example, updateDraft "tcvat_input_deduct_split" with any fieldName
        // gives the key "waitdeduction" unless the "record" tab is selected.
        if ("tcvat_wait_deduct_summary".equals(customParams.get("updateDraft"))
                || "tcvat_hz_wait_deduct_sum".equals(customParams.get("updateDraft"))
                || "tcvat_waitdeduct_sum_sjjt".equals(customParams.get("updateDraft"))
                || DraftConstant.YBHZ_HZ_WAIT_DEDUCT_SUM_SJJT.equals(customParams.get("updateDraft"))
                || "tcvat_input_deduct_split".equals(customParams.get("updateDraft"))
                || "tcvat_inpudeduct_split_jt".equals(customParams.get("updateDraft"))) {
            fieldName = "waitdeduction";
        }
        Object taxpayerType = customParams.get("taxpayertype");
        // A taxpayer type that is missing or matches none of the branches falls through to the
        // default "EditSelectFormPlugin". For example, "zzsxgmnsr" selects
        // "Small_EditSelectFormPlugin", and "zzsybnsr_ybhz" selects "Hz_EditSelectFormPlugin".
        if(HZ_TAXPAYER_TYPE.contains(taxpayerType)){
            AccountSelectFormService.showPopPage("Hz_EditSelectFormPlugin", this.getView(), this.getPageCache(), "record".equals(currentTab) ? currentTab : fieldName);
        } else if("zzsyjskb".equals(taxpayerType)){
            AccountSelectFormService.showPopPage("Yjskb_EditSelectFormPlugin", this.getView(), this.getPageCache(), "record".equals(currentTab) ? currentTab : fieldName);
        } else if ("zzsxgmnsr".equals(taxpayerType)) {
            AccountSelectFormService.showPopPage("Small_EditSelectFormPlugin", this.getView(), this.getPageCache(), "record".equals(currentTab) ? currentTab : fieldName);
        } else {
            AccountSelectFormService.showPopPage("EditSelectFormPlugin", this.getView(), this.getPageCache(), "record".equals(currentTab) ? currentTab : fieldName);
        }
    }

    /**
     * Attaches the listener to each named tab. Names with no matching control are skipped without
     * error.
     */
    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        for (int i = 0; i < tabName.length; i++) {
            Tab tab = (Tab) this.getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        this.showPage(evt.getTabKey());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }
}
