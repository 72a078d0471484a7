/*
 * Builds an Excel workbook for a small-scale taxpayer VAT draft. It looks up the declaration main
 * record for the organisation, template type and formatted start and end dates, then renders that
 * record's template as sheets. Unlike the general-taxpayer export, no tax-plan check is made and
 * no summary sheets are appended.
 */
package kd.taxc.tcvat.business.service.draft.export;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.common.dto.TcvatDraftExportDto;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description 小规模纳税人申报总览表
 */
public class SmallScaleTaxpayerOverviewExportServiceImpl implements ExportService {
    @Override
    public Workbook export(TcvatDraftExportDto data) {
        XSSFWorkbook book = new XSSFWorkbook();
        String orgId = data.getOrgObject().getString("id");
        String startDateStr = DateUtils.format(data.getStartDate());
        String endDateStr = DateUtils.format(data.getEndDate());
        // The empty map supplies no extra parameters to the lookup.
        DynamicObject ybnsr = YbnsrService.queryYbnsr(orgId, data.getTemplateType(), startDateStr,
                endDateStr, new HashMap<>(0));
        TemplateShowUtils.createExcelSheet(book, ybnsr.getLong("id"));
        return book;
    }

}
