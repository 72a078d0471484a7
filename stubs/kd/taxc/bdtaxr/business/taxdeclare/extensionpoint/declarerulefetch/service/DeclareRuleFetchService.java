// Stand-in for the shared tax library's rule fetch adjustment extension point (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarerulefetch.service;

import kd.taxc.bdtaxr.common.dto.DeclareRuleFetchDto;

/** Keeps the rule fetch adjustments of a declaration in step with its edit, recalculation, refetch and save. */
public interface DeclareRuleFetchService {

    /** The declaration is opened for editing. */
    void editRuleFetchAdjustData(DeclareRuleFetchDto dto);

    /** The declaration is recalculated. */
    void recalcRuleFetchAdjustData(DeclareRuleFetchDto dto);

    /** The declaration's data is fetched again. */
    void reGetDataRuleFetchAdjustData(DeclareRuleFetchDto dto);

    /** The declaration is saved. */
    void saveRuleFetchAdjustData(DeclareRuleFetchDto dto);
}
