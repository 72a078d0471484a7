package kd.taxc.tcvat.business.service.upgradeservice;

/**
 * 收入规则发票分录升级
 *
 * The income-rule entry upgrade (IncomeRuleEntrySimUpgradeService) logs under this class's name,
 * so the invoice-entry and the other entry upgrades share one log category.
 */
public class IncomeRuleInvoiceentityUpgradeService {
}
