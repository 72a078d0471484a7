package kd.taxc.tcvat.formplugin.prepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;

/** J72: picking prepay projects (the selection dialog) and the project F7 list. */
public class ProjectPickTest {
    private HostRunner runner;

    @Before
    public void load() throws Exception {
        runner = new HostRunner("src/test/resources/j72/projects.json");
    }

    @Test
    public void selectionDialogOffersTheOrgsOpenProjectsAndReturnsTheChoice() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("row_org", Collections.singletonList(1L));
        params.put("row_project", Collections.singletonList(61L));
        runner.open("tcvat_prepay_project_sele", params);

        // no project before an org is chosen
        String early = runner.act("f7", "project");
        assertTrue(early, early.endsWith("f7 project cancelled\ntip: 请先选择核算组织。\n"));

        // the orgs offered are those the row's org takes data for
        assertTrue(runner.act("f7", "org", "from=bos_org").contains("f7 org offers: [1]\n"));
        runner.getView().getModel().setValue("org", new Long[]{1L});
        String projects = runner.act("f7", "project", "from=tcvat_prepay_project_info");
        assertTrue(projects, projects.contains("f7 project offers: [61, 62, 63, 66]\n"));

        runner.act("click", "btnok");
        assertEquals("{project=[61]}", String.valueOf(runner.getView().getReturnedData()));
    }

    @Test
    public void projectF7ListShowsTheParentOrgsOpenProjectsWithTheirTaxOrg() throws Exception {
        runner.open("tcvat_prepay_project_sele", Collections.singletonMap("orgid", (Object) "1"));
        DevFormView parent = runner.getView();
        runner.open("tcvat_prepay_project_f7", new HashMap<>());
        runner.getView().setParentView(parent);
        String listed = runner.act("list", "number", "name", "createtime", "org.name", "taxorg.name");
        // the parent org's open projects, without the creation time; one kept without a tax org (66) shows the tax org
        // its accounting org maps to
        assertTrue(listed, listed.contains("columns: [number, name, org.name, taxorg.name]\nrow 61: "));
        assertTrue(listed, listed.endsWith("row 63: {number=\"P3\", name=\"Tunnel\", org.name=\"Org A\", taxorg.name=\"Org A\"}\n"
                + "row 66: {number=\"P6\", name=\"Canal\", org.name=\"Org A\", taxorg.name=\"Org A\"}\n"));
    }
}
