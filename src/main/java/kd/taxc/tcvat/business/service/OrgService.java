/*
 * Resolves tax and accounting organisations for tcvat forms. It picks a default organisation for
 * the current request, narrows ids to accounting organisations, filters F7 tax-organisation
 * pickers and collects the current user's permitted organisations. For the F7 filter, tax
 * organisations linked to an accounting organisation pass through checkOrgPerm. That method drops
 * any that fail the license, taxpayer-status or VAT-card checks, and it shows errors on the view
 * only when there is a single candidate. All methods are static and keep no state.
 */
package kd.taxc.tcvat.business.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class OrgService {

    public static DynamicObject getDefaultOrg(IFormView view, IPageCache pageCache){
        // 默认取用户组织
        Long orgId = RequestContext.get().getOrgId();
        // The filter map is filled by convertParam with id and status "1" conditions. The
        // status-only fallback below uses the overload that returns a map instead.
        Map<String, List<Object>> map = new HashMap<>(16);
        TreeUtils.convertParam("id", orgId, map);
        TreeUtils.convertParam("status", "1", map);
        DynamicObjectCollection orgCollection = TreeUtils.queryOrgListByCondition(map);
        // When the current organisation is not found, this falls back to every organisation with
        // status "1". The result can then be the first row of that wider list rather than the
        // user's own organisation.
        if(null == orgCollection || orgCollection.isEmpty()){
            // 未查到用户组织时，取全部可用组织
            orgCollection = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("status", "1"));
        } else {
            // 组织id为 0 时，改用页面上找到的税务组织
            if("0".equals(orgCollection.get(0).getString("id"))){
                // Only the first row is checked and changed, directly in the returned object. Its
                // id stays "0" when no tax organisation is found on the page.
                String id = OrgCheckUtil.findTaxOrg(view, pageCache);
                if(StringUtils.isNotBlank(id)){
                    orgCollection.get(0).set("id",id);
                }
            }
        }
        // The result is never null: when even the fallback query finds nothing, a new empty
        // tctb_org_entity object is returned.
        return CollectionUtils.isEmpty(orgCollection)? BusinessDataServiceHelper.newDynamicObject("tctb_org_entity") : orgCollection.get(0);
    }

    public static List<Long> getAccountingOrg(List<Long> orgList) {
        QFilter idsFilter = new QFilter("id", "in", orgList)
                .and("fisaccounting", "=", "1");
        // Keeps only ids whose bos_org record has fisaccounting = "1". Ids with no matching record
        // drop out, and the output order follows the loaded array.
        DynamicObject[] bos_orgs = BusinessDataServiceHelper.load("bos_org", "id,fisaccounting", idsFilter.toArray());
        return Arrays.stream(bos_orgs).map(v -> v.getLong("id")).collect(Collectors.toList());
    }

    /**
    * @Description: 按核算组织对应的税务组织过滤 F7 选择列表
    */
    public static void addFilterByConditionBeforeF7Select(Object event, IFormView view, DynamicObject accountingOrg){
        // Events of any other type are ignored, so the method does nothing outside F7 selection.
        if (BeforeF7SelectEvent.class.isAssignableFrom(event.getClass())) {
            BeforeF7SelectEvent beforeF7SelectEvent = (BeforeF7SelectEvent) event;
            if (Objects.isNull(accountingOrg)) {
                view.showErrorNotification(ResManager.loadKDString("请先选择“核算组织”。","ProjectFormPlugin_9","taxc-tcvat", new Object[0]));
                beforeF7SelectEvent.setCancel(Boolean.TRUE);
                return;
            }
            //1、查询当前核算组织对应的税务组织
            List<Long> orgList = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(accountingOrg.getLong("id"), new Date());
            if(CollectionUtils.isNotEmpty(orgList)){
                //2、判断当前组织纳税主体是否满足权限，获得有权限的纳税主体
                List<Long> taxOrgIds = checkOrgPerm(view,orgList);
                if(CollectionUtils.isNotEmpty(taxOrgIds)){
                    ListShowParameter parameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    // Restricts the picker list to the tax organisations that passed every check
                    // in checkOrgPerm.
                    parameter.getListFilterParameter().setFilter(new QFilter("id","in",taxOrgIds));
                }else if(orgList.size() > 1){
                    view.showErrorNotification(ResManager.loadKDString("未找到合适的税务组织，请确认已建立了可用的税务组织且税务组织已开启了增值税卡片。","ProjectFormPlugin_4","taxc-tcvat", new Object[0]));
                    beforeF7SelectEvent.setCancel(Boolean.TRUE);
                }else{
                    // Exactly one candidate with an empty result means one of its checks failed
                    // with flag set, so checkOrgPerm already showed the reason. The pick is
                    // cancelled without a second message.
                    beforeF7SelectEvent.setCancel(Boolean.TRUE);
                }
            }else{
                view.showErrorNotification(ResManager.loadKDString("请在业务单元协作中维护税务组织信息。","ProjectFormPlugin_5","taxc-tcvat", new Object[0]));
                beforeF7SelectEvent.setCancel(Boolean.TRUE);
            }
        }
    }

    /**
     * Checks each tax organisation in order: license, taxpayer-main status, then the VAT card. An
     * organisation is kept only when all three results are false.
     */
    public static List<Long> checkOrgPerm(IFormView view,List<Long> taxorgs){
        // flag is true only for a one-element list, and messages and early exits depend on it.
        // With several candidates, failing organisations are dropped silently and every check
        // still runs for each one.
        Boolean flag = (CollectionUtils.isNotEmpty(taxorgs) && taxorgs.size() == 1) ? true :false;
        List<Long> result = Lists.newArrayList();
        taxorgs.forEach(taxorg -> {
            //license 授权校验
            Boolean license = LicenseCheckServiceHelper.check(taxorg, null, "tcvat");
            if (license && flag) {
                view.showErrorNotification(ResManager.loadKDString("请维护有许可的税务组织。", "ProjectFormPlugin_6", "taxc-tcvat", new Object[0]));
                // The return leaves only this lambda call and skips the remaining checks for this
                // organisation. With flag true there is no other organisation to process.
                return;
            }
            //判断当前组织的纳税主体信息标准是否是已审核，没有审核或是禁用过滤掉；
            TaxResult<Boolean> isTaxcMainOrg = TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorg);
            // Inverted so that true marks a failure, like the other two checks.
            Boolean isEnableOrApprove = !isTaxcMainOrg.getData();
            if (isEnableOrApprove && flag) {
                // The TAXC_STATUS_CODE result code selects the tax-organisation-status message;
                // any other code gets the taxpayer-information message.
                String msg =TaxcErrorCode.TAXC_STATUS_CODE.getCode().equals(isTaxcMainOrg.getCode())?ResManager.loadKDString("请维护“税务组织状态”=“可用”的税务组织。", "ProjectFormPlugin_10", "taxc-tcvat", new Object[0]):
                        ResManager.loadKDString("当前税务组织的纳税主体信息“未审核”，或使用状态为“不可用”，无法执行当前操作。", "ProjectFormPlugin_7", "taxc-tcvat", new Object[0]);
                view.showErrorNotification(msg);
                return;
            }
            //判断该组织是否启用增值税卡片
            boolean taxCategoryEnable = OrgCheckUtil.taxCategoryEnable(String.valueOf(taxorg),view, "tcvat", "zzs",false);
            if (taxCategoryEnable && flag) {
                view.showErrorNotification(ResManager.loadKDString("暂无税务组织启用增值税卡片。", "ProjectFormPlugin_8", "taxc-tcvat", new Object[0]));
                return;
            }
            // For example, with two candidates where the first gets a license result of true, only
            // the second can be added, and no message appears.
            if(!license && !isEnableOrApprove && !taxCategoryEnable){
                result.add(taxorg);
            }
        });
        return result;
    }

    /**
     * @Description: 获取当前用户拥有的权限组织id
     * @param  appId 应用id
     * @param  entityId 实体id
     * @param  permItemId 权限项id
     * @return: java.util.List<java.lang.Long>
     **/
    public static List<Long> getAllPermOrgs(String appId, String entityId, String permItemId) {
        TaxResult<List<Long>> permOrgs = PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId,
                permItemId);
        // A failed call or empty data gives an empty list, so callers never receive null.
        if (permOrgs.isSuccess() && !ObjectUtils.isEmpty(permOrgs.getData())) {
            return permOrgs.getData();
        }
        return new ArrayList<>();
    }

}
