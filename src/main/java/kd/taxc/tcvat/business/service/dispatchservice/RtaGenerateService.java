/*
 * Creates one VAT RTA draft for an org and period from a JSON DraftRequest and answers with a JSON
 * EngineResponse. doGenerate checks the inputs, requires a declared general-taxpayer return for
 * exactly that period, and refuses when an RTA draft of either template already exists. It then
 * numbers the draft, picks the detail or summary template and creates the report. For a head
 * office that collects branches, it also stores the dynamic allocation rows under the new report
 * id. Each refusal is a FALSE response that carries the period texts, and every exception becomes
 * a FALSE response with its message.
 */
package kd.taxc.tcvat.business.service.dispatchservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.DeclareMainTableQueryDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.bdtaxr.common.vo.DraftRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.tcvat.business.dynamicrow.vatrta.VatrtaMultiFetchDataPlugin;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.formplugin.draft.rta.VatRtaEditMultiPlugin;

/**
 * 增值税RTA底稿生成服务（tcvat 应用服务 RtaGenerateService，批量生成 SingleRtaGenerateTask 调用）。
 *
 * Creates for an org and period the RTA draft that the RTA page would save (VAT_RTA, or VAT_RTA_HZ as the page picks it): its header in
 * tcvat_rta_query with a bill number, and for a summary filing head the accrued and declared
 * allocation rows of VatrtaMultiFetchDataPlugin. The reply is an EngineResponse as JSON.
 */
public class RtaGenerateService {

    private static final Log logger = LogFactory.getLog(RtaGenerateService.class);
    /**
     * Detail template type; the summary type VAT_RTA_HZ comes from VatRtaEditMultiPlugin.
     */
    private static final String VAT_RTA = "VAT_RTA";
    /**
     * Entity whose bill numbering gives the draft's bill number.
     */
    private static final String VAT_RTA_QUERY = "tcvat_rta_query";

    public String generate(String draftRequestJson) {
        // Parsing runs before the try, so a JSON error is thrown to the caller rather than
        // answered as a FALSE response.
        DraftRequest request = SerializationUtils.fromJsonString(draftRequestJson, DraftRequest.class);
        EngineResponse response;
        try {
            response = doGenerate(request);
        } catch (Exception e) {
            logger.error("RtaGenerateService generate error", e);
            // String.valueOf turns a missing message into the text null.
            response = new EngineResponse(Boolean.FALSE, null, String.valueOf(e.getMessage()), null);
        }
        return SerializationUtils.toJsonString(response);
    }

