/*
 * Holds one comparison result on top of BaseDto's id and dates: a scene id, its own start and end
 * dates, two flags, and five numbered pairs of row containers. Each pair keeps its rows both as a
 * DynamicObjectCollection and as a list of field maps. The class has no logic, and every getter
 * returns the stored reference, so edits through it change this object. The collections start null
 * while the map lists start empty, so callers that read an entry before anyone sets it must handle
 * null.
 */
package kd.taxc.tcvat.common.dto.wfrecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tcvat.common.dto.base.BaseDto;

public class AccInvCompareResultDto extends BaseDto<Long, Date> {

    @Deprecated
    private Long writeoffTypeId;


    /**
     * Primitive booleans, so both flags read false until set. Their accessors are named
     * isInWf/setInWf and isOutWf/setOutWf, which JavaBeans-style binding resolves to the property
     * names inWf and outWf.
     */
    private boolean isInWf;

    private boolean isOutWf;




    private Long wfsceneId;


    /**
     * A date range separate from the start and end dates inherited from BaseDto. Nothing here
     * checks that the start comes before the end.
     */
    private Date wfStartDate;

    private Date wfEndDate;


    /**
     * Each entry field pairs with the entryMap field of the same number. The class does not keep
     * the two in step, so whoever fills one form is responsible for the other.
     */
    private DynamicObjectCollection entry;

    private DynamicObjectCollection entry1;

    private DynamicObjectCollection entry2;

    private DynamicObjectCollection entry3;

    private DynamicObjectCollection entry4;

    /**
     * Initialized empty so getEntryMap can be appended to directly. A setter given null replaces
     * that list.
     */
    private List<Map<String, Object>> entryMap = new ArrayList<>();

    private List<Map<String, Object>> entryMap1 = new ArrayList<>();

    private List<Map<String, Object>> entryMap2 = new ArrayList<>();

    private List<Map<String, Object>> entryMap3 = new ArrayList<>();

    private List<Map<String, Object>> entryMap4 = new ArrayList<>();




    public Long getWfsceneId() {
        return wfsceneId;
    }

    public void setWfsceneId(Long wfsceneId) {
        this.wfsceneId = wfsceneId;
    }


    public Long getWriteoffTypeId() {
        return writeoffTypeId;
    }

    public void setWriteoffTypeId(Long writeoffTypeId) {
        this.writeoffTypeId = writeoffTypeId;
    }


    public Date getWfStartDate() {
        return wfStartDate;
    }

    public void setWfStartDate(Date wfStartDate) {
        this.wfStartDate = wfStartDate;
    }

    public Date getWfEndDate() {
        return wfEndDate;
    }

    public void setWfEndDate(Date wfEndDate) {
        this.wfEndDate = wfEndDate;
    }

    public DynamicObjectCollection getEntry() {
        return entry;
    }

    public void setEntry(DynamicObjectCollection entry) {
        this.entry = entry;
    }

    public DynamicObjectCollection getEntry1() {
        return entry1;
    }

    public void setEntry1(DynamicObjectCollection entry1) {
        this.entry1 = entry1;
    }

    public DynamicObjectCollection getEntry2() {
        return entry2;
    }

    public void setEntry2(DynamicObjectCollection entry2) {
        this.entry2 = entry2;
    }

    public DynamicObjectCollection getEntry3() {
        return entry3;
    }

    public void setEntry3(DynamicObjectCollection entry3) {
        this.entry3 = entry3;
    }

    public DynamicObjectCollection getEntry4() {
        return entry4;
    }

    public void setEntry4(DynamicObjectCollection entry4) {
        this.entry4 = entry4;
    }

    public List<Map<String, Object>> getEntryMap() {
        return entryMap;
    }

    public void setEntryMap(List<Map<String, Object>> entryMap) {
        this.entryMap = entryMap;
    }

    public List<Map<String, Object>> getEntryMap1() {
        return entryMap1;
    }

    public void setEntryMap1(List<Map<String, Object>> entryMap1) {
        this.entryMap1 = entryMap1;
    }

    public List<Map<String, Object>> getEntryMap2() {
        return entryMap2;
    }

    public void setEntryMap2(List<Map<String, Object>> entryMap2) {
        this.entryMap2 = entryMap2;
    }

    public List<Map<String, Object>> getEntryMap3() {
        return entryMap3;
    }

    public void setEntryMap3(List<Map<String, Object>> entryMap3) {
        this.entryMap3 = entryMap3;
    }

    public List<Map<String, Object>> getEntryMap4() {
        return entryMap4;
    }

    public void setEntryMap4(List<Map<String, Object>> entryMap4) {
        this.entryMap4 = entryMap4;
    }

    public boolean isInWf() {
        return isInWf;
    }

    public void setInWf(boolean inWf) {
        isInWf = inWf;
    }

    public boolean isOutWf() {
        return isOutWf;
    }

    public void setOutWf(boolean outWf) {
        isOutWf = outWf;
    }
}
