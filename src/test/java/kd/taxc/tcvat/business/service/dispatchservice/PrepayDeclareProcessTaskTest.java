package kd.taxc.tcvat.business.service.dispatchservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.HostRunner;

/** The batch prepay task on src/test/resources/prepaytask/projects.json, tried up to its licence check. */
public class PrepayDeclareProcessTaskTest {
    private static final String TASK = PrepayDeclareProcessTask.class.getName();
    private static final String REFUSED = "请确保组织的“许可状态”正确且组织的“统一社会信用代码”与授权一致。";

    private HostRunner runner;

    @Before
    public void load() throws Exception {
        runner = new HostRunner("src/test/resources/prepaytask/projects.json");
    }

    /** The task's closing log line, the results per project. */
    private String runTask(String... params) throws Exception {
        List<String> words = new ArrayList<>(Arrays.asList(params));
        words.add(0, TASK);
        String printed = runner.act("task", words.toArray(new String[0]));
        assertFalse(printed, printed.contains("saved"));
        String[] logged = printed.split("log: ");
        return logged[logged.length - 1].trim();
    }

    @Test
    public void eachOpenApprovedProjectIsRefusedAtTheLicenceCheckAfterThePeriodCheck() throws Exception {
        assertEquals("PrepayDeclareProcessTask: [MESSAGE: 11 result :false: " + REFUSED
                        + ", MESSAGE: 12 result :false: " + REFUSED + "]",
                runTask("orgId=1,2", "startDate=2024-03-01", "endDate=2024-03-31"));
        // no org given: the orgs of the task parameters
        assertEquals("PrepayDeclareProcessTask: [MESSAGE: 12 result :false: " + REFUSED + "]",
                runTask("orgids=2", "startDate=2024-01-01", "endDate=2024-03-31"));
        // a period that is no whole month or quarter is refused first
        assertEquals("PrepayDeclareProcessTask: [MESSAGE: 11 result :false: 所属税期需为整月或整季度。]",
                runTask("orgId=1", "startDate=2024-03-02", "endDate=2024-03-31"));
    }
}
