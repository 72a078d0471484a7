/*
 * Tests of the wizard's policy step. Before each test the draft page is opened for org 1 with
 * purpose nssb. policy() finds the step page through the wizard's page cache entry declarepageid.
 * rules() searches the open views for the rules form whose parent is that page. The tests set the
 * period start or the rate and then check the rule entries, the wizard's cache and the stored
 * draft status.
 */
package kd.taxc.tcvat.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

/** Step 1 of the draft wizard, the policy confirmation with its rules panel, on src/test/resources/draft/draft.json. */
public class PolicyConfirmationTest {
    /**
     * A new runner and store are created before each test.
     */
    private HostRunner r;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/draft/draft.json");
        r.act("open", "tcvat_draft_page", "orgid=1", "draftpurpose=nssb");
    }

    /** The page shown in the wizard's container (step 1), and the rules panel it shows. */
    private DevFormView policy() {
        // The cache value is the page id of the step shown in the wizard's container.
        return (DevFormView) r.getView().getView(r.getView().getPageCache().get("declarepageid"));
    }

    private DevFormView rules() {
        DevFormView rules = null;
        // If several views match, the last one wins; if none matches, null is returned.
        for (DevFormView v : DevFormView.openViews()) {
            if ("tcvat_policy_rules".equals(v.getFormShowParameter().getFormId())
                    && policy().getPageId().equals(v.getFormShowParameter().getParentPageId())) {
                rules = v;
            }
        }
        return rules;
    }

    @Test
    public void newPeriodTakesTheLastRateAndShowsTheRulesInForce() throws Exception {
        // Setting the period start shows the message about income rules that are no longer valid.
        String shown = r.act("set", "skssqq", "2024-03-01");
        assertTrue(shown, shown.contains("[tcvat_policy_confirm] message:  | 当前纳税主体存在【免税项目及代码名称】失效的收入规则，请及时修改以下规则：SR02[Exempt]"));

        DevFormView rules = rules();
        // the rate confirmed for February is offered again for March, on the policy page
        shown = r.act("view", "tcvat_policy_confirm");
        assertTrue(shown, shown.contains("deductionrate=15%"));
        // The rules panel lists two income rules.
        assertEquals(2, rules.getModel().getEntryRowCount("incomeentity"));
        r.act("view", "tcvat_policy_rules");
        // The rollout tab is switched to before its entries are read.
        r.act("tab", "tabap", "rolloutruletab");
        assertEquals(1, rules.getModel().getEntryRowCount("rolloutentity"));
        assertEquals(303L, ((DynamicObject) rules.getModel().getValue("rollout", 0)).getLong("id"));

        // Clicking the first income rule opens that rule's form, id 301.
        r.act("link", "incomeentity", "income", "0");
        assertEquals("tcvat_rule_income", rules.getShownForms().get(0).getFormId());
        assertEquals(301L, ((kd.bos.base.BaseShowParameter) rules.getShownForms().get(0)).getPkId());
    }

    @Test
    public void changingTheRateResetsTheDraftAndTellsTheWizard() throws Exception {
        r.act("set", "skssqq", "2024-02-01");
        DevFormView wizard = r.getView();
        assertTrue(r.act("view", "tcvat_policy_confirm").contains("deductionrate=15%"));
        // Changing the rate also writes to the wizard's own page cache, not just to the policy
        // page.
        r.act("set", "deductionrate", "10%");

        assertEquals("10%", wizard.getPageCache().get("deductionrate"));
        // The refresh flag is set to "1" so that the wizard knows the rate changed.
        assertEquals("1", wizard.getPageCache().get("deductionrate_refresh"));
        // Stored draft 401 is reset to status "1".
        DynamicObject draft = QueryServiceHelper.queryOne("tctb_draft_main", "draftstatus", new QFilter[]{new QFilter("id", "=", 401L)});
        assertEquals("1", draft.getString("draftstatus"));

        // The fastsetting item opens the rule configuration form for org 1.
        String shown = r.act("item", "fastsetting");
        assertTrue(shown, shown.contains("form: tcvat_rule_configs (") && shown.contains("orgid=1"));
    }
}
