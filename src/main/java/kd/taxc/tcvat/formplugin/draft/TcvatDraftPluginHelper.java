/*
 * Wraps a form view to export the current draft as an Excel overview workbook and open it for
 * download. export reads the draft number, org and period dates from the model and the draft
 * purpose from the page cache, packs them with the caller's arguments into a TcvatDraftExportDto,
 * lets DraftExportHelpService complete it for the given enum, and asks the enum's export service
 * for the workbook. The workbook is saved through TemplateShowUtils, its URL is registered in the
 * temporary-file permission cache for this form, and the URL is then opened.
 */
package kd.taxc.tcvat.formplugin.draft;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.export.DraftExportHelpService;
import kd.taxc.tcvat.common.dto.TcvatDraftExportDto;
import kd.taxc.tcvat.common.enums.TcvatDraftExportEnum;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TcvatDraftPluginHelper {

    private final IFormView formView;

    public TcvatDraftPluginHelper(IFormView formView) {
        this.formView = formView;
    }

    public IFormView getView() {
        return this.formView;
    }

    public IPageCache getPageCache() {
        return this.formView.getPageCache();
    }

    public IDataModel getModel() {
        return this.formView.getModel();
    }


    /**
     * The draft must have an org, because its name is used in the file name.
     */
    public void export(TcvatDraftExportEnum exportEnum, String templateType, String taxpayerType, Map<String, Object> extendParamMap) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String billNo = dataEntity.getString("draftnumber");
        DynamicObject orgObject = dataEntity.getDynamicObject("org");
        Date startDate = dataEntity.getDate("skssqq");
        Date endDate = dataEntity.getDate("skssqz");
        // The draft purpose comes from the page cache, so the form must have stored it under
        // "draftpurpose" before export is called.
        String draftPurpose = (String) this.getPageCache().get("draftpurpose");
        // 组装数据
        TcvatDraftExportDto tcvatDraftExportDto = new TcvatDraftExportDto(billNo, orgObject, startDate, endDate, templateType,taxpayerType,draftPurpose,extendParamMap);
        DraftExportHelpService.setDraftExportDto(tcvatDraftExportDto, exportEnum);
        // 开始导出
        Workbook workbook = exportEnum.getExportService().export(tcvatDraftExportDto);
        // 下载
        // 处理文件名称
        String fomatString = "nssb".equals(tcvatDraftExportDto.getDraftPurpose()) ? ResManager.loadKDString("申报底稿_纳税总览表_%1$s_%2$s-%3$s", "TcvatDraftPluginHelper_1", "taxc-tcvat", new Object[0]) : ResManager.loadKDString("计提底稿_纳税总览表_%1$s_%2$s-%3$s", "TcvatDraftPluginHelper_7", "taxc-tcvat", new Object[0]);
        // The placeholders are filled with the org name and the start and end dates formatted as
        // yyyyMMdd, giving names of the form prefix_org_start-end.
        String fileName = String.format(fomatString,orgObject.getString("name"),DateUtils.format(startDate,"yyyyMMdd"),DateUtils.format(endDate,"yyyyMMdd"));
        // The cast assumes the export service returns an XSSFWorkbook.
        String url = TemplateShowUtils.saveExcelToRedisServer((XSSFWorkbook) workbook,fileName);
        this.handleUrlSecurity(this.formView, url);
        this.formView.openUrl(url);
    }

    /**
     * The download URL is recorded together with the view's service app id and form id, so the
     * later permission check on the temporary file finds an entry.
     */
    private void handleUrlSecurity(IFormView view, String url) {
        String serviceAppId = view.getFormShowParameter().getServiceAppId();
        String entityNum = view.getFormShowParameter().getFormId();
        PermissionUtils.putTempFilePermissionCache(url,serviceAppId,entityNum, "4730fc9f000004ae");
    }

}
