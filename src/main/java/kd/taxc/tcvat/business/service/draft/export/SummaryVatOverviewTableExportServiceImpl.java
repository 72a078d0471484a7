/*
 * Builds an Excel workbook for a summary VAT overview from sheet data the caller has already
 * prepared in the DTO's sheet map. It can then append a surtax assignment table. That table is
 * added only when the extension parameter "exportFjsAssignTable" equals "1" and a matching summary
 * record exists for the organisation, period and draft purpose.
 */
package kd.taxc.tcvat.business.service.draft.export;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.constant.ExportHiddenFlagEnum;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareExportTemplate;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.YbnsrServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.common.dto.TcvatDraftExportDto;
import kd.taxc.tcvat.common.util.ExcelUtils;

import org.apache.commons.collections4.MapUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @description 汇总增值税申报总览表
 */
public class SummaryVatOverviewTableExportServiceImpl implements ExportService {
    @Override
    public Workbook export(TcvatDraftExportDto data) {
        XSSFWorkbook book = new XSSFWorkbook();
        // A null or empty sheet map makes MapUtils.isNotEmpty return false, so no sheets are
        // written from it.
        if (MapUtils.isNotEmpty(data.getSheetMap())) {
            ExcelUtils.exportExcel(book, data.getSheetMap());
        }
        // The "" default keeps a missing key from matching, so the extra table is added only on an
        // explicit "1".
        if ("1".equals(data.getExtendParamMap().getOrDefault("exportFjsAssignTable",""))) {
            String zlbTemplateType = "draft_zzsybnsr_ybhz_fjsffp";
            DynamicObject multiDeclareMain = YbnsrServiceHelper.queryMultiDeclareMain(MultiTableEnum.TSCOO1.getDeclareMainTable(), data.getOrgObject().getLong("id"),
                    zlbTemplateType, DateUtils.format(data.getStartDate()), DateUtils.format(data.getEndDate()),
                    new QFilter("draftpurpose", "=", data.getDraftPurpose()));
            // When no record is found, the workbook is returned with only the sheets from the map.
            if(multiDeclareMain != null){
                new MultiDeclareExportTemplate().createExcelSheet(book,MultiTableEnum.TSCOO1.getModelId(),multiDeclareMain.getLong("id"), ExportHiddenFlagEnum.ALL_EXIST);
            }
        }
        return book;
    }

}
