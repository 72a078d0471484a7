/*
 * Drives a tabbed form for selecting summary-declaration accounts. After new data is created, it
 * sets which tabs and buttons are visible. This depends on the custom show parameters, the
 * taxpayer type, the rules of every organization with a summary policy confirmation in the period,
 * and whether matching jzjtjxse records exist. It then loads the page of the current tab. Each tab
 * switch updates the fast-setting button, shows that tab's page, and writes the tab's name into
 * the parent view's page cache. The fast-setting button opens the rule configuration for the
 * organization stored in that parent cache.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.account.AccountSelectFormService;
import kd.taxc.tcvat.business.service.account.hzsb.HzAccountSelectFormService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.common.enums.TaxdataTabEnum;

public class HzAccountSelectFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static Log logger = LogFactory.getLog(HzAccountSelectFormPlugin.class);
    private static final String TABAP = "tabap";
    private final static String BTN_FASTSETTING = "btnfastsetting";
    private final static String BTN_FASTSETTING_AP = "vectorap";

    private HzAccountSelectFormService hzAccountSelectFormService = new HzAccountSelectFormService();
    /**
     * Filled in afterCreateNewData with the organization and the day-bounded tax period, then used
     * to query policy confirmations.
     */
    private DraftDto draftDto = new DraftDto();

    /**
     * Resolved lazily by getParentPageCache and reused afterwards. It stays null while the view
     * has no parent.
     */
    private IPageCache parentPageCache;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addTabSelectListener(this, TABAP);
        this.addClickListeners(BTN_FASTSETTING);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        // The organization comes from the parent page cache, not from this form's own parameters.
        // Rule configuration is opened with ruletype "private".
        if (source instanceof Button && ((Button) source).getKey().equals(BTN_FASTSETTING)) {
            IPageCache parentPageCache = getParentPageCache();
            String orgid = parentPageCache.get("orgid");
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("orgid", orgid);
            customParams.put("ruletype", "private");
            PageShowCommon.showForm(ShowType.MainNewTabPage, "tcvat_rule_configs", this.getView(), customParams, this);

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getView().setVisible(false, "flexpanelap");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Copies taxPayerType into the lowercase key "taxpayertype" before the parameters go to
        // DraftMetaDataDTO.getMetaDataByCustomParam.
        customParams.put("taxpayertype", customParams.get("taxPayerType"));
        DraftMetaDataDTO metaDataDTO = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        getView().setVisible(true, BTN_FASTSETTING, BTN_FASTSETTING_AP);
        // "readonly" must be present as a Boolean, because it is unboxed directly. Read-only forms
        // hide fast setting; other forms show it only when there is no "from" parameter.
        boolean readonly = (boolean) customParams.get("readonly");
        if (readonly)
            this.getView().setVisible(false, BTN_FASTSETTING, BTN_FASTSETTING_AP);
        else
            this.getView().setVisible(customParams.get("from") == null, BTN_FASTSETTING, BTN_FASTSETTING_AP);

        //hzzzs不展示预缴税额
        if ("zzsybnsr_ybhz".equals(customParams.get("taxPayerType")) || "zzsybnsr_yz_zjg".equals(customParams.get("taxPayerType")) || "zzsybnsr_hz_zjg".equals(customParams.get("taxPayerType"))) {
            getView().setVisible(false, "fzprepay");
            getView().setVisible(false, "income");
        }
        // 获取汇总纳税相关信息
        draftDto.setOrgId(Long.parseLong(customParams.get("orgid").toString()));
        draftDto.setStartDate(DateUtils.getDayFirst(DateUtils.stringToDate((String) customParams.get("skssqq"))));
        draftDto.setEndDate(DateUtils.getDayLast(DateUtils.stringToDate((String) customParams.get("skssqz"))));
        DynamicObjectCollection collection = hzAccountSelectFormService.queryYbhzPolicyConfirm(draftDto);
        // Duplicate orgids keep their first hzdeclaretype, and only the keys are used afterwards.
        // Example: rows (1,A), (1,B), (2,C) give {1=A, 2=C}, so orgList is [1, 2].
        Map<String, String> declareMap = collection.stream().collect(Collectors.toMap(o -> o.getString("orgid"), o -> o.getString("hzdeclaretype"), (k1, k2) -> k1));
        List<Long> orgList = declareMap.keySet().stream().map(s -> Long.valueOf(s)).collect(Collectors.toList());
        String rulePurpose = (String) customParams.get("rulePurpose");
        Map<RuleTypeEnum, List<DynamicObject>> rules = RuleUtils.getSharingAndOrgRules(orgList, RuleTypeEnum.ALL, "ybnsr", rulePurpose);
        // An empty rule map hides four tabs. In a non-empty map, DIFF, ROLL_OUT, REDUCE and DEDUCT
        // are read without a null check, while PERPRE is checked.
        if (rules.isEmpty()) {
            getView().setVisible(false, "diff", "rollout", "taxreduction", "perpre");
        } else {
            getView().setVisible((rules.get(RuleTypeEnum.DIFF).size() > 0), "diff");
            getView().setVisible((rules.get(RuleTypeEnum.ROLL_OUT).size() > 0), "rollout");
            getView().setVisible((rules.get(RuleTypeEnum.REDUCE).size() > 0), "taxreduction");
            List<DynamicObject> deduct = rules.get(RuleTypeEnum.DEDUCT);
            // "deduct" shows only for purpose "sjjt" when deduct rules exist. "deduction" shows
            // for any other purpose. "waitdeduction" shows when some deduct rule's type number
            // starts with "VAT_JXDK_DDK_".
            getView().setVisible(("sjjt".equals(metaDataDTO.getDraftPurpose()) && deduct.size() > 0), "deduct");
            getView().setVisible(!"sjjt".equals(metaDataDTO.getDraftPurpose()), "deduction");
            getView().setVisible(deduct.stream().anyMatch(o -> o.getString("deducttype.number").startsWith("VAT_JXDK_DDK_")), "waitdeduction");
            getView().setVisible(rules.get(RuleTypeEnum.PERPRE) != null && rules.get(RuleTypeEnum.PERPRE).size() > 0, "perpre");
        }

        // The "decrease" tab is hidden only when deductionrate is exactly "N"; a missing value
        // keeps it visible.
        getView().setVisible(!"N".equals(customParams.get("deductionrate")), "decrease");
        Boolean existRecord = getJzjtJxseTabVisible(customParams, metaDataDTO);
		getView().setVisible(existRecord, "jzjtjxse");
        //加载当前页签
        Tab tab = this.getControl(TABAP);
        // The current tab's page is loaded here because the first tab raises no select event. Its
        // name is also recorded in the parent cache.
        if (null != tab) {
            AccountSelectFormService.showPage("HzAccountSelectFormPlugin", this.getView(), this.getPageCache(), tab.getCurrentTab());
            setParenCache(tab.getCurrentTab());
        }
    }

    private Boolean getJzjtJxseTabVisible(Map<String, Object> customParams, DraftMetaDataDTO metaDataDTO) {
        try {
            String accountMetaDataName = metaDataDTO.getJzjtjxse().getAccountMetaDataName();
            String taxPayerType = metaDataDTO.getTaxPayerType();
            // The query matches the full taxpayer type and the same type with "zzs" removed. For
            // example, "zzsybnsr" matches both "zzsybnsr" and "ybnsr".
            QFilter payerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(taxPayerType, taxPayerType.replace("zzs", "")));
            Date startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
            Date endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
            String deadline = (String) customParams.get("deadLine");
            // Unlike draftDto, these dates are not widened to day bounds. Records match when their
            // startdate lies between skssqq and skssqz inclusive, with the same org and deadline.
            QFilter skssqqzFilter =  new QFilter("startdate", ">=", startDate).and(new QFilter("startdate", "<=", endDate));
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) customParams.get("orgid")));
            QFilter deadlineFilter = new QFilter("deadline", "=", deadline);
            return QueryServiceHelper.exists(accountMetaDataName, new QFilter[]{orgFilter, skssqqzFilter, payerTypeFilter, deadlineFilter});
        } catch (Exception e) {
            // Any failure, such as missing metadata or an unparsable orgid, is logged, and the
            // method falls through to TRUE so the tab stays visible.
            logger.error(e);
        }
        return Boolean.TRUE;
    }


    /**
     * 添加tab页签监听
     */
    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        // Tab keys that have no control on this form are skipped silently.
        for (int i = 0; i < tabName.length; i++) {
            Tab tab = this.getControl(tabName[i]);
            if (tab != null)
                tab.addTabSelectListener(form);
        }
    }

    /**
     * The order is: update fast-setting visibility for the new tab, show its page, then record its
     * name in the parent cache.
     */
    public void tabSelected(TabSelectEvent evt) {
        AccountSelectFormService.setVisibleForFastSetting(this.getView(), evt.getTabKey());
        AccountSelectFormService.showPage("HzAccountSelectFormPlugin", this.getView(), this.getPageCache(), evt.getTabKey());
        setParenCache(evt.getTabKey());
    }

    /**
     * 将当前页签名写入父窗口缓存
     */
    private void setParenCache(String sheetName) {
        IPageCache parentPageCache = getParentPageCache();
        if (parentPageCache != null) {
            // Stores the display name that TaxdataTabEnum maps from the tab key, not the raw key.
            // Nothing is written when there is no parent view.
            parentPageCache.put("sheetName", TaxdataTabEnum.getNameByValue(sheetName));
        }

    }

    private IPageCache getParentPageCache() {
        // The parent's page cache is looked up once and cached in the field. Later calls reuse it
        // even if the parent view changes.
        if (parentPageCache == null && this.getView().getParentView() != null) {
            parentPageCache = this.getView().getParentView().getService(IPageCache.class);
        }
        return parentPageCache;
    }
}
