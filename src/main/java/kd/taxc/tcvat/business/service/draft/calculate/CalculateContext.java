/*
 * Carries the inputs of one draft calculation: the row DTO, the sbbid set and the per-entity field
 * map. It also picks the calculation strategy from the taxpayer type, and that strategy keeps this
 * context and reads its getters when it fetches data.
 */
package kd.taxc.tcvat.business.service.draft.calculate;

import java.util.Map;
import java.util.Set;

import kd.taxc.tcvat.business.service.draft.calculate.algo.YbnsrCalculateAlgo;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

public class CalculateContext {
    private Set<String> sbbids;
    private CalculateStrategy calculateStrategy;
    private DraftDynamicRowDTO draftDynamicRowDTO;

    private Map<String, Map<String, Set<String>>> entityMap;


    /**
     * Only the taxpayer type "zzsybnsr" gets a strategy, so any other or a null type leaves it
     * null, which the service treats as nothing to calculate. The fields are assigned before the
     * strategy is built because the strategy holds this object.
     */
    public CalculateContext(DraftDynamicRowDTO draftDynamicRowDTO, Set<String> sbbids, Map<String, Map<String, Set<String>>> entityMap) {
        this.draftDynamicRowDTO = draftDynamicRowDTO;
        this.sbbids = sbbids;
        this.entityMap = entityMap;
        if ("zzsybnsr".equals(draftDynamicRowDTO.getTaxPayerType())) {
            this.calculateStrategy = new YbnsrCalculateAlgo(this);
        }
    }


    public CalculateStrategy getCalculateStrategy() {
        return calculateStrategy;
    }

    public void setCalculateStrategy(CalculateStrategy calculateStrategy) {
        this.calculateStrategy = calculateStrategy;
    }

    public DraftDynamicRowDTO getDraftDynamicRowDTO() {
        return draftDynamicRowDTO;
    }

    public void setDraftDynamicRowDTO(DraftDynamicRowDTO draftDynamicRowDTO) {
        this.draftDynamicRowDTO = draftDynamicRowDTO;
    }

    public Set<String> getSbbids() {
        return sbbids;
    }

    public void setSbbids(Set<String> sbbids) {
        this.sbbids = sbbids;
    }

    public Map<String, Map<String, Set<String>>> getEntityMap() {
        return entityMap;
    }

    public void setEntityMap(Map<String, Map<String, Set<String>>> entityMap) {
        this.entityMap = entityMap;
    }
}
