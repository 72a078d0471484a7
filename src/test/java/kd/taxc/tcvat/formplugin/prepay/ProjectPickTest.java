package kd.taxc.tcvat.formplugin.prepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.devhost.DevFormView;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** J72: picking prepay projects (the selection dialog) and the project F7 list. */
public class ProjectPickTest {
    private HostRunner runner;

    @Before
    public void load() throws Exception {
        runner = new HostRunner("src/test/resources/j72/projects.json");
    }

    /** The ids of the stored projects that the filters let through. */
    private static List<Object> offered(List<QFilter> filters) {
        return offered("tcvat_prepay_project_info", filters);
    }

    private static List<Object> offered(String entity, List<QFilter> filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : MemoryStore.load(entity, filters.toArray(new QFilter[0]))) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    private ListShowParameter f7(ProjectSelectFormPlugin plugin, String field) {
        ListShowParameter list = new ListShowParameter();
        plugin.beforeF7Select(new BeforeF7SelectEvent(this, new DynamicProperty(field), 0, list));
        return list;
    }

    @Test
    public void selectionDialogOffersTheOrgsOpenProjectsAndReturnsTheChoice() throws Exception {
        runner.act("open", "tcvat_prepay_project_sele", "row_org=[1]", "row_project=[61]");
        ProjectSelectFormPlugin plugin = (ProjectSelectFormPlugin) runner.getView().getPlugins().get(0);

        // no project before an org is chosen
        BeforeF7SelectEvent early = new BeforeF7SelectEvent(this, new DynamicProperty("project"), 0, new ListShowParameter());
        plugin.beforeF7Select(early);
        assertTrue(early.isCancel());
        assertEquals("[tip: 请先选择核算组织。]", runner.getView().getShown().toString());

        // the orgs offered are those the row's org takes data for
        assertEquals(Collections.singletonList(1L), offered("bos_org", f7(plugin, "org").getListFilterParameter().getQFilters()));
        runner.act("set", "org", "1");
        assertEquals(Arrays.asList(61L, 62L, 63L), offered(f7(plugin, "project").getListFilterParameter().getQFilters()));

        String shown = runner.act("click", "btnok");
        assertTrue(shown, shown.contains("returned: {project=[61]}"));
    }

    @Test
    public void projectF7ListShowsTheParentOrgsOpenProjectsWithTheirTaxOrg() throws Exception {
        runner.act("open", "tcvat_prepay_project_sele", "orgid='1'");
        DevFormView parent = runner.getView();
        runner.act("open", "tcvat_prepay_project_f7");
        runner.getView().setParentView(parent);
        ProjectListPlugin plugin = (ProjectListPlugin) runner.getView().getPlugins().get(0);

        List<QFilter> filters = new ArrayList<>();
        plugin.setFilter(new SetFilterEvent(this, filters, null));
        assertEquals(Arrays.asList(61L, 62L, 63L), offered(filters));

        List<IListColumn> columns = new ArrayList<>();
        for (String key : new String[]{"number", "name", "createtime", "org.name", "taxorg.name"}) {
            ListColumn column = new ListColumn();
            column.setListFieldKey(key);
            columns.add(column);
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
        plugin.beforeCreateListColumns(args);
        List<String> shown = new ArrayList<>();
        args.getListColumns().forEach(c -> shown.add(c.getListFieldKey()));
        assertEquals(Arrays.asList("number", "name", "org.name", "taxorg.name"), shown);

        // a project kept without a tax org shows the tax org its accounting org maps to
        BeforeCreateListDataProviderArgs provider = new BeforeCreateListDataProviderArgs(this);
        plugin.beforeCreateListDataProvider(provider);
        provider.getListDataProvider().setQuery("tcvat_prepay_project_info", new QFilter[]{new QFilter("id", "=", 64L)});
        assertEquals(1L, provider.getListDataProvider().getData(0, 10).get(0).getLong("taxorg.id"));
    }
}
