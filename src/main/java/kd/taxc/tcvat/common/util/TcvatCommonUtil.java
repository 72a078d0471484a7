/*
 * Static helpers without shared state, plus an eagerly built singleton that is the way to reach
 * getDefaultOrg, the one instance method. isYbnsr reports its result as a ResponseDto, and
 * showDtoMsg turns that code into a toast, so the two are used together; the other helpers hand
 * off to platform lookups for bill numbers, entity metadata and dates.
 */
package kd.taxc.tcvat.common.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.business.TaxcCombineBusiness;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.common.dto.base.ResponseDto;

import org.apache.commons.collections4.MapUtils;

public class TcvatCommonUtil {
    /**
     * Built when the class loads; getInstance returns this same object on every call.
     */
    private static TcvatCommonUtil tcvatCommonUtil = new TcvatCommonUtil();

    private TcvatCommonUtil() {
    }

    public static TcvatCommonUtil getInstance() {
        return tcvatCommonUtil;
    }

    public static String getBillno(String entityName) {
        return DeclareServiceHelper.generateSBBNo(entityName);
    }

    /**
     * Returns the first non-zero first element among the lists under sourceKey, or 0 if the map is
     * empty or every value is zero; {k: {a: {x: [0], y: [12]}}} gives 12. A non-empty map without
     * sourceKey throws NullPointerException, and a non-numeric string throws
     * NumberFormatException.
     */
    public static Long parseValueConvert(Map<String, Map<String, Map<String, List<String>>>> valueConvertMap, String sourceKey) {
        Long result = 0L;
        if (MapUtils.isNotEmpty(valueConvertMap)) {
            for (Map<String, List<String>> targetValue : valueConvertMap.get(String.valueOf(sourceKey)).values()) {
                for (List<String> targetList : targetValue.values()) {
                    // Only the first element of each list is read. The first non-zero value found
                    // is returned at once.
                    result = Long.valueOf(targetList.get(0));
                    if (result.compareTo(0L) != 0) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 判断是否一般纳税人
     */
    public static ResponseDto<String> isYbnsr(Object orgid) {
        ResponseDto res = new ResponseDto();
        // A blank orgid skips every check and counts as OK; otherwise it must parse as a long, or
        // Long.parseLong throws.
        if (StringUtils.isNotBlank(orgid)) {
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(String.valueOf(orgid))));
            if (!result.isSuccess()) {
                return res.build(false, "1", result.getMessage(), null);
            }
            // No data, or an empty category entry list, means no taxpayer type is set for the
            // organisation.
            if (EmptyCheckUtils.isEmpty(result.getData()) || EmptyCheckUtils.isEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
                return res.build(false, "1", ResManager.loadKDString("请先配置该组织的纳税人类型。", "TcvatCommonUtil_0", "taxc-tcvat", new Object[0]), null);
            }
            DynamicObject dy = result.getData().get(0).getDynamicObjectCollection("categoryentryentity").get(0);
            // Only the first category entry is read, and its taxpayertype must equal ybnsr
            // exactly.
            if (!"ybnsr".equals(dy.getString("taxpayertype"))) {
                return res.build(false, "1",
                        ResManager.loadKDString("该组织不是增值税一般纳税人，不能核算期末留抵退税，请选择其他一般纳税人。",
                                "TcvatCommonUtil_1", "taxc-tcvat", new Object[0]), null);
            }
        }
        return res.buildOK();
    }

    /**
     * 将报错提示toast出来
     */
    public static void showDtoMsg(IFormView view, ResponseDto dto) {
        // Code 1 shows an error, code 2 shows a tip, and any other code shows nothing.
        if ("1".equals(dto.getCode())) {
            view.showErrorNotification(dto.getMsg());
        } else if ("2".equals(dto.getCode())) {
            view.showTipNotification(dto.getMsg());
        }
    }
    public Long getDefaultOrg(Long orgId) {
        // Looks up the current user's organisations under taxation system id 1; if none come back,
        // the result is 0.
        TaxResult<List<Long>> listTaxResult = TaxcCombineBusiness.queryTaxcOrgIdByTaxationsysId(RequestContext.get().getCurrUserId(), 1L);
        if (listTaxResult == null || listTaxResult.getData() == null || listTaxResult.getData().isEmpty()) {
            return 0L;
        }
        List<Long> data = listTaxResult.getData();
        // Preference runs from the given orgId, to the request's current org, to the first listed;
        // with list [10, 20], orgId 30 and current org 20 the result is 20.
        if (data.contains(orgId)) {
            return orgId;
        } else if (data.contains(RequestContext.get().getOrgId())) {
            return RequestContext.get().getOrgId();
        }
        return data.get(0);
    }

    /**
     * 判断字段是否为数值类型
     *
     * @param tableName 业务表名
     * @param fieldName 字段名
     */
    public static boolean isNumericType(String tableName, String fieldName) {
        IDataEntityProperty property = EntityMetadataCache.getDataEntityType(tableName).findProperty(fieldName);
        if (null == property) {
            return false;
        }
        // Matching is on the simple class name, so only BigDecimal, Integer and Long count; names
        // such as long, int or Double give false.
        String fieldType = property.getPropertyType().getSimpleName();
        return fieldType.equals("BigDecimal")||fieldType.equals("Integer")||fieldType.equals("Long");
    }

    /**
     * 计算两个日期之间相差的月数（startDate 减 endDate）
     *
     * @return 两个日期之间相差的月数
     */
    public static int getMonthOffset(String startDate, String endDate) {
        // Both strings are parsed with DateUtils.stringToDate2 before the month difference is
        // taken.
        return DateUtils.monthOfD1MinusD2(DateUtils.stringToDate2(startDate), DateUtils.stringToDate2(endDate));
    }
}
