/*
 * Builds the rows of a multi-organisation dynamic row list for one tax period. It reads the
 * organisation and period from the request parameters and loads the organisation group. It returns
 * an empty list when there is no group, or when the requesting organisation has no record in the
 * enable map. It then lists the requesting organisation first and its other group members after
 * it. For every organisation and every type in TcvatConstant.FJSF_TYPE_LIST it builds one row map.
 * Each FjsffpStrategyEnum, taken in getOrder order, computes one amount cell for that row, using
 * the intermediate table rows and the policy flag that are loaded once and shared by all rows.
 */
package kd.taxc.tcvat.business.dynamicrow.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcvat.business.service.dynamicrow.DynamicRowFetchService;
import kd.taxc.tcvat.common.constant.TcvatConstant;
import kd.taxc.tcvat.common.util.CommonFacility;

/**
 * 附加税费分配表多组织拉取动态行取数插件
 */
public class FjsffpMultiFetchDataPlugin extends AbstractDynamicListBasePlugin {

    private static final Log logger = LogFactory.getLog(FjsffpMultiFetchDataPlugin.class);
    private final static String TCVAT_YBHZ_ZLB_JGFPB = "tcvat_ybhz_zlb_jgfpb";
    private final static String TCVAT_YBHZ_ZLB_JGFPB_JT = "tcvat_ybhz_zlb_jgfpb_jt";


    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> result = new ArrayList<>(12);
        String orgIdStr = bussinessParamsVo.getOrgId();
        String skssqq = (String) bussinessParamsVo.getExtendParams().get("skssqq");
        String skssqz = (String) bussinessParamsVo.getExtendParams().get("skssqz");
        Date startDate = DateUtils.stringToDate2((String) bussinessParamsVo.getExtendParams().get("skssqq"));
        Date endDate = DateUtils.stringToDate2((String) bussinessParamsVo.getExtendParams().get("skssqz"));
        // A taxlimit of "month" gives an offset of -1, and any other value, including none, gives
        // -3; only the presbbid lookup uses this offset.
        int offSet = "month".equals(bussinessParamsVo.getExtendParams().get("taxlimit")) ? -1 : -3;
        String presbbid = YbnsrService.queryYbnsrPre(orgIdStr, "zzsybnsr_ybhz", skssqq, skssqz, offSet);

        long orgId = Long.parseLong(orgIdStr);
        // When the draftpurpose key is absent the value is "nssb"; String.valueOf turns a key
        // mapped to null into the text "null".
        String draftpurpose = String.valueOf((Object) bussinessParamsVo.getExtendParams().getOrDefault("draftpurpose", "nssb"));
        //查询是否启用多组织
        DynamicObject orgGroup = CommonFacility.getOrgGroup(orgIdStr, skssqq, skssqz);
        if (orgGroup == null) {
            return result;
        }
        //汇总子组织
        DynamicObjectCollection orgRow = orgGroup.getDynamicObjectCollection("orgrow");
        // Ids of every organisation in the group's orgrow entries; they drive the name lookup and
        // the enable-map query.
        List<Long> allOrgIds = orgRow.stream().map(m -> m.getLong("orgid.id")).collect(Collectors.toList());

        //查询纳税人名称
        Map<String, String> nsrmcMap = CommonFacility.queryNsrmc(allOrgIds, 1L);
        //附加税费是否启用
        Map<Long, DynamicObject> orgIdTaxmainMap = DynamicRowFetchService.queryFjsfEnableMap(allOrgIds);

        DynamicObject taxMain = orgIdTaxmainMap.get(orgId);
        // An empty list is returned when the requesting organisation itself is missing from the
        // enable map, even if other members are present.
        if (taxMain == null) {
            return result;
        }
        // 需要查询的组织id 汇总组织放在集合最前面
        List<Long> orderOrgIdList = new ArrayList<>(8);
        orderOrgIdList.add(orgId);
        //汇总子组织
        List<Long> bhzOrgs = orgRow.stream().filter(m -> !Objects.equals(orgIdStr, m.getString("orgid.id"))).map(m -> m.getLong("orgid.id")).collect(Collectors.toList());
        orderOrgIdList.addAll(bhzOrgs);

