/*
 * execute is the only entry point and follows a fixed order. It validates the project and fills
 * the customs, deletes the earlier run through deleteOldAccount, and builds a new account under a
 * fresh serial number. Next it sets the amounts, either from the application or by summing fetch
 * over the rules chosen by getProjectRules at the rate from getTaxRate. Then AccountEngineService
 * fills the tax entries, which applyApplicationTaxes may overwrite. Finally the account and any
 * fetch details are saved.
 */
package kd.taxc.tcvat.business.service.prepay.engine.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.RuleSettingTask;
import kd.taxc.tcvat.business.service.prepay.engine.impl.AccountEngineService;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 预缴项目台账引擎
 *
 * Builds the project account (tcvat_project_account) of one project, accounting org, period and
 * declaration serial number from the model's custom values "projectid", "declareserialno",
 * "applyid", "taxorg" and "taxpayertype":
 * - with a prepay application, the sales and deduction amounts, and the actual amounts of the
 *   other taxes, come from the application;
 * - otherwise they are fetched month by month through the project's prepay rules
 *   (tcvat_rule_prepay: "entryentity" for sales, "entryentity1" for deductions), and the fetch
 *   details are kept in tcvat_prepay_account_deta under the account's serial number.
 * The tax entries are then worked out by AccountEngineService. The account and details of an
 * earlier run with the same keys are replaced.
 */
public class PrepayEngineUtils {

    private static final Log logger = LogFactory.getLog(PrepayEngineUtils.class);

    public static final String ACCOUNT_ENTITY = "tcvat_project_account";
    public static final String DETAIL_ENTITY = "tcvat_prepay_account_deta";
    private static final String PROJECT_ENTITY = "tcvat_prepay_project_info";
    private static final String APPLICATION_ENTITY = "tcvat_prepay_application";

    private PrepayEngineUtils() {
    }

    /**
     * Throws KDBizException when the projectid custom is blank or no such project exists; both
     * checks run before anything is deleted.
     */
    public static void execute(RequestContext ctx, TcvatEngineModel model) {
        long start = System.currentTimeMillis();
        Object projectValue = model.getCustom().get("projectid");
        if (projectValue == null || StringUtil.isBlank(String.valueOf(projectValue))) {
            throw new KDBizException(ResManager.loadKDString("请先选择“预缴项目名称”。", "PrepayEngineUtils_0", "taxc-tcvat"));
        }
        // A projectid that is not a number throws NumberFormatException here.
        Long projectId = Long.valueOf(String.valueOf(projectValue));
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, PROJECT_ENTITY);
        if (project == null) {
            throw new KDBizException(ResManager.loadKDString("项目不存在, 请前往“增值税>预缴管理>预缴项目信息”菜单维护。", "PrepayEngineUtils_1", "taxc-tcvat"));
        }
        // The rule fetch reads these customs as strings.
        model.addCustom("projectid", String.valueOf(projectId));
        Object taxorg = model.getCustom().get("taxorg");
        // The tax org is taken from the project only when the caller gave none. This must happen
        // before getProjectRules, which reads this custom to widen the org list.
        if ((taxorg == null || StringUtil.isBlank(String.valueOf(taxorg))) && project.get("taxorg") != null) {
            model.addCustom("taxorg", String.valueOf(project.getLong("taxorg")));
        }

        Long orgId = Long.valueOf(model.getOrgId());
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        String declareSerialno = (String) model.getCustom().get("declareserialno");

        // Removing the earlier account of the same keys first means that running again replaces
        // the result instead of adding a second account.
        deleteOldAccount(projectId, orgId, startDate, endDate, declareSerialno);

        // The new serial number is passed to every RuleSettingTask. deleteOldAccount of a later
        // run matches the details' taxaccountserialno against it.
        String serialno = UUID.randomUUID();
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject(ACCOUNT_ENTITY);
        account.set("serialno", serialno);
        account.set("orgid", orgId);
        account.set("projectid", projectId);
        account.set("taxorg", project.get("taxorg") == null ? null : project.getLong("taxorg"));
        account.set("name", project.getString("name"));
        account.set("prepaytype", project.getString("prepaytype"));
        account.set("levytype", project.getString("levytype"));
        account.set("licensecode", project.getString("licensecode"));
        account.set("startdate", startDate);
        account.set("enddate", endDate);
        account.set("declareserialno", declareSerialno);

