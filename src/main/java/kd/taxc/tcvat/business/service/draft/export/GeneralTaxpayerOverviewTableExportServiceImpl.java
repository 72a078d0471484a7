/*
 * Builds an Excel workbook for a general-taxpayer VAT draft from the organisation, period,
 * template type and draft purpose held in the DTO. It first looks up the declaration main record
 * for that organisation, template type and formatted start and end dates, and renders that
 * record's template as sheets. Summary sheets are appended only when a tax plan id is found for
 * the same inputs. All lookups share the same date strings.
 */
package kd.taxc.tcvat.business.service.draft.export;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.business.constant.ExportHiddenFlagEnum;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareExportTemplate;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.common.dto.TcvatDraftExportDto;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description 一般纳税人申报总览表
 */
public class GeneralTaxpayerOverviewTableExportServiceImpl implements ExportService {
    @Override
    public Workbook export(TcvatDraftExportDto data) {
        XSSFWorkbook book = new XSSFWorkbook();
        String orgId = data.getOrgObject().getString("id");
        String startDateStr = DateUtils.format(data.getStartDate());
        String endDateStr = DateUtils.format(data.getEndDate());
        DynamicObject ybnsr = YbnsrService.queryYbnsr(orgId, data.getTemplateType(), startDateStr,
                endDateStr, new HashMap<>(0));
        TemplateShowUtils.createExcelSheet(book, ybnsr.getLong("id"));
        // A null or zero plan id returns the workbook with only the main declaration sheets and
        // skips the summary lookup.
        Long aplId = new TcvatDraftService().getTaxPlan(data.getTemplateType(), orgId, startDateStr, endDateStr, data.getDraftPurpose());
        if(aplId==null || aplId==0){
            return book;
        }
        // Draft purpose "nssb" selects one summary template type, and any other purpose, including
        // null, selects the other, because the literal is the receiver of equals.
        String zlbTemplateType = "nssb".equals(data.getDraftPurpose()) ? "draft_zzsybnsr_multi" : "draft_zzsybnsr_sjjt_multi";
        // The organisation id is parsed to a long here, and no extra query filter is passed.
        DynamicObject multiMetadata = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSCOO1.getDeclareMainTable(), Long.parseLong(orgId),
                zlbTemplateType, startDateStr, endDateStr, null);
        new MultiDeclareExportTemplate().createExcelSheet(book,MultiTableEnum.TSCOO1.getModelId(),multiMetadata.getLong("id"), ExportHiddenFlagEnum.ALL_EXIST);
        return book;
    }

}
