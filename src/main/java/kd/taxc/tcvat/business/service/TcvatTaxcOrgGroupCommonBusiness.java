/*
 * Queries tax organisation group relations and resolves which organisation declares for a given
 * organisation, tax type and period. queryFinalOrgGroupId drives the flow by calling
 * queryValidOrgGroupIdList. That method filters the raw groups from queryOrgGroupByDeclaration by
 * period overlap and bill status, first for declaration mode "2". When none match, it tries mode
 * "3", and those groups are mapped back to mode "2" through queryOrgGroupByIdsAndDeclaration.
 */
package kd.taxc.tcvat.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orggroup.TaxcOrgGroupDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 税务组织关系服务实现
 */
public class TcvatTaxcOrgGroupCommonBusiness {

    /**
     * 根据申报模式获取税务组织关系信息列表，查询失败时返回 null
     */
    public static DynamicObjectCollection queryOrgGroupByDeclaration(Long orgId,
                                                                     String declaration,
                                                                     String taxType,
                                                                     String status){
        TaxResult<DynamicObjectCollection> taxResult=TaxcOrgGroupDataServiceHelper.queryOrgGroupByDeclaration(orgId, declaration, taxType, status);
        // A failure becomes null, so callers must check for it; queryValidOrgGroupIdList does so
        // through ObjectUtils.isEmpty.
        if(taxResult.isSuccess()){
            return taxResult.getData();
        }
        return null;
    }

    /**
     * 根据申报模式和组织组ID获取组织组列表
     */
    public static List<DynamicObject> queryOrgGroupByIdsAndDeclaration(List<Long> ids,
                                                                String declaration){
        TaxResult<DynamicObjectCollection> taxResult=TaxcOrgGroupDataServiceHelper.queryOrgGroupByIdsAndDeclaration(ids, declaration);
        // A failed call and empty data both give a new empty list.
        if(taxResult.isSuccess() && !ObjectUtils.isEmpty(taxResult.getData())){
            return taxResult.getData();
        }
        return new ArrayList<>();
    }

    /**
    * @Description: 根据组织、申报模式、税种、状态和申报期间(跨期，取交集)，获取（单据状态为审核）有效的组织组id
    */
    public static List<Long> queryValidOrgGroupIdList(Long orgId,
                                                      String declaration,
                                                      String taxType,
                                                      String status,
                                                      Date skssqq,
                                                      Date skssqz){
        DynamicObjectCollection dynamicObjects = queryOrgGroupByDeclaration(orgId, declaration, taxType, status);
        if(ObjectUtils.isEmpty(dynamicObjects)){
            return new ArrayList<>();
        }
        // A group counts only if its effectdate to invaliddate range overlaps skssqq to skssqz
        // (getIntersectionDate is not null) and its billstatus is "C" in either case. Duplicate
        // ids are removed, keeping the first occurrence order.
        List<Long> idList = dynamicObjects.stream().filter(o -> null != DateUtils.getIntersectionDate(o.getDate("effectdate"), o.getDate("invaliddate"), skssqq, skssqz))
                .filter(o -> "C".equalsIgnoreCase(o.getString("billstatus")))
                .map(s -> s.getLong("id"))
                .distinct().collect(Collectors.toList());
        return idList;
    }

    /**
    * @Description: 获取最终生效的申报组织id
    **/
    public static Long queryFinalOrgGroupId(Long orgId,
                                            String taxType,
                                            String status,
                                            Date skssqq,
                                            Date skssqz){
        //获取申报模式为 2 的有效组织组id列表
        List<Long> orgGroupIdList = queryValidOrgGroupIdList(orgId, "2", taxType, status, skssqq, skssqz);
        // When mode "2" yields valid groups, the method skips this branch and returns orgId
        // itself, not one of those group ids.
        if(ObjectUtils.isEmpty(orgGroupIdList)){
            //无结果时，取申报模式为 3 的组织组，再查其申报模式为 2 的组织
            List<Long> thirdDeclarationIdList = queryValidOrgGroupIdList(orgId, "3", taxType, status, skssqq, skssqz);
            if(!ObjectUtils.isEmpty(thirdDeclarationIdList)){
                List<DynamicObject> orgGroupObjects = queryOrgGroupByIdsAndDeclaration(thirdDeclarationIdList, "2");
                if(!ObjectUtils.isEmpty(orgGroupObjects)){
                    // Only the first loaded group's orgrow.orgid is used. For example, if mode "3"
                    // ids [5, 8] both load under mode "2", the orgid of whichever loads first is
                    // returned.
                    return orgGroupObjects.get(0).getLong("orgrow.orgid");
                }
            }
        }
        // Also reached when neither mode finds a valid group, so the caller's orgId is the default
        // answer.
        return orgId;
    }
}
