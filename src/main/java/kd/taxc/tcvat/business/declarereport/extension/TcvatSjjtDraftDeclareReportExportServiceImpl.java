/*
 * Exports a saved draft as an Excel workbook and returns the URL where it is stored. The draft
 * bill is loaded by id, and the organisation's taxpayer type is looked up for the draft period.
 * The template type number picks an export enum, whose service builds the workbook from a DTO that
 * DraftExportHelpService fills first. The file name combines a purpose-dependent title with the
 * organisation name and the period. A missing bill or an unsupported template type gives an empty
 * string instead of a URL.
 */
package kd.taxc.tcvat.business.declarereport.extension;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportexport.service.impl.DefaultDeclareReportExportServiceImpl;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.export.DraftExportHelpService;
import kd.taxc.tcvat.common.dto.TcvatDraftExportDto;
import kd.taxc.tcvat.common.enums.TcvatDraftExportEnum;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description 底稿导出服务
 */
public class TcvatSjjtDraftDeclareReportExportServiceImpl extends DefaultDeclareReportExportServiceImpl {
    private final static Log LOGGER = LogFactory.getLog(TcvatSjjtDraftDeclareReportExportServiceImpl.class);
    private static final String TPO_DECLARE_MAIN_TSD = "tpo_declare_main_tsd";
    /**
     * Fields read from the draft bill below.
     */
    private static final String TPO_DECLARE_MAIN_TSD_SELETOR = "id,billno,org,skssqq,skssqz,draftpurpose,templatetype";

    @Override
    public String getExcelDataURLForImpTemplateByType(String type, Long billId) {
        LOGGER.info("【getExcelDataURLForImpTemplateByType】 enter, type:{},billId:{}", type, billId);
        // 获取底稿信息

        QFilter idFilter = new QFilter("id", "=", billId);
        // The id filter selects the bill; only the first loaded object is used.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(TPO_DECLARE_MAIN_TSD, TPO_DECLARE_MAIN_TSD_SELETOR, new QFilter[]{idFilter});
        // No bill gives an empty string rather than null.
        if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
            LOGGER.error("【getExcelDataURLForImpTemplateByType】未找到对应的底稿数据。type:{},billId:{}", type, billId);
            return "";
        }

        DynamicObject dynamicObject = dynamicObjects[0];
        String billNo = dynamicObject.getString("billno");
        DynamicObject orgObject = dynamicObject.getDynamicObject("org");
        Date startDate = dynamicObject.getDate("skssqq");
        Date endDate = dynamicObject.getDate("skssqz");
        String draftPurpose = dynamicObject.getString("draftpurpose");
        String templateType = dynamicObject.getString("templatetype.number");

        // The taxpayer type is resolved for the organisation over the draft period. It is passed
        // to the DTO along with the whole lookup map.
        Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(orgObject.getString("id"), startDate, endDate);
        String taxPayerType = (String) taxPayerTypeMap.get("taxpayertype");

        TcvatDraftExportDto tcvatDraftExportDto = new TcvatDraftExportDto(billNo, orgObject, startDate, endDate, templateType, taxPayerType, draftPurpose, taxPayerTypeMap);

        // 利用枚举来获取导出实现
        TcvatDraftExportEnum exportEnum = getTcvatDraftExportEnumByTemplateType(templateType);
        // Template types other than the three mapped ones end here with an empty string.
        if (null == exportEnum){
            LOGGER.error("【getExcelDataURLForImpTemplateByType】未找到对应的导出枚举。type:{},billId:{}", type, billId);
            return "";
        }
        // 获取报表数据
        DraftExportHelpService.setDraftExportDto(tcvatDraftExportDto, exportEnum);

        Workbook workbook = exportEnum.getExportService().export(tcvatDraftExportDto);
        // Purpose nssb picks one title resource; any other purpose, including null, picks the
        // other. The placeholders take the organisation name and the period start and end, each
        // formatted as yyyyMMdd.
        String fomatString = "nssb".equals(tcvatDraftExportDto.getDraftPurpose()) ?
                ResManager.loadKDString("申报底稿_纳税总览表_%1$s_%2$s-%3$s", "TcvatDraftPluginHelper_1", "taxc-tcvat", new Object[0]) :
                ResManager.loadKDString("计提底稿_纳税总览表_%1$s_%2$s-%3$s", "TcvatDraftPluginHelper_7", "taxc-tcvat", new Object[0]);
        String fileName = String.format(fomatString, orgObject.getString("name"), DateUtils.format(startDate, "yyyyMMdd"),
                DateUtils.format(endDate, "yyyyMMdd"));
        // The workbook is cast to XSSFWorkbook, so an export service returning another Workbook
        // type would throw ClassCastException here.
        String url = TemplateShowUtils.saveExcelToRedisServer((XSSFWorkbook) workbook, fileName);
        return url;
    }

    /**
     * Maps the three supported template numbers to export enums and returns null for any other
     * value, including null.
     */
    private TcvatDraftExportEnum getTcvatDraftExportEnumByTemplateType(String templateType) {
        if ("draft_zzsybnsr_ybhz_sjjt".equals(templateType)) {
            return TcvatDraftExportEnum.TCVAT_ZLB_ZZSYBNSR_HZYB;
        }
        if ("draft_zzsybnsr_sjjt".equals(templateType)) {
            return TcvatDraftExportEnum.TCVAT_ZLB_ZZSYBNSR;
        }
        if ("draft_zzsxgmnsr_sjjt".equals(templateType)) {
            return TcvatDraftExportEnum.TCVAT_ZLB_ZZSXGMMNSR;
        }
        return null;
    }


}
