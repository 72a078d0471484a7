/*
 * Gathers the inputs of one draft overview export and, once the sheet builders run, its output.
 * The header values are set in the constructor and only read; the extend map and the sheet map are
 * the two parts that change during the export. sheetMap holds raw TcvatDraftExportListDto blocks,
 * so one sheet can mix blocks of different row types.
 */
package kd.taxc.tcvat.common.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Everything one draft overview export needs: the draft's org and period, its template, taxpayer
 * type and purpose, free-form extend parameters, and the sheets built for it (sheet name to the
 * blocks stacked on that sheet).
 */
public class TcvatDraftExportDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 组织
     */
    private DynamicObject orgObject;
    /**
     * 税款所属期起
     */
    private Date startDate;
    /**
     * 税款所属期止
     */
    private Date endDate;
    /**
     * 模板类型
     */
    private String templateType;
    /**
     * 纳税人类型
     */
    private String taxpayerType;
    /**
     * 底稿用途
     */
    private String draftPurpose;
    /**
     * 扩展参数
     */
    private Map<String, Object> extendParamMap;
    /**
     * 页签名称与页签数据；null until a sheet builder creates it
     */
    private Map<String, List<TcvatDraftExportListDto>> sheetMap;

    /**
     * The extend parameters are copied into a new map, so flags the export adds (such as
     * exportFjsAssignTable) never reach the caller's map. A null map becomes an empty one. The
     * bill number is not kept: nothing in the export reads it.
     */
    public TcvatDraftExportDto(String billNo, DynamicObject orgObject, Date startDate, Date endDate,
                               String templateType, String taxpayerType, String draftPurpose,
                               Map<String, Object> extendParamMap) {
        // Dates and the org object are stored by reference, not copied, so a later change to the
        // caller's Date object also shows here.
        this.orgObject = orgObject;
        this.startDate = startDate;
        this.endDate = endDate;
        this.templateType = templateType;
        this.taxpayerType = taxpayerType;
        this.draftPurpose = draftPurpose;
        // The copy is shallow: a mutable value inside the map, such as a list, is still shared
        // with the caller.
        this.extendParamMap = extendParamMap == null ? new HashMap<>(16) : new HashMap<>(extendParamMap);
    }

    public DynamicObject getOrgObject() {
        return orgObject;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getTemplateType() {
        return templateType;
    }

    public String getTaxpayerType() {
        return taxpayerType;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    /**
     * The live map: callers add flags to it directly.
     */
    public Map<String, Object> getExtendParamMap() {
        return extendParamMap;
    }

    public Map<String, List<TcvatDraftExportListDto>> getSheetMap() {
        return sheetMap;
    }

    /**
     * Stores the caller's map itself, so sheets the builder adds to it later still show up here.
     */
    public void setSheetMap(Map<String, List<TcvatDraftExportListDto>> sheetMap) {
        this.sheetMap = sheetMap;
    }
}