    private EngineResponse doGenerate(DraftRequest request) {
        String orgId = request.getOrgId();
        Date startDate = request.getStartDate();
        Date endDate = request.getEndDate();
        if (orgId == null || startDate == null || endDate == null) {
            return new EngineResponse(Boolean.FALSE, null,
                    ResManager.loadKDString("组织或所属期为空，无法生成底稿。", "RtaGenerateService_0", "taxc-tcvat"), null);
        }
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        // Every reply after this point carries skssqq and skssqz; id and billno are added only on
        // success.
        Map<String, Object> data = new HashMap<>(4);
        data.put("skssqq", skssqq);
        data.put("skssqz", skssqz);
        // Long.parseLong throws for an org id that is not a number; generate turns that into a
        // FALSE response.
        if (!hasDeclaredReturn(Long.parseLong(orgId), startDate, endDate)) {
            return new EngineResponse(Boolean.FALSE, data,
                    ResManager.loadKDString("该组织当期没有已申报的一般纳税人申报表，不生成底稿。", "RtaGenerateService_1", "taxc-tcvat"), null);
        }
        // 与底稿页面相同：同组织同期的RTA底稿（明细或汇总）只有一份
        QFilter same = new QFilter("org", "=", Long.parseLong(orgId))
                .and("templatetype", "in", Arrays.asList(VAT_RTA, VatRtaEditMultiPlugin.VAT_RTA_HZ))
                .and("skssqq", "=", startDate).and("skssqz", "=", endDate);
        if (QueryServiceHelper.exists(MultiTableEnum.TSD001.getDeclareMainTable(), new QFilter[]{same})) {
            return new EngineResponse(Boolean.FALSE, data,
                    ResManager.loadKDString("该组织当期已存在RTA底稿。", "RtaGenerateService_2", "taxc-tcvat"), null);
        }
        // This bill object only carries org and period for generateSBBNo; this method never saves
        // it.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(VAT_RTA_QUERY);
        bill.set("org", Long.parseLong(orgId));
        bill.set("skssqq", startDate);
        bill.set("skssqz", endDate);
        String billno = DeclareServiceHelper.generateSBBNo(VAT_RTA_QUERY, bill, orgId);

        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setModelId(MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSD001.getModel()));
        requestModel.setId(TaxDeclarePluginService.generateSBBId(MultiTableEnum.TSD001.getDeclareMainTable()));
        requestModel.setOrgId(Long.parseLong(orgId));
        // 与底稿页面相同：汇总申报（declareType 2）且汇总方式为 2 的总机构用汇总模板
        DynamicObject plan = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
        // A missing declare plan, another declareType or another summaryway gives the detail
        // template VAT_RTA.
        boolean hz = "2".equals(TaxDeclareHelper.getTaxPayerType(orgId, startDate, endDate).get("declareType"))
                && plan != null && "2".equals(plan.getString("summaryway"));
        requestModel.setTemplateType(hz ? VatRtaEditMultiPlugin.VAT_RTA_HZ : VAT_RTA);
        requestModel.setSkssqq(skssqq);
        requestModel.setSkssqz(skssqz);
        requestModel.setBillNo(billno);
        requestModel.setTaxationsys(TaxationSysEnum.CHAIN_MAINLAND.getId());
        requestModel.getBusinessMap().put("orgid", orgId);
        // On failure nothing further is written: no dynamic rows and no id in the reply.
        TaxResult<Map> created = MultiDeclareReportDataServiceHelper.create(SerializationUtils.toJsonString(requestModel));
        if (!created.isSuccess()) {
            return new EngineResponse(Boolean.FALSE, data, created.getMessage(), null);
        }
        Object id = created.getData().get("id");
        // The created report's id becomes the entryid of every dynamic row cell.
        saveDynamicRows(id, orgId, startDate, endDate);
        data.put("id", id);
        data.put("billno", billno);
        logger.info("RtaGenerateService org:{}, period:{}~{}, billno:{}", orgId, skssqq, skssqz, billno);
        return new EngineResponse(Boolean.TRUE, data,
                String.format(ResManager.loadKDString("底稿%s生成成功。", "RtaGenerateService_3", "taxc-tcvat"), billno), null);
    }

    /** A declared general-taxpayer return of the org for exactly the period (as the batch selects them). */
    private static boolean hasDeclaredReturn(long orgId, Date startDate, Date endDate) {
        // The query is narrowed by org, end date, type zzsybnsr and declared status, and the
        // stream then also requires the same start date. So a quarterly return ending on the
        // period's last day does not count for a single month.
        DeclareMainTableQueryDto dto = new DeclareMainTableQueryDto();
        dto.setOrgIds(Collections.singletonList(orgId));
        dto.setSbsqz(endDate);
        dto.setTypes(Collections.singletonList("zzsybnsr"));
        dto.setDeclareStatus(Collections.singletonList("declared"));
        List<DynamicObject> returns = (List) DeclareMainServiceHelper.queryDeclareMainTable(null, dto).getData();
        // A null data list counts as no return.
        return returns != null && returns.stream().anyMatch(r -> startDate.equals(r.getDate("skssqq")) && endDate.equals(r.getDate("skssqz")));
    }

    /**
     * 汇总纳税的总机构：税额、附加税费分配比对的动态行（计提与申报），存为底稿的动态行单元格
     * (dynrowno, index from 1, cellnumber "row#column").
     */
    private static void saveDynamicRows(Object id, String orgId, Date startDate, Date endDate) {
        // An org that has no group detail as the collecting org for zzs at the period end gets no
        // dynamic rows.
        if (OrgUtils.queryOrgGroupDetailForCollectedOrg("zzs", orgId, DateUtils.format(endDate)).isEmpty()) {
            return;
        }
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.setOrgId(orgId);
        vo.setStartDate(startDate);
        vo.setEndDate(endDate);
        vo.setExtendParams(new HashMap<>(1));
        String detailTable = MultiTableEnum.TSD001.getDeclareDetailTabled();
        List<DynamicObject> cells = new ArrayList<>(16);
        // Each DynamicRowModel is one dynamic row area, and its rows are numbered from 1 again
        // within each area.
        for (DynamicRowModel rowModel : new VatrtaMultiFetchDataPlugin().globalDynrowQuery(vo)) {
            int index = 1;
            for (Map<String, String> row : rowModel.getRowList()) {
                // Every cell of a row becomes its own detail object; for example, two rows of
                // three cells give six objects, indexed 1,1,1,2,2,2.
                for (Map.Entry<String, String> cell : row.entrySet()) {
                    DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(detailTable);
                    detail.set("entryid", id);
                    detail.set("dynrowno", rowModel.getDynRowNo());
                    detail.set("index", index);
                    detail.set("cellnumber", cell.getKey());
                    detail.set("value", cell.getValue());
                    cells.add(detail);
                }
                index++;
            }
        }
        // All cells of all areas are saved in one call after the loop; nothing is saved before it.
        SaveServiceHelper.save(cells.toArray(new DynamicObject[0]));
    }
}
