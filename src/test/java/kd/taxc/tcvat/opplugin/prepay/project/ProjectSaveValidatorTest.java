package kd.taxc.tcvat.opplugin.prepay.project;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.devhost.HostRunner;

/** Saving a prepay project runs ProjectSaveValidator on the project entity. */
public class ProjectSaveValidatorTest {

    private static String errors(HostRunner runner, String id) throws Exception {
        List<String> errors = new ArrayList<>();
        // saved in its form: the entity's save lists the validator
        runner.act("open", "tcvat_prepay_project_info", "pkid=" + id);
        for (String line : runner.act("do", "save").split("\n")) {
            if (line.startsWith("validation error: ")) {
                errors.add(line.substring("validation error: ".length()));
            }
        }
        return errors.toString();
    }

    @Test
    public void refusesDuplicateNumbersAndIncompleteProjects() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/project/projects.json");
        assertEquals("[编码已存在。]", errors(runner, "62"));
        assertEquals("[请填写“附加税费项目所在地”。]", errors(runner, "63"));
        assertEquals("[请配置组织取数关系，路径:“税务云>基础设置>税务组织管理>税务组织映射关系”。]", errors(runner, "64"));
        assertEquals("[当前税务组织的纳税主体信息“未审核”，或使用状态为“不可用”，无法执行当前操作。, “合同有效期起”需早于“合同有效期止”。]",
                errors(runner, "65"));
        // a project saved again is no duplicate of itself
        assertEquals("[]", errors(runner, "61"));
    }
}
