// Stand-in for the shared tax library's write-off business service (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.tctb.writeoff;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.writeoff.WfRecordConfMapingDto;
import kd.taxc.bdtaxr.common.dto.writeoff.WfTypeDto;

public class WfBusiness {

    /**
     * The write-off type of the scene that covers the bill: scene (tctb_wf_scene) entries give the
     * schemes, the schemes (tctb_wf_scheme) give write-off types (tctb_wf_type), and the first type
     * with a wfbillentry row whose wfbill.number is the bill is returned. Null when none matches.
     */
    public WfTypeDto queryWfTypByWfSceneId(Long wfSceneId, String bill) {
        if (wfSceneId == null || bill == null) {
            return null;
        }
        List<Long> schemes = QueryServiceHelper.query("tctb_wf_scene", "wfsceneentry.wfscheme as wfscheme",
                new QFilter[]{new QFilter("id", "=", wfSceneId)}).stream()
                .map(row -> row.getLong("wfscheme")).collect(Collectors.toList());
        if (schemes.isEmpty()) {
            return null;
        }
        List<Long> typeIds = QueryServiceHelper.query("tctb_wf_scheme", "writeofftype",
                new QFilter[]{new QFilter("id", "in", schemes)}).stream()
                .map(row -> row.getLong("writeofftype")).collect(Collectors.toList());
        if (typeIds.isEmpty()) {
            return null;
        }
        for (DynamicObject type : BusinessDataServiceHelper.load("tctb_wf_type", "id,number,wfbillentry",
                new QFilter[]{new QFilter("id", "in", typeIds)})) {
            for (DynamicObject entry : type.getDynamicObjectCollection("wfbillentry")) {
                DynamicObject wfbill = entry.getDynamicObject("wfbill");
                if (wfbill != null && bill.equals(wfbill.getString("number"))) {
                    return new WfTypeDto(type, entry);
                }
            }
        }
        return null;
    }

    /**
     * The write-off scenes a write-off record configuration allows: the scenes (sceneentry.wfscene)
     * of the configuration (tctb_wf_record_conf) whose number is the record entity, e.g.
     * "tcvat_wfrecord_out".
     */
    public List<Long> queryWfSceneByRecordConfNumber(String recordNumber) {
        return QueryServiceHelper.query("tctb_wf_record_conf", "sceneentry.wfscene as wfscene",
                new QFilter[]{new QFilter("number", "=", recordNumber)}).stream()
                .map(row -> row.getLong("wfscene")).filter(id -> id != 0L).distinct().collect(Collectors.toList());
    }

    /**
     * How a bill's fields go into the write-off record for the write-off type: the mapping rows
     * (mapentry: wftype, wfbill.number, sourcebillcol, targetobjcol) of the record configurations
     * for that type and bill, in stored order.
     */
    public List<WfRecordConfMapingDto> queryWfRecordConfVoByWfTypeId(Long wfTypeId, String bill) {
        List<WfRecordConfMapingDto> mappings = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_wf_record_conf",
                "mapentry.sourcebillcol as sourcebillcol,mapentry.targetobjcol as targetobjcol",
                new QFilter[]{new QFilter("mapentry.wftype", "=", wfTypeId), new QFilter("mapentry.wfbill.number", "=", bill)})) {
            WfRecordConfMapingDto mapping = new WfRecordConfMapingDto();
            mapping.setSourcebillcol(row.getString("sourcebillcol"));
            mapping.setTargetobjcol(row.getString("targetobjcol"));
            mappings.add(mapping);
        }
        return mappings;
    }
}
