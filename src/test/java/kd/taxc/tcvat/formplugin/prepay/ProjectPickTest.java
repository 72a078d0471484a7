package kd.taxc.tcvat.formplugin.prepay;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.devhost.HostRunner;

/** Picking prepay projects (the selection dialog) and the project F7 list. */
public class ProjectPickTest {
    private HostRunner runner;

    @Before
    public void load() throws Exception {
        runner = new HostRunner("src/test/resources/project/projects.json");
    }

    @Test
    public void selectionDialogOffersTheOrgsOpenProjectsAndReturnsTheChoice() throws Exception {
        runner.act("open", "tcvat_prepay_project_sele", "row_org=[1]", "row_project=[61]");

        // no project before an org is chosen
        String early = runner.act("f7", "project");
        assertTrue(early, early.endsWith("f7 project cancelled\ntip: 请先选择核算组织。\n"));

        // the orgs offered are those the row's org takes data for
        assertTrue(runner.act("f7", "org", "from=bos_org").contains("f7 org offers: [1]\n"));
        runner.act("set", "org", "1");
        String projects = runner.act("f7", "project", "from=tcvat_prepay_project_info");
        assertTrue(projects, projects.contains("f7 project offers: [61, 62, 63, 66]\n"));

        String shown = runner.act("click", "btnok");
        assertTrue(shown, shown.contains("returned: {project=[61]}"));
    }

    @Test
    public void projectF7ListShowsTheParentOrgsOpenProjectsWithTheirTaxOrg() throws Exception {
        runner.act("open", "tcvat_prepay_project_sele", "orgid='1'");
        runner.act("set", "org", "1");
        // the project field's F7 opens its list
        runner.act("f7", "project", "open=tcvat_prepay_project_f7");
        runner.act("view", "tcvat_prepay_project_f7");
        String listed = runner.act("list", "number", "name", "createtime", "org.name", "taxorg.name");
        // the parent org's open projects, without the creation time; one kept without a tax org (66) shows the tax org
        // its accounting org maps to
        assertTrue(listed, listed.contains("columns: [number, name, org.name, taxorg.name]\nrow 61: "));
        assertTrue(listed, listed.endsWith("row 63: {number=\"P3\", name=\"Tunnel\", org.name=\"Org A\", taxorg.name=\"Org A\"}\n"
                + "row 66: {number=\"P6\", name=\"Canal\", org.name=\"Org A\", taxorg.name=\"Org A\"}\n"));
    }
}