        String applyid = (String) model.getCustom().get("applyid");
        DynamicObject application = null;
        List<DynamicObject> details = new ArrayList<>();
        // application stays null when applyid is blank or nothing is loaded, in which case the
        // rule path below runs.
        if (StringUtil.isNotBlank(applyid)) {
            application = BusinessDataServiceHelper.loadSingle(Long.valueOf(applyid), APPLICATION_ENTITY);
        }
        if (application != null) {
            account.set("applicationno", application.getString("billno"));
            account.set("salesamount", application.getBigDecimal("salesamount"));
            account.set("deductionamount", application.getBigDecimal("deductionamount"));
        } else {
            String taxRate = getTaxRate(project, (String) model.getCustom().get("taxpayertype"));
            List<DynamicObject> rules = getProjectRules(orgId, projectId, model);
            BigDecimal salesAmount = BigDecimal.ZERO;
            BigDecimal deductionAmount = BigDecimal.ZERO;
            // The sales settings and deduction settings of every matching rule are added together,
            // and all fetch details end up in one shared list.
            for (DynamicObject rule : rules) {
                salesAmount = salesAmount.add(fetch(rule, rule.getDynamicObjectCollection("entryentity"), "sales",
                        model, serialno, taxRate, startDate, endDate, details));
                deductionAmount = deductionAmount.add(fetch(rule, rule.getDynamicObjectCollection("entryentity1"),
                        "deduction", model, serialno, taxRate, startDate, endDate, details));
            }
            account.set("salesamount", salesAmount);
            account.set("deductionamount", deductionAmount);
        }

        MainEntityType accountType = EntityMetadataCache.getDataEntityType(ACCOUNT_ENTITY);
        // Works from the account's amounts, so salesamount and deductionamount must already be
        // set.
        AccountEngineService.getEntryEntity(accountType, account, project, model);
        // Runs only after the entries exist, because it overwrites their amounts.
        if (application != null) {
            applyApplicationTaxes(account, application);
        }

