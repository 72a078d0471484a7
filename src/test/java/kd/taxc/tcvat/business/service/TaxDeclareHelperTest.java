/*
 * Checks the draft and return pre-checks of TaxDeclareHelper, run through the host's "call" on the
 * orgs.json fixture. Each call passes the qualified method name and its arguments as strings,
 * using "null" for absent values. It then reads the single JSON response printed after "returned:
 * ". A success must carry skssqq, skssqz and templatetype in data, and a failure must carry the
 * exact message.
 */
package kd.taxc.tcvat.business.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.devhost.HostRunner;

/** The pre-checks before a draft or a return, called through the start on src/test/resources/precheck/orgs.json. */
public class TaxDeclareHelperTest {
    /**
     * The trailing dot makes HELPER + "doDraftVerify" the qualified method name that the host
     * calls.
     */
    private static final String HELPER = TaxDeclareHelper.class.getName() + ".";
    /**
     * Expected both when the draft check runs with isCheckLicense true and when the declare check
     * runs with zerodeclare false.
     */
    private static final String NO_LICENCE = "请确保组织的“许可状态”正确且组织的“统一社会信用代码”与授权一致。";

    private HostRunner runner;

    @Before
    public void load() throws Exception {
        runner = new HostRunner("src/test/resources/precheck/orgs.json");
    }

    /** The one response a call returned. */
    private JSONObject call(String method, String... args) throws Exception {
        // The method name goes in slot 0 and the arguments are shifted one place, so seven
        // arguments give eight words.
        String[] words = new String[args.length + 1];
        words[0] = HELPER + method;
        System.arraycopy(args, 0, words, 1, args.length);
        String printed = runner.act("call", words);
        // 10 is the length of "returned: ", and trim drops the trailing newline before the JSON
        // array is parsed.
        JSONArray responses = JSON.parseArray(printed.substring(printed.indexOf("returned: ") + 10).trim());
        assertEquals(1, responses.size());
        return responses.getJSONObject(0);
    }

    private static void assertSuccess(JSONObject response, String skssqq, String skssqz, String templateType) {
        // getBooleanValue reads a missing "success" as false. The whole response is the failure
        // message, so the reason is shown.
        assertTrue(response.toString(), response.getBooleanValue("success"));
        JSONObject data = response.getJSONObject("data");
        assertEquals(skssqq, data.getString("skssqq"));
        assertEquals(skssqz, data.getString("skssqz"));
        assertEquals(templateType, data.getString("templatetype"));
    }

    private static void assertFailure(JSONObject response, String message) {
        assertFalse(response.getBooleanValue("success"));
        assertEquals(message, response.getString("message"));
    }

    @Test
    public void draftVerifyGivesLastMonthAndTemplateOrTheReasonItCannot() throws Exception {
        // args: org, declareDate, skssqq, skssqz, isCheckOrg, isCheckLicense, draftPurpose
        JSONObject ok = call("doDraftVerify", "1", "2024-04-15", "null", "null", "true", "false", "nssb");
        assertSuccess(ok, "2024-03-01", "2024-03-31", "draft_zzsybnsr");
        assertEquals("zzsybnsr", ok.getJSONObject("data").getString("taxpayertype"));

        // Org 2 fails either way, but isCheckOrg picks which of the two messages is returned.
        assertFailure(call("doDraftVerify", "2", "2024-04-15", "null", "null", "true", "false", "nssb"), "请完善税务信息。");
        assertFailure(call("doDraftVerify", "2", "2024-04-15", "null", "null", "false", "false", "nssb"),
                "请先在“基础设置-纳税主体信息”中配置税种信息。");
        assertFailure(call("doDraftVerify", "1", "2024-04-15", "null", "null", "true", "true", "nssb"), NO_LICENCE);
        assertFailure(call("doDraftVerify", "4", "2024-04-15", "null", "null", "true", "false", "nssb"),
                "“Org D”为核定零申报组织，不支持编制申报底稿。");
        // a branch of a direct summary plan in force from 2024: no draft of its own then, one before
        assertFailure(call("doDraftVerify", "5", "2024-04-15", "null", "null", "true", "false", "nssb"),
                "Org E已被Org D汇总申报，最终申报数据以汇总申报数据为准。");
        assertSuccess(call("doDraftVerify", "5", "2023-04-15", "null", "null", "true", "false", "nssb"),
                "2023-03-01", "2023-03-31", "draft_zzsybnsr");
    }

    @Test
    public void accrualDraftVerifyFollowsTheProvisionPlanCycle() throws Exception {
        // For purpose sjjt, the same declare date gives the whole quarter 2024-01-01 to 2024-03-31
        // and the _sjjt template.
        assertSuccess(call("doDraftVerify", "1", "2024-04-15", "null", "null", "true", "false", "sjjt"),
                "2024-01-01", "2024-03-31", "draft_zzsybnsr_sjjt");
        // From 2024-05-15 the derived period does not end where the provision plan's cycle ends,
        // so the check refuses it.
        assertFailure(call("doDraftVerify", "1", "2024-05-15", "null", "null", "true", "false", "sjjt"),
                "计提失败，计提截止期与计提方案的计提周期不匹配，请检查计提方案。");
        // Org 3 has no usable provision plan.
        assertFailure(call("doDraftVerify", "3", "2024-04-15", "null", "null", "true", "false", "sjjt"), "当前组织无可用计提方案。");
    }

    @Test
    public void declareVerifyRefusesWithoutLicenceUnlessZeroDeclared() throws Exception {
        // args: org, declareDate, skssqq, skssqz, isCheckOrg, zerodeclare
        assertFailure(call("doDeclareVerify", "1", "2024-04-15", "null", "null", "true", "false"), NO_LICENCE);

        JSONObject general = call("doDeclareVerify", "1", "2024-04-15", "null", "null", "true", "true");
        assertSuccess(general, "2024-03-01", "2024-03-31", "zzsybnsr");
        assertEquals("wxbz", general.getJSONObject("data").getString("draftstatus"));
        // a quarterly small-scale org keeps its own template for the whole quarter
        assertSuccess(call("doDeclareVerify", "3", "2024-04-15", "null", "null", "true", "true"), "2024-01-01", "2024-03-31", "zzsxgmnsr");

        // An explicit period with no declare date still fails on org 2's missing tax information.
        assertFailure(call("doDeclareVerify", "2", "null", "2024-03-01", "2024-03-31", "true", "true"), "请完善税务信息。");
        // With no declare date and no period, the empty-period message is returned.
        assertFailure(call("doDeclareVerify", "1", "null", "null", "null", "true", "true"), "申报属期不能为空。");
    }
}
