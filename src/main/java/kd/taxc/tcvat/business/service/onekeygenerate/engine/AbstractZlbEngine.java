/*
 * Each engine instance gets its own DraftService, created with the object and available to every
 * subclass.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine;

import kd.taxc.bdtaxr.common.draft.DraftService;

/**
 * Base of the summary-table (ZLB) engines of the one-key generation: gives them the draft service
 * that clears and recalculates the draft's risk information.
 */
public abstract class AbstractZlbEngine {

    protected DraftService draftService = new DraftService();
}
