/*
 * Checks whether a prepay declaration may go on to its next step, and resolves the declaration
 * serial number it uses. checkBeforeNextStep loads project account rows for the organization,
 * period and serial number and stops at the first failed check. When an application id is present,
 * it also compares the non-VAT tax amounts in those rows with the ones in the prepay application.
 * getDeclareSerialno reuses the serial number of an existing declare bill or generates a new one,
 * and writes the number onto the DTO.
 */
package kd.taxc.tcvat.business.service.prepay.declare;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.dispatchservice.dto.PrepayDeclareDTO;
import kd.taxc.tcvat.business.service.prepay.engine.impl.AccountEngineService;

public class CheckDraftService {

    /**
     * Returns a failed ApiResult with a localized message at the first failed check; on success it
     * returns the same DTO.
     */
    public static ApiResult checkBeforeNextStep(String declareSerialno, PrepayDeclareDTO prepayDeclareDTO, IDataModel model) {
        QFilter orgFilter = new QFilter("orgid", "=", prepayDeclareDTO.getOrgId());

        QFilter dateFilter = new QFilter("startdate", "=", prepayDeclareDTO.getStartDate())
                .and(new QFilter("enddate", "=", prepayDeclareDTO.getEndDate()));

        QFilter declareno = new QFilter("declareserialno", "=", declareSerialno);

        // The entry fields are flattened under the aliases taxtype and actualtaxamount, so each
        // account entry becomes its own row.
        DynamicObjectCollection accountList = QueryServiceHelper.query("tcvat_project_account", "projectid,deductionamount,salesamount,entryentity.taxtype as taxtype,entryentity.actualtaxamount as actualtaxamount", new QFilter[]{orgFilter, dateFilter, declareno});
        // A null model skips the project check; otherwise a form without a prepay project fails
        // before the row count is looked at, even when no rows were found.
        if (null != model && null == model.getValue("prepayproject")) {
            return ApiResult.fail(ResManager.loadKDString("该组织没有正在进行中的项目, 请前往“增值税>预缴管理>预缴项目信息”中进行维护。", "CheckDraftService_0", "taxc-tcvat"));
        }
        if (0 == accountList.size()) {
            return ApiResult.fail(ResManager.loadKDString("无申报数据, 不需要生成申报表。", "CheckDraftService_1", "taxc-tcvat"));
        }
        String applyid = prepayDeclareDTO.getApplyid();
        // Without an application there is nothing to compare against, so the check passes at this
        // point.
        if (StringUtil.isBlank(applyid)) {
            return ApiResult.success(prepayDeclareDTO);
        }

        // Non-VAT tax amounts of the account must match those of the prepay application
        Map<Object, Object> otherTaxTypeExceptZZSMap =
                (Map) accountList.stream().filter(row -> !AccountEngineService.prepayTaxType.get("tcvat").equals(row.getString("taxtype")))

                        .collect(Collectors.toMap(key -> key.getString("taxtype"),
                                value -> value.getString("actualtaxamount"),
                                (oldValue, newValue) -> oldValue));

        // Long.valueOf needs a numeric applyid and throws NumberFormatException for any other
        // text.
        DynamicObjectCollection applicationDynamic = QueryServiceHelper.query("tcvat_prepay_application", "entryentity.taxtype as taxtype,entryentity.actualtaxamount as actualtaxamount", new QFilter[]{new QFilter("id", "=", Long.valueOf(applyid))});

        // Application tax types are mapped through prepayTaxType before they become keys, while
        // account tax types are used as stored. Rows with a blank type and rows of the VAT type
        // are dropped, and a duplicate type keeps its first amount.
        Map<String, String> allTaxtypeMap = (Map<String, String>) applicationDynamic.stream().filter(row -> StringUtil.isNotBlank(row.getString("taxtype")))
                .filter(row -> !AccountEngineService.prepayTaxType.get("tcvat").equals(AccountEngineService.prepayTaxType.get(row.getString("taxtype"))))

                .collect(Collectors.toMap(key -> AccountEngineService.prepayTaxType.get(key.getString("taxtype")),
                        value -> value.getString("actualtaxamount"),
                        (oldValue, newValue) -> oldValue));

        // The maps must have the same tax types and the same amount strings; a type present on
        // only one side, or an amount written differently, gives a mismatch.
        boolean allMatch = otherTaxTypeExceptZZSMap.equals(allTaxtypeMap);
        if (!allMatch) {
            // The extra "warning" argument marks this failure differently from the earlier ones.
            return ApiResult.fail(ResManager.loadKDString("预缴申请单的“本期实际预缴税费额”发生变更，请确认申请单数据无误后点击“重新计算”。", "CheckDraftService_3", "taxc-tcvat"), "warning");
        }
        return ApiResult.success(prepayDeclareDTO);
    }

    /**
     * Has a side effect: the chosen number is also stored on the DTO.
     */
    public static String getDeclareSerialno(PrepayDeclareDTO prepayDeclareDTO) {
        // The unsaved bill object is used only as input to number generation and is never
        // persisted here.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_prepay_declare_bill");

        String applyid = prepayDeclareDTO.getApplyid();
        String readNumber = checkDeclareSerialno(applyid);
        if (null == readNumber) {
            // A new number is generated only when the lookup returned null.
            readNumber = DeclareServiceHelper.generateSBBNo("tcvat_prepay_declare_bill", dynamicObject,null);

        }
        prepayDeclareDTO.setDeclareSerialno(readNumber);
        return readNumber;

    }

    // Reads the serial number of an existing declare bill, or null if there is none
    private static String checkDeclareSerialno(String applyid) {
        String declareserialno = null;
        // A blank applyid skips the lookup and yields null, which leads the caller to generate a
        // new number.
        if (StringUtil.isNotBlank(applyid)) {
            // The declare bill is looked up by an id equal to the application id.
            DynamicObject dyo = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill", "declareserialno", new QFilter[]{new QFilter("id", "=", Long.valueOf(applyid))});
            if (dyo == null) {
                return null;
            }
            // A found bill with a blank serial number is returned unchanged, because the caller
            // generates a new number only on null.
            declareserialno = dyo.getString("declareserialno");
        }
        return declareserialno;
    }


}
