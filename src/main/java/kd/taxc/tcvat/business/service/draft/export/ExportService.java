package kd.taxc.tcvat.business.service.draft.export;

import kd.taxc.tcvat.common.dto.TcvatDraftExportDto;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * @description 模板导出
 */
public interface ExportService {
    /**
     * 导出模板
     * @param data 传入需要导出的参数对象
     * @return POI Excel Workbook对象
     */
    Workbook export(TcvatDraftExportDto data);

}
