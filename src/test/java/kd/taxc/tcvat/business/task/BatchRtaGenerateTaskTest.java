package kd.taxc.tcvat.business.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.devhost.HostRunner;

/** J63: the scheduled batch of RTA drafts, run as the scheduler runs it, on src/test/resources/j63/returns.json. */
public class BatchRtaGenerateTaskTest {
    /** The subtask class the batch names; the scheduler loads it by that name. */
    static final Class<?> SUBTASK = SingleRtaGenerateTask.class;

    private static JSONArray subTaskResults(String executeTime) throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/j63/returns.json");
        String printed = runner.act("task", BatchRtaGenerateTask.class.getName(), "userid=7", "executeTime=" + executeTime);
        JSONObject result = JSON.parseObject(printed.split("task result: ")[1].split("\n")[0]);
        return result.getJSONArray("subTaskResults");
    }

    @Test
    public void lastMonthsDeclaredGeneralReturnsWithoutAnRtaDraftGetOneSubtaskEach() throws Exception {
        JSONArray results = subTaskResults("2024-04-10");
        // org 2 already has its draft, org 3 files as small-scale, org 4 has not declared
        assertEquals(2, results.size());
        for (int i = 0; i < 2; i++) {
            JSONObject sub = results.getJSONObject(i);
            assertEquals(i == 0 ? "1" : "5", sub.getJSONObject("businessParams").getString("orgid"));
            assertEquals(i + 1, sub.getIntValue("taskSerialNumber"));
            // the generation service itself is not part of this module
            assertEquals("false", sub.getString("success"));
            assertEquals("Service tcvat.RtaGenerateService.generate is not available here.", sub.getString("executeDetail"));
        }
        // run in a month after which nothing was declared: no subtasks
        assertEquals(0, subTaskResults("2024-06-10").size());
    }
}
