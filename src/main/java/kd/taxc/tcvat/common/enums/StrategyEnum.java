/*
 * Binds each VAT taxpayer type code to a factory for its draft strategy. Callers resolve a
 * constant with getByTaxPayerType or by name, then call getStrategy to build a fresh strategy
 * object. The lookup walks the constants in declaration order, so that order decides which
 * constant a shared type code resolves to.
 */
package kd.taxc.tcvat.common.enums;

import java.util.function.Supplier;

import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.draft.strategy.impl.XgmnsrStrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.YbhzStrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.YbhzZjgStrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.Ybhzyz3StrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.YbhzyzStrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.YbnsrStrategyImpl;

/**
 * The draft strategy of each VAT taxpayer type.
 *
 * Branch types of a summary plan share their head office's strategy, whose org check refuses the
 * branch. ZZSYBNSR_YZ_ZJG3 (pre-levy head office at a 3% pre-levy rate) has the same taxpayer type
 * as ZZSYBNSR_YZ_ZJG and is only reached by name, since the type alone cannot tell them apart.
 */
public enum StrategyEnum {

    /**
     * 一般纳税人
     */
    ZZSYBNSR("zzsybnsr", YbnsrStrategyImpl::new),
    /**
     * 小规模纳税人
     */
    ZZSXGMNSR("zzsxgmnsr", XgmnsrStrategyImpl::new),
    /**
     * 直接汇总-总机构
     */
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz", YbhzStrategyImpl::new),
    /**
     * 仅汇总，不分配不预征-总机构
     */
    ZZSYBNSR_HZ_ZJG("zzsybnsr_hz_zjg", YbhzZjgStrategyImpl::new),
    /**
     * 仅汇总，不分配不预征-分支机构
     */
    ZZSYBNSR_HZ_FZJG("zzsybnsr_hz_fzjg", YbhzZjgStrategyImpl::new),
    /**
     * 预征汇总-总机构
     */
    ZZSYBNSR_YZ_ZJG("zzsybnsr_yz_zjg", YbhzyzStrategyImpl::new),
    /**
     * 预征汇总-分支机构
     */
    ZZSYBNSR_YZ_FZJG("zzsybnsr_yz_fzjg", YbhzyzStrategyImpl::new),
    /**
     * 预征汇总-总机构（预征率3%）
     */
    ZZSYBNSR_YZ_ZJG3("zzsybnsr_yz_zjg", Ybhzyz3StrategyImpl::new);

    /**
     * 纳税人类型
     */
    private final String taxPayerType;

    /**
     * This is a constructor reference, so every get() builds a separate strategy and instances are
     * not shared between callers.
     */
    private final Supplier<TcvatStrategy> strategySupplier;

    StrategyEnum(String taxPayerType, Supplier<TcvatStrategy> strategySupplier) {
        this.taxPayerType = taxPayerType;
        this.strategySupplier = strategySupplier;
    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    /**
     * A new strategy instance on every call.
     */
    public TcvatStrategy getStrategy() {
        return strategySupplier.get();
    }

    /**
     * The first constant with this taxpayer type. Any other type, null included (for example
     * "othertype" or the zjg/fzjg types of a plain head-office/branch plan), gets the general
     * taxpayer strategy, so the result is never null.
     */
    public static StrategyEnum getByTaxPayerType(String taxPayerType) {
        // Declaration order matters: "zzsybnsr_yz_zjg" stops at ZZSYBNSR_YZ_ZJG before it reaches
        // ZZSYBNSR_YZ_ZJG3, so moving ZJG3 above it would change every lookup of that type.
        for (StrategyEnum value : values()) {
            // The constant's code is the receiver, so a null argument simply never matches instead
            // of throwing.
            if (value.taxPayerType.equals(taxPayerType)) {
                return value;
            }
        }
        return ZZSYBNSR;
    }
}
