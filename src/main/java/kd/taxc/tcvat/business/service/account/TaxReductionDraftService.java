/*
 * Reads every row of the tax-reduction account entity named in the draft metadata for one
 * organization. Rows must match the deadline, a period between the two dates and the taxpayer
 * type, and every field of each matching row is returned.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;

public class TaxReductionDraftService {

    public DynamicObjectCollection queryTaxReductionDraft(String orgId, Date skssqq, Date skssqz,
                                                          DraftMetaDataDTO draftMetaDataDTO, String deadLine, String taxPayerType) {
        String accountMetaDataName = draftMetaDataDTO.getTaxReduction().getAccountMetaDataName();
        //纳税主体
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        //征期
        QFilter deadLineFilter = new QFilter("deadline", "=", Objects.isNull(deadLine) ? "" : deadLine);
        //税款所属期限
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        //纳税人类型，同时匹配去掉"zzs"后的取值
        QFilter taxPayerTypeFilter = new QFilter("taxpayertype", "in", Arrays.asList(new String[]{taxPayerType, taxPayerType.replace("zzs", "")}));
        // A null deadLine is matched as an empty string. taxPayerType must not be null, since
        // replace is called on it, and a value such as zzsabc also matches abc. taxperiod must be
        // one of the periods that PeriodService lists between skssqq and skssqz.
        DynamicObjectCollection draftCollection = QueryServiceHelper.query(accountMetaDataName,
                MetadataUtil.getAllSubFieldString(accountMetaDataName), new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter, taxPayerTypeFilter});
        return draftCollection;
    }

}