        SaveServiceHelper.save(new DynamicObject[]{account});
        // Details exist only on the rule path; an application run saves just the account.
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
        logger.info("prepay engine project " + projectId + " done, details " + details.size() + ", time "
                + (System.currentTimeMillis() - start));
    }

    /**
     * Removes the accounts (and their fetch details) of an earlier run for the same project, org,
     * period and serial number.
     */
    private static void deleteOldAccount(Long projectId, Long orgId, Date startDate, Date endDate, String declareSerialno) {
        // The same filters are used both to find the old accounts and to delete them.
        // declareserialno is matched by equality too.
        QFilter[] filters = new QFilter[]{new QFilter("projectid", "=", projectId), new QFilter("orgid", "=", orgId),
                new QFilter("startdate", "=", startDate), new QFilter("enddate", "=", endDate),
                new QFilter("declareserialno", "=", declareSerialno)};
        DynamicObject[] oldAccounts = BusinessDataServiceHelper.load(ACCOUNT_ENTITY, "id,serialno", filters);
        if (oldAccounts.length == 0) {
            return;
        }
        List<String> serialnos = Arrays.stream(oldAccounts).map(a -> a.getString("serialno")).collect(Collectors.toList());
        // Details are deleted first, using the serial numbers of the accounts loaded above, before
        // the accounts themselves are removed.
        DeleteServiceHelper.delete(DETAIL_ENTITY, new QFilter[]{new QFilter("taxaccountserialno", "in", serialnos)});
        DeleteServiceHelper.delete(ACCOUNT_ENTITY, filters);
    }

    /**
     * The enabled prepay rules of the org (or of the project's tax org, or shared to them) that
     * are set up for this project.
     */
    private static List<DynamicObject> getProjectRules(Long orgId, Long projectId, TcvatEngineModel model) {
        // The org always comes first, and the tax org is added once when it differs from the org.
        List<Long> orgIds = new ArrayList<>();
        orgIds.add(orgId);
        Object taxorg = model.getCustom().get("taxorg");
        if (taxorg != null && StringUtil.isNotBlank(String.valueOf(taxorg))) {
            Long taxorgId = Long.valueOf(String.valueOf(taxorg));
            if (!orgIds.contains(taxorgId)) {
                orgIds.add(taxorgId);
            }
        }
        List<DynamicObject> rules = RuleUtils.getSharingAndOrgRules(orgIds, RuleTypeEnum.PREPAY, null, null)
                .getOrDefault(RuleTypeEnum.PREPAY, new ArrayList<>());
        // Rules with no prepay project, or with another project, are dropped.
        return rules.stream().filter(r -> r.get("prepayproject") != null && projectId.equals(r.getLong("prepayproject")))
                .collect(Collectors.toList());
    }

    /**
     * Runs the fetch settings of one rule for every month of the period; the detail rows are
     * marked with the detail type and collected, and the sum of their amounts is returned.
     */
    private static BigDecimal fetch(DynamicObject rule, DynamicObjectCollection settings, String detailType,
                                    TcvatEngineModel model, String serialno, String taxRate, Date startDate,
                                    Date endDate, List<DynamicObject> details) {
        BigDecimal total = BigDecimal.ZERO;
        if (settings == null || settings.isEmpty()) {
            return total;
        }
        // Iterates from the first day of the start month while the month does not pass the end
        // date. A period from mid-month to the end of the second month after it runs three months,
        // each with a yyyy-MM tax period.
        Date month = DateUtils.getFirstDateOfMonth(startDate);
        while (!month.after(endDate)) {
            String taxperiod = DateUtils.format(month, "yyyy-MM");
            RuleSettingTask task = new RuleSettingTask(rule, model, settings, serialno, DETAIL_ENTITY, taxRate, taxperiod);
            // Each month's task goes to the shared pool, and its rows are read before the next
            // month's task is submitted.
            List<Future<Object>> futures = ThreadPoolsService.getInstance().submitReturnFuture(task);
            for (DynamicObject detail : EngineTask.getFutureList(futures)) {
                detail.set("detailtype", detailType);
                // Stores the string form of the project id that execute placed in the customs.
                detail.set("projectid", model.getCustom().get("projectid"));
                total = total.add(detail.getBigDecimal("amount"));
                details.add(detail);
            }
            month = DateUtils.addMonth(month, 1);
        }
        return total;
    }

    /**
     * The VAT rate the fetched amounts are converted with: 9% for general levy; for simple levy
     * 5% for real estate and leasing projects, else 3% (1% for small-scale taxpayers), the same
     * rates AccountEngineService grosses the sales up with.
     */
    private static String getTaxRate(DynamicObject project, String taxPayerType) {
        // Any levy type other than normal takes the simple-levy branch. The taxpayer type is
        // matched by substring, so a null type gives 3% for the two listed prepay types.
        String levytype = project.getString("levytype");
        String prepaytype = project.getString("prepaytype");
        if ("normal".equals(levytype)) {
            return "9%";
        }
        if ("VAT_YJXMLX_001".equals(prepaytype) || "VAT_YJXMLX_002".equals(prepaytype)) {
            return taxPayerType != null && taxPayerType.contains("xgmnsr") ? "1%" : "3%";
        }
        return "5%";
    }

    /**
     * With a prepay application, the other taxes take the application's actual prepay amounts
     * (matched by tax type), so account and application agree.
     */
    private static void applyApplicationTaxes(DynamicObject account, DynamicObject application) {
        Map<String, BigDecimal> appAmounts = new HashMap<>();
        for (DynamicObject row : application.getDynamicObjectCollection("entryentity")) {
            String taxtype = row.getString("taxtype");
            String name = taxtype == null ? null : AccountEngineService.prepayTaxType.get(taxtype);
            // Only the first application row of each tax type counts. Tax types with no name in
            // prepayTaxType are ignored.
            if (name != null && !appAmounts.containsKey(name)) {
                appAmounts.put(name, row.getBigDecimal("actualtaxamount"));
            }
        }
        String vat = AccountEngineService.prepayTaxType.get("tcvat");
        for (DynamicObject entry : account.getDynamicObjectCollection("entryentity")) {
            String taxtype = entry.getString("taxtype");
            // The VAT entry keeps its computed values, as do entries whose tax type has no row in
            // the application.
            if (vat.equals(taxtype) || !appAmounts.containsKey(taxtype)) {
                continue;
            }
            BigDecimal actual = appAmounts.get(taxtype);
            entry.set("actualtaxamount", actual);
            // The prepay amount adds the entry's two reduction amounts to the actual amount. For
            // example, 100 actual, 20 and 5 give 125.
            entry.set("prepayamount", actual.add(entry.getBigDecimal("taxreductionamount"))
                    .add(entry.getBigDecimal("reductionamount")));
        }
    }
}
