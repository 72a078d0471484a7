/*
 * Extends the library's EngineModel with draft metadata, which is either built lazily from the
 * custom parameters or set directly. It also adds a static factory for the engine chains of each
 * taxpayer type. The metadata is kept per model after the first read, so the custom parameters
 * must be in place before getDraftMetaDataDTO is first called. getEngineList returns new engine
 * instances each time, and group only packs them into an array.
 */
package kd.taxc.tcvat.business.service.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.impl.DiffDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.PerpreEngine;
import kd.taxc.tcvat.business.service.engine.impl.RollOutEngine;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleIncomeEngine;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleTaxReductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.TaxReductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.WaitDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.YbnsrDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.YbnsrJzjtJxseEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.HzDiffDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzIncomeEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzJzjtJxseEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzPerpreEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzRollOutEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzTaxReductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzWaitDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.ybnsr.YbnsrIncomeEngine;
import kd.taxc.tcvat.business.service.engine.impl.ybnsr.YbnsrJjdjEngine;
import kd.taxc.tcvat.business.service.engine.impl.ybnsr.YbnsrJjdjJxseEngine;

/**
 * The VAT engine model: the library's engine model plus the draft metadata (which entities the
 * engines of this draft purpose and taxpayer type write), and the engine chains per taxpayer type.
 */
public class TcvatEngineModel extends EngineModel {

    /**
     * Volatile so that, under the double-checked lock below, a thread that sees it non-null also
     * sees the fully built object.
     */
    private volatile DraftMetaDataDTO draftMetaDataDTO;

    public TcvatEngineModel(String orgId, String startDate, String endDate) {
        super(orgId, startDate, endDate);
    }

    public TcvatEngineModel(String orgId, String startDate, String endDate, String taxPayerType, IPageCache pageCache) {
        super(orgId, startDate, endDate, taxPayerType, pageCache);
    }

    /**
     * The draft metadata. When none was set, it is worked out from the custom parameters
     * ("draftpurpose", "taxpayertype"; nssb / zzsybnsr by default) and kept.
     */
    public DraftMetaDataDTO getDraftMetaDataDTO() {
        // The unlocked check skips synchronisation once the value exists; the second check inside
        // the lock keeps two threads from both building it.
        if (draftMetaDataDTO == null) {
            synchronized (this) {
                if (draftMetaDataDTO == null) {
                    // Reads getCustom once; later changes to the custom parameters do not alter
                    // the kept value unless the setter is used.
                    draftMetaDataDTO = DraftMetaDataDTO.getMetaDataByCustomParam(getCustom());
                }
            }
        }
        return draftMetaDataDTO;
    }

    /**
     * Replaces the kept value at any time; setting null makes the next get build it again from the
     * custom parameters.
     */
    public void setDraftMetaDataDTO(DraftMetaDataDTO draftMetaDataDTO) {
        this.draftMetaDataDTO = draftMetaDataDTO;
    }

    /**
     * The engine chain of a taxpayer type, as groups run one after the other; the tasks of one
     * group may run in parallel. Each call gives new task objects.
     * "zzsybnsr": income, difference, roll-out, deduction, jzjt input tax, waiting deduction,
     * reduction and prepayment first; then the jjdj input tax, which the jjdj engine reads last.
     * "zzsybnsr_ybhz": the group income first, then the engines that read the income summary.
     * "zzsxgmnsr": small-scale income, then its reduction.
     * Any other type gives an empty list.
     */
    public static List<EngineTask<TcvatEngineModel, DynamicObject>[]> getEngineList(String taxPayerType) {
        List<EngineTask<TcvatEngineModel, DynamicObject>[]> list = new ArrayList<>(4);
        // Matching is by exact string, so any other taxpayer type, including null, falls through
        // to the empty list.
        if ("zzsybnsr".equals(taxPayerType)) {
            list.add(group(new YbnsrIncomeEngine(), new DiffDeductionEngine(), new RollOutEngine(),
                    new YbnsrDeductionEngine(), new YbnsrJzjtJxseEngine(), new WaitDeductionEngine(),
                    new TaxReductionEngine(), new PerpreEngine()));
            // Each of the two jjdj engines sits in its own group, so the jjdj input-tax engine has
            // its own group ahead of the jjdj engine.
            list.add(group(new YbnsrJjdjJxseEngine()));
            list.add(group(new YbnsrJjdjEngine()));
        } else if ("zzsybnsr_ybhz".equals(taxPayerType)) {
            // The group income engine is alone in the first group, ahead of the seven engines of
            // the second group.
            list.add(group(new YbhzIncomeEngine()));
            list.add(group(new YbhzDeductionEngine(), new YbhzRollOutEngine(), new YbhzJzjtJxseEngine(),
                    new HzDiffDeductionEngine(), new YbhzTaxReductionEngine(), new YbhzWaitDeductionEngine(),
                    new YbhzPerpreEngine()));
        } else if ("zzsxgmnsr".equals(taxPayerType)) {
            list.add(group(new SmallScaleIncomeEngine()));
            list.add(group(new SmallScaleTaxReductionEngine()));
        }
        return list;
    }

    /**
     * Returns the varargs array itself without copying; SafeVarargs is allowed because the method
     * is static, and it stores nothing into the array.
     */
    @SuppressWarnings("unchecked")
    @SafeVarargs
    private static EngineTask<TcvatEngineModel, DynamicObject>[] group(EngineTask<TcvatEngineModel, DynamicObject>... tasks) {
        return tasks;
    }
}
