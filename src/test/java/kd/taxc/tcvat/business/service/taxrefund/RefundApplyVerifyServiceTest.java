/*
 * Calls two methods of the refund pre-check service through the runner's "call" action on a ledger
 * fixture and compares the message each returns, where an empty string means the check passed. The
 * @Before method builds a fresh runner per test, so no test sees another's state.
 */
package kd.taxc.tcvat.business.service.taxrefund;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.devhost.HostRunner;

/** The refund pre-check, called through the start on src/test/resources/refund/ledger.json. */
public class RefundApplyVerifyServiceTest {
    private static final String SERVICE = RefundApplyVerifyService.class.getName() + ".";

    private HostRunner runner;

    @Before
    public void load() throws Exception {
        runner = new HostRunner("src/test/resources/refund/ledger.json");
    }

    /**
     * Puts the qualified method name first, then the arguments, as the runner's call action
     * expects.
     */
    private String call(String method, String... args) throws Exception {
        String[] words = new String[args.length + 1];
        words[0] = SERVICE + method;
        System.arraycopy(args, 0, words, 1, args.length);
        String printed = runner.act("call", words);
        // 10 is the length of "returned: "; the rest is parsed as a JSON string, so a quoted
        // return value comes back unquoted and an empty one as "".
        return JSON.parseObject(printed.substring(printed.indexOf("returned: ") + 10).trim(), String.class);
    }

    @Test
    public void commonValidStopsAtTheLicenceCheck() throws Exception {
        assertEquals("请确保组织的“许可状态”正确且组织的“统一社会信用代码”与授权一致。",
                call("commonValid", "1", "tcvat_ldts_apply", "2024-03-01", "2024-03-31"));
    }

    @Test
    public void ledgerChecksGiveTheFirstReasonARefundCannotBeApplied() throws Exception {
        // Org 1 in March passes every ledger check, so the message is empty.
        assertEquals("", call("validTaxAccount", "1", "2024-03-01", "2024-03-31"));
        assertEquals("组织（Org A）当前纳税信用等级不满足留抵退税申请条件。（留抵退税申请条件：纳税信用等级为A或B。）",
                call("validTaxAccount", "1", "2024-04-01", "2024-04-30"));
        assertEquals("组织（Org B）为一般企业，本期增量留抵税额小于50万元，不满足留抵退税申请条件。",
                call("validTaxAccount", "2", "2024-03-01", "2024-03-31"));
        assertEquals("组织（Org B）当前税期增值税申报表未审批通过，请先完成审批。",
                call("validTaxAccount", "2", "2024-04-01", "2024-04-30"));
        assertEquals("已完成留抵退税初始化的组织才能办理退税申请，初始化路径:“税务云>增值税>基础设置>留抵退税初始化”。",
                call("validTaxAccount", "3", "2024-03-01", "2024-03-31"));
        // a quarter asked for a monthly filer
        assertEquals("所选择的期间与缴纳期限不符，请重新选择。", call("validTaxAccount", "1", "2024-01-01", "2024-03-31"));
    }
}
