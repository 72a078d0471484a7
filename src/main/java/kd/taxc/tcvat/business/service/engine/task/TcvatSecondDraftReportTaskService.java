/*
 * Adds VAT-specific steps to the base second-draft report task service. For the
 * "runEngineBeforeNextStep" operation, it builds a DraftDto from the request, picks a strategy and
 * runs calculate, then afterCalculate, against a page cache keyed by pageId. On save, once the
 * base save succeeds, it finds the multi-archive declaration page opened from the levy-rate page.
 * It then invokes that page plugin's saveClick by reflection so the table is saved in the same
 * action. Both paths locate form plugins by scanning the view's plugin proxy.
 */
package kd.taxc.tcvat.business.service.engine.task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.AbstractDraftPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.task.impl.SecondDraftReportTaskService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

public class TcvatSecondDraftReportTaskService extends SecondDraftReportTaskService {

    private static final Log logger = LogFactory.getLog(TcvatSecondDraftReportTaskService.class);

    /**
     * Used only by beforeSave to look up the tax plan id; it is protected, so subclasses can
     * supply another instance.
     */
    protected TcvatDraftService tcvatDraftService = new TcvatDraftService();

    @Override
    public BaseResult execute(String operateKey, Map<String, Object> params) {
        // The base execute runs for every operation; its result is replaced only for
        // runEngineBeforeNextStep. A null operateKey throws here.
        BaseResult baseResult = super.execute(operateKey, params);

        if (operateKey.equals("runEngineBeforeNextStep")) {
            baseResult = this.runEngineBeforeNextStep(params);
        }

        return baseResult;
    }

    /**
     * Dates are parsed for the dto, but the strategy calls receive the original strings from
     * params.
     */
    private BaseResult runEngineBeforeNextStep(Map<String, Object> params) {
        DraftDto draftDto = new DraftDto();
        //组织
        String orgId = (String) params.get("orgid");
        String orgName = (String) params.get("orgname");
        //开始时间
        String startdate = (String) params.get("startdate");
        //结束时间
        String enddate = (String) params.get("enddate");
        //纳税人身份类型
        String taxpayertype = (String) params.get("taxpayertype");
        //征收率
        String prelevyrate = (String) params.get("prelevyrate");
        //草稿用途 计算还是申报
        String draftpurpose = (String) params.get("draftpurpose");
        //工具包模板类型
        String templateType = (String) params.get("templateType");
        //dto
        draftDto.setOrgId(null == orgId ? 0L : Long.parseLong(orgId));
        draftDto.setStartDate(DateUtils.stringToDate2(startdate));
        draftDto.setEndDate(DateUtils.stringToDate2(enddate));
        draftDto.setTaxPayerType(taxpayertype);
        draftDto.setDraftPurpose(draftpurpose);
        draftDto.setPrelevyrate(prelevyrate);

        TcvatStrategy strategy = TcvatDraftService.getStrategy(draftDto);

        // The head-office template is calculated as the ybhz summary template.
        if ("draft_zzsybnsr_hz_zjg".equals(templateType)) {
            templateType = "draft_zzsybnsr_ybhz";
        }

        String pageId = (String) params.get("pageId");
        // Builds a new cache object over pageId through an overridable hook, so the strategy reads
        // and writes that page's cached data.
        IPageCache pageCache = this.createPageCache(pageId);
        //计算
        try  {
            // Checked throwables are wrapped in RuntimeException. afterCalculate runs only when
            // calculate returned normally.
            strategy.calculate(orgId, startdate, enddate, templateType, pageCache);
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }

        strategy.afterCalculate(orgId, startdate, enddate, templateType, pageCache);
        return BaseResult.ok();
    }

    protected IPageCache createPageCache(String pageId) {
        return new PageCache(pageId);
    }

    /**
     * 暂存保存
     */
    @Override
    public BaseResult save(Map<String, Object> params) {
        BaseResult baseResult = super.save(params);
        // The multi-archive report is saved only when the base save returned the OK code;
        // otherwise the base failure is returned unchanged.
        if (BaseResult.OK.equals(baseResult.getCode())) {
            baseResult = this.saveMultiReport(params);
        }
        return baseResult;
    }


