package kd.taxc.tcvat.opplugin.account;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.taxc.tcvat.opplugin.account.wfrecord.AccInvCompareResultOp;

/** J82: saving an account-vs-invoice comparison result runs AccInvCompareResultOpValidator. */
public class AccInvCompareResultOpTest {

    private static String errors(HostRunner runner, String entity, String id) throws Exception {
        return runner.operation(AccInvCompareResultOp.class.getName(), "save", entity, Collections.singletonList(id)).toString();
    }

    @Test
    public void refusesEmptyResultsAndOverlappingPeriodsOfTheSameScene() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/j82/results.json");
        assertEquals("[当前税务组织已存在对应属期“Scene A”的比对结果单，不能重复生成。]", errors(runner, "tcvat_acc_inv_comp", "92"));
        assertEquals("[无可保存的账票比对结果。]", errors(runner, "tcvat_acc_inv_comp", "93"));
        // another scene of the same period may be saved
        assertEquals("[]", errors(runner, "tcvat_acc_inv_comp", "94"));
        // the input-side result keeps three grids only
        assertEquals("[无可保存的账票比对结果。]", errors(runner, "tcvat_in_accinv_comp", "97"));
    }
}