        // The filter uses only the requesting organisation's id, so every organisation's rows
        // share one intermediate table result.
        QFilter and = new QFilter("org", "=", orgId).and("startdate", "=", startDate).and("enddate", "=", endDate);
        //按申报用途选择中间表
        String zlbJgfpbName = "nssb".equalsIgnoreCase(draftpurpose) ? TCVAT_YBHZ_ZLB_JGFPB : TCVAT_YBHZ_ZLB_JGFPB_JT;
        DynamicObjectCollection jgfpbDyoList = QueryServiceHelper.query(zlbJgfpbName,
                MetadataUtil.getAllFieldToQuery(zlbJgfpbName),
                and.toArray());

        //查询本期政策确认
        QFilter dateFilter = new QFilter("startdate", "=", startDate).and(new QFilter("enddate", "=", endDate));
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", draftpurpose);
        DynamicObject policyConfirm = QueryServiceHelper
                .queryOne("tcvat_ybhz_policy_confirm", "bqsfsyjzzc", new QFilter[]{new QFilter("orgid", "=", orgId), dateFilter,draftPurposeFilter});
        // This stays false when no confirmation record matches the organisation, period and draft
        // purpose.
        boolean bqsfsyjzzc = policyConfirm != null && policyConfirm.getBoolean("bqsfsyjzzc");

        // The sequence number keeps counting across organisations. For example, with three tax
        // types and two organisations the rows are numbered 1 to 6.
        int index = 1;
        for (Long org : orderOrgIdList) {
            DynamicObject localTaxMain = orgIdTaxmainMap.get(org);
            //城市维护建设税、教育费附加、地方教育费附加
            String cswhjssenable1 = localTaxMain == null ? "0" : ("1".equals(localTaxMain.getString("cswhjssenable")) ? "1" : "0");
            String jyffjenable1 = localTaxMain == null ? "0" : ("2".equals(localTaxMain.getString("jyffjenable")) ? "1" : "0");
            String dfjyffjenable1 = localTaxMain == null ? "0" : ("3".equals(localTaxMain.getString("dfjyffjenable")) ? "1" : "0");
            // 是否汇总组织
            boolean isHzOrg = orgId == org;
            // 每个组织按附加税费类型各生成一行
            for (String taxName : TcvatConstant.FJSF_TYPE_LIST) {
                Map<String, Object> resultMap = new HashMap<>(12);
                String nsrmc = nsrmcMap.getOrDefault(String.valueOf(org), "");
                resultMap.put("tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_seq", String.valueOf(index));
                resultMap.put("tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_orgnumber", org);
                resultMap.put("tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_nsrmc", nsrmc);
                resultMap.put("tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_taxname", taxName);
                // A taxName other than the three codes tested below keeps enable false.
                boolean enable = false;
                if ("006".equals(taxName)) {
                    enable = "1".equals(cswhjssenable1);
                } else if ("019".equals(taxName)) {
                    enable = "1".equals(jyffjenable1);
                } else if ("020".equals(taxName)) {
                    enable = "1".equals(dfjyffjenable1);
                }
                // 取数逻辑顺序处理
                List<FjsffpStrategyEnum> fieldStrategyList = Arrays.stream(FjsffpStrategyEnum.values()).sorted(Comparator.comparingInt(FjsffpStrategyEnum::getOrder)).collect(Collectors.toList());
                for (FjsffpStrategyEnum strategyEnum : fieldStrategyList) {
                    BigDecimal bigDecimal = BigDecimal.ZERO;
                    // 单个字段计算出错时记0，不影响其余字段
                    try {
                        // bigDecimal keeps its ZERO default if calColAmt throws, so a failed cell
                        // is written as 0 and the remaining strategies still run.
                        bigDecimal = strategyEnum.calColAmt(org, startDate, endDate, presbbid, draftpurpose, isHzOrg, enable,
                                taxName, resultMap, jgfpbDyoList, bqsfsyjzzc);
                    } catch (Exception e) {
                        String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
                        logger.error("附加税费分配表动态行取数插件计算错误{}", exceptionStackTraceMessage);
                    }
                    // The cell is stored only after its calculation, so a strategy never sees its
                    // own key or the keys of strategies later in the order.
                    resultMap.put(strategyEnum.getCellKey(), bigDecimal);
                }

                result.add(resultMap);
                index++;
            }
        }
        return result;
    }

}