    private BaseResult saveMultiReport(Map<String, Object> params) {
        // A true result means there is no draft plugin or no tax plan, so there is nothing more to
        // save.
        if (beforeSave()) {
            return BaseResult.ok();
        }
        //获取征收率页面的缓存id
        String zlbPageid = this.getPageCache().get("zlbpageid");
        //获取征收率页面
        IFormView zlbPageView = this.getView().getView(zlbPageid);
        //获取征收率页面有没有生成多档案申报表
        String pageid = zlbPageView.getPageCache().get("multideclarereportpageid");
        // A missing id means no multi-archive report was opened, so the save counts as successful.
        if (null == pageid) {
            return BaseResult.ok();
        }
        //获取多档案申报表页面
        IFormView multiPageView = zlbPageView.getView(pageid);
        //获取插件信息
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) multiPageView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = (IPageCache) multiPageView.getService(IPageCache.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        // Picks the first plugin whose name ends in "DeclarePlugin". If none matches, the block
        // below is skipped and OK is returned.
        for (IFormPlugin plugin : pluginList) {
            String name = plugin.getPluginName();
            if (name.endsWith("DeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }

        //给生成的多档案申报表的申报表信息赋值
        if (taxDeclarePlugin != null) {
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                // getMethod finds only a public saveClick with exactly these two parameter types;
                // otherwise NoSuchMethodException is caught below.
                Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);

                DeclareRequestModel declareRequestModel = new DeclareRequestModel();
                DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
                Date skssqq = (Date) this.getView().getModel().getValue("skssqq");
                Date skssqz = (Date) this.getView().getModel().getValue("skssqz");
                String draftpurpose = this.getPageCache().get("draftpurpose");
                // The "nssb" purpose selects the multi template; any other purpose selects the
                // sjjt multi template.
                String zlbTemplateType = "nssb".equals(draftpurpose) ? "draft_zzsybnsr_multi" : "draft_zzsybnsr_sjjt_multi";
                // Loads the declaration main record for the org, template and period; its id
                // identifies the record the request edits.
                DynamicObject dyo = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSCOO1.getDeclareMainTable(),
                        org.getLong("id"), zlbTemplateType, DateUtils.format(skssqq),
                        DateUtils.format(skssqz), null);

                declareRequestModel.setCustomEvent("save");
                declareRequestModel.setModelId(MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSCOO1.getModel()));
                declareRequestModel.setId(dyo.getLong("id"));
                declareRequestModel.setOrgId(org.getLong("id"));
                declareRequestModel.setTemplateType(zlbTemplateType);
                declareRequestModel.setRefresh(true);
                declareRequestModel.setOperation("edit");
                declareRequestModel.setSkssqq(DateUtils.format(skssqq));
                declareRequestModel.setSkssqz(DateUtils.format(skssqz));
                // Passes the child page's cache so the plugin saves against the multi-archive
                // page's own state.
                BaseResult resultMap = (BaseResult) saveClick.invoke(taxDeclarePlugin, childPageCache, declareRequestModel);
                // A code of 500 is reported as a failure with the plugin's message appended.
                if (500 == resultMap.getCode()) {
                    //返回错误信息
                    String msg = String.format(ResManager.loadKDString("保存失败,原因：%s", "TcvatDraftPlugin_43", "taxc-tcvat"), resultMap.getMessage());
                    return BaseResult.fail(msg);
                }

            } catch (Exception e) {
                logger.error("保存失败", e);
                String msg = ResManager.loadKDString("保存失败", "TcvatDraftPlugin_42", "taxc-tcvat");
                // The cause text is appended only when the reflected call threw a KDBizException,
                // for example "保存失败,<business message>". Other errors keep the generic text.
                if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() instanceof KDBizException) {
                    Throwable targetException = ((InvocationTargetException) e).getTargetException();
                    msg = msg + "," + targetException.getMessage();
                }
                return BaseResult.fail(msg);
            }

        }

        return BaseResult.ok();
    }

    /**
     * Returns true to skip the multi-report save when no AbstractDraftPlugin is on this view or
     * getTaxPlan returns 0.
     */
    private boolean beforeSave() {
        AbstractDraftPlugin abstractDraftPlugin = this.getDraftPlugin();
        if (abstractDraftPlugin == null) {
            return true;
        }
        String templateType = abstractDraftPlugin.getTemplateType();

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObject org = (DynamicObject) this.getView().getModel().getValue("org");
        Date skssqq = (Date) this.getView().getModel().getValue("skssqq");
        Date skssqz = (Date) this.getView().getModel().getValue("skssqz");
        // Queries the plan for the template, org and period from the form model and the
        // draftpurpose custom parameter.
        Long accrualplanId = tcvatDraftService.getTaxPlan(templateType, org.getString("id"), DateUtils.format(skssqq), DateUtils.format(skssqz), String.valueOf(customParams.get("draftpurpose")));
        return accrualplanId.compareTo(0L) == 0;
    }

    /**
     * Returns the first plugin on this view assignable to AbstractDraftPlugin, or null when none
     * is.
     */
    private AbstractDraftPlugin getDraftPlugin() {
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        AbstractDraftPlugin abstractDraftPlugin = null;
        for (IFormPlugin plugin : pluginList) {
            if (AbstractDraftPlugin.class.isAssignableFrom(plugin.getClass())) {
                abstractDraftPlugin = (AbstractDraftPlugin) plugin;
                break;
            }
        }
        return abstractDraftPlugin;
    }
}
