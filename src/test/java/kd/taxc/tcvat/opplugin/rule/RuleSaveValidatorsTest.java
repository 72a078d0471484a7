/*
 * Drives a host runner over rows stored in the validators JSON file: it opens rule forms or list
 * pages, issues save, enable and disable actions, then checks the printed validation errors or the
 * stored enable flag. The load method builds a new runner before each test. Within a test, actions
 * run in order on one runner, so later steps see what earlier saves and enables changed.
 */
package kd.taxc.tcvat.opplugin.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The rule save validators and the enable/disable sync, run on stored rows of rules/validators.json. */
public class RuleSaveValidatorsTest {
    /**
     * Runner shared by the save helper and every test; replaced by load before each test.
     */
    private HostRunner r;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/rules/validators.json");
    }

    /** A stored row saved as the host saves it: ticked on its list (a list description) or opened in its form. */
    private String save(String form, String id) throws Exception {
        // Forms ending in _config are list pages, so the row is ticked on billlistap instead of
        // being opened by pkid, and save acts on the ticked row.
        if (form.endsWith("_config")) {
            r.act("open", form);
            r.act("select", "billlistap", id);
        } else {
            r.act("open", form, "pkid=" + id);
        }
        return r.act("do", "save");
    }

    @Test
    public void ruleSaveRefusesRepeatedRowsWithinTheRuleAndAcrossTheOrg() throws Exception {
        String printed = save("tcvat_rule_income", "301");
        assertTrue(printed, printed.contains("validation error: entryentity1第1行与第2行的取数配置相同，请勿重复配置。"));

        printed = save("tcvat_rule_income", "302");
        // Row 302 repeats a row already held by rule SR-03 of the same org, so the cross-rule
        // check fires rather than the within-rule one.
        assertTrue(printed, printed.contains("validation error: entryentity1第1行已在组织“Org A”编码“SR-03”的规则中存在，请勿重复配置。"));

        // a disabled rule is not checked
        printed = save("tcvat_rule_income", "304");
        assertTrue(printed, printed.contains("saved tcvat_rule_income"));

        // a new (enabled) rule saved in its form is checked by the same plugin, and stored once it differs
        r.act("open", "tcvat_rule_income", "createorg=11");
        r.act("set", "name", "B");
        r.act("do", "newentry1");
        r.act("set", "table1", "501", "0");
        r.act("set", "datatype1", "zjqs", "0");
        r.act("set", "filtercondition1", "y", "0");
        // Table 501, zjqs and filter y match SR-03's row, so the save is refused and nothing is
        // stored.
        printed = r.act("do", "save");
        assertTrue(printed, printed.contains("validation error: entryentity1第1行已在组织“Org A”编码“SR-03”的规则中存在，请勿重复配置。"));
        assertTrue(printed, !printed.contains("saved tcvat_rule_income"));
        // Changing only the filter condition from y to w makes the row distinct, and the new rule
        // is then stored enabled.
        r.act("set", "filtercondition1", "w", "0");
        assertTrue(r.act("do", "save").contains("saved tcvat_rule_income {enable=1,"));
    }

    @Test
    public void ruleConfigRowIsCheckedAsTheRuleOfItsGroup() throws Exception {
        String printed = save("tcvat_sbx_rule_config", "302");
        assertTrue(printed, printed.contains("validation error: entryentity1第1行已在组织“Org A”编码“SR-03”的规则中存在，请勿重复配置。"));
        // the rate check applies whether enabled or not
        printed = save("tcvat_sbx_rule_config", "304");
        // Row 304 is the disabled rule skipped above, yet its rate check still fails here.
        assertTrue(printed, printed.contains("validation error: 其他发票不含税收入第1行的“增值税税率”需大于0。"));

        printed = save("tcvat_prepay_rule_config", "312");
        assertTrue(printed, printed.contains("validation error: Building A已配置取数规则，请勿重复配置。"));
        // One save of 312 prints both errors, so the duplicate check does not stop the row-count
        // check.
        assertTrue(printed, printed.contains("validation error: 请至少配置一条销售额取数规则。"));
    }

    @Test
    public void prepayRuleAllowsOneRulePerProject() throws Exception {
        String printed = save("tcvat_rule_prepay", "311");
        assertTrue(printed, printed.contains("validation error: Building A已配置取数规则，请勿重复配置。"));
    }

    @Test
    public void apportionRuleNeedsRowsWithRatesAboveZeroUnlessTakenFromTheDraft() throws Exception {
        String printed = save("tcvat_rule_apportion", "321");
        assertTrue(printed, printed.contains("validation error: 请填写“当期全部销售额”。"));
        assertTrue(printed.contains("validation error: “当期免税项目销售额”的第2行“增值税税率/预征率”需大于0。"));
        // No error names the simple-method section or cites row 1, so only row 2 of the exempt
        // section is reported.
        assertTrue(!printed.contains("当期简易计税方法计税项目销售额") && !printed.contains("第1行"));
    }

    @Test
    public void enablingAConfigRowChecksItsReferencesAndSyncsTheRealRule() throws Exception {
        // enabled on the declaration-item rule list, as the user does
        r.act("open", "tcvat_sbx_rule_config");
        r.act("select", "billlistap", "331");
        String printed = r.act("do", "enable");
        // Row 331 refers to income rule SR-04, which is not yet enabled.
        assertTrue(printed, printed.contains("validation error: 引用的收入项目规则尚未启用，请前往“基础设置>申报项规则配置”中启用编码：SR-04，名称：Off收入规则。"));
        r.act("select", "billlistap", "341");
        printed = r.act("do", "enable");
        assertTrue(printed, printed.contains("validation error: 组织“Org A”已存在差额扣除类型“Land price”的已启用本期实际扣除额规则“Land A”，不允许重复启用。"));

        r.act("select", "billlistap", "304");
        r.act("do", "enable");
        // Enabling on the config list writes enable on the tcvat_rule_income record with the same
        // id, read back here through loadSingle.
        assertEquals("1", BusinessDataServiceHelper.loadSingle(304L, "tcvat_rule_income").getString("enable"));
        r.act("select", "billlistap", "302");
        r.act("do", "disable");
        assertEquals("0", BusinessDataServiceHelper.loadSingle(302L, "tcvat_rule_income").getString("enable"));

        // with its income rule enabled, the ledger rule may be enabled too
        r.act("select", "billlistap", "331");
        r.act("do", "enable");
        assertEquals("1", BusinessDataServiceHelper.loadSingle(331L, "tcvat_rule_wkpsr").getString("enable"));
    }
}
