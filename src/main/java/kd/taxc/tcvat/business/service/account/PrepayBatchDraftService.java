/*
 * Reads prepaid-tax batch declaration drafts, with header and entry fields, for one organisation,
 * the tax periods derived from the skssqq to skssqz range, and one declaration deadline.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;

//预缴税金分批申报草稿工具类
public class PrepayBatchDraftService {
    /**
     * 查询预缴税金分批申报草稿
     */
    public DynamicObjectCollection queryPrepayBatchDraft(String orgId, Date skssqq, Date skssqz, DraftMetaDataDTO draftMetaDataDTO, String deadLine ) {
        String accountMetaDataName = draftMetaDataDTO.getPerpre().getAccountMetaDataName();//实体名称
        QFilter orgFilter = new QFilter("org","=",Long.parseLong(orgId));
        QFilter taxPeriodFilter = new QFilter("taxperiod","in", PeriodService.getPeriodList(skssqq, skssqz));
        // The deadline is used as given. A null is not replaced with an empty string as it is in
        // the input-tax composition query.
        QFilter deadLineFilter = new QFilter("deadline","=",deadLine);
        DynamicObjectCollection draftCollection = QueryServiceHelper.query(accountMetaDataName//元数据实体名称
                ,MetadataUtil.getAllSubFieldString(accountMetaDataName)//主表+明细字段查询
                ,new QFilter[]{orgFilter,taxPeriodFilter,deadLineFilter});//组织 + 属期 + 申报类型
        return draftCollection;
    }
}
