/*
 * Names the metadata behind one draft data source: an account-level metadata name, a map of detail
 * metadata names, and an optional list of loaded row objects. The constructor sets the two names
 * and leaves the row list unset. All three fields can be replaced through setters.
 */
package kd.taxc.tcvat.business.service.draft.metadata.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DraftMetaDataInfo {

    private String accountMetaDataName;

    private Map<String, String> detailMetaDataNameMap;

    private List<DynamicObject> dynamicRowList;

    public List<DynamicObject> getDynamicRowList() {
        // While the list is unset or null, each call returns a new empty list, so rows added to
        // that result are not kept by this object. Once a list is set, that same list is returned.
        return (null == dynamicRowList) ? new ArrayList<>() : dynamicRowList;
    }

    public void setDynamicRowList(List<DynamicObject> dynamicRowList) {
        this.dynamicRowList = dynamicRowList;
    }

    public DraftMetaDataInfo(String accountMetaDataName, Map<String, String> detailMetaDataNameMap) {
        this.accountMetaDataName = accountMetaDataName;
        this.detailMetaDataNameMap = detailMetaDataNameMap;
    }

    public String getAccountMetaDataName() {
        return accountMetaDataName;
    }

    public Map<String, String> getDetailMetaDataNameMap() {
        return detailMetaDataNameMap;
    }

    public void setAccountMetaDataName(String accountMetaDataName) {
        this.accountMetaDataName = accountMetaDataName;
    }

    public void setDetailMetaDataNameMap(Map<String, String> detailMetaDataNameMap) {
        this.detailMetaDataNameMap = detailMetaDataNameMap;
    }
}
