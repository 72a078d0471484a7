/*
 * Checks the jzjt product form on products.json. Setting an org fills its filed project and end
 * date, and the pickers are limited to that org's filing. Import finds the project by its number.
 * Save is refused for bad date order, dates outside the filing, and a code whose dates meet
 * another product of the same code. Fixture rows 951, 952, 953 and 955 each trigger one of these
 * save outcomes.
 */
package kd.taxc.tcvat.formplugin.identification.output.jzjtproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** The jzjt products, edited in their form and checked on save, on jzjt/products.json. */
public class JzjtProductEditPluginTest {
    /**
     * A new runner is built before each test, so products saved by one test are not seen by
     * another.
     */
    private HostRunner r;

    @Before
    public void load() throws Exception {
        r = new HostRunner("src/test/resources/jzjt/products.json");
    }

    /**
     * Reads from whichever view is current, so after each "open" the values come from the newly
     * opened form.
     */
    private Object value(String field) {
        return r.getView().getModel().getValue(field);
    }

    @Test
    public void productIsFilledFromTheOrgsFilingAndSaved() throws Exception {
        r.act("open", "tcvat_jzjt_product");
        String printed = r.act("set", "orgid", "14");
        // Org 14's taxpayer record fails the check, so the org is refused and cleared, as the next
        // assertion shows.
        assertTrue(printed, printed.contains("error: 当前税务组织的纳税主体信息“未审核”，或使用状态为“不可用”，无法执行当前操作。"));
        assertNull(value("orgid"));

        // the org's one filed project becomes the default, valid to the end of its filing
        r.act("set", "orgid", "11");
        // Org 11 has one filed project, 801, which becomes the default. Its filing end,
        // 2099-12-31, becomes the product's end date.
        assertEquals(801L, ((DynamicObject) value("jzjtproject")).getLong("id"));
        assertEquals("2099-12-31", String.format("%tF", value("enddate")));
        r.act("set", "startdate", "2024-01-01");
        // the project picker offers the projects the org filed only
        printed = r.act("f7", "jzjtproject", "from=tpo_tcvat_bizdef_entity");
        assertTrue(printed, printed.contains("f7 jzjtproject offers: [801]"));

        r.act("click", "number");
        // Clicking number shows the catalogue list as the last shown form.
        List<FormShowParameter> forms = r.getView().getShownForms();
        ListShowParameter catalogue = (ListShowParameter) forms.get(forms.size() - 1);
        assertEquals("tpo_tcvat_bizdef_entity", catalogue.getFormId());
        // only the leaves of the project's catalogue are offered
        assertEquals(2, QueryServiceHelper.query("tpo_tcvat_bizdef_entity", "id",
                catalogue.getListFilterParameter().getQFilters().toArray(new QFilter[0])).size());
        // the catalogue closes with entry 812 picked
        r.act("closed", "number", "[812]");
        assertEquals("3-1-1", value("number"));

        printed = r.act("do", "save");
        assertTrue(printed, printed.contains("saved tcvat_jzjt_product"));
        DynamicObject product = BusinessDataServiceHelper.loadSingle("tcvat_jzjt_product", "id",
                new QFilter[]{new QFilter("number", "=", "3-1-1")});
        assertEquals(11L, product.getDynamicObject("orgid").getLong("id"));
        assertEquals("Slag brick", product.getString("name"));
        // the entity's save plugin checks the form's save: a code already valid in the same days is refused
        r.act("set", "number", "P-03");
        printed = r.act("do", "save");
        assertTrue(printed, printed.contains("validation error: 产品编码重复。"));

        // imported rows: the project is found by its number; a row whose project is unknown is refused
        r.act("open", "tcvat_jzjt_product");
        // The import row names the org and project by number. The project resolves to 801.
        printed = r.act("importdata", "{'orgid': {'number': 'A01'}, 'jzjtproject': {'number': 'jmxmmc_jzjt_3'}, 'number': '3-2', 'startdate': '2024-01-01'}");
        assertTrue(printed, printed.contains("import row taken"));
        assertEquals(801L, ((DynamicObject) value("jzjtproject")).getLong("id"));
        r.act("open", "tcvat_jzjt_product");
        printed = r.act("importdata", "{'orgid': {'number': 'A01'}, 'jzjtproject': {'number': 'jmxmmc_jzjt_9'}, 'number': '9-1'}");
        // An unknown project number cancels that row's import.
        assertTrue(printed, printed.contains("import cancelled: 即征即退项目不存在。"));
    }

    @Test
    public void numberNeedsAProjectAndEndMustFollowStart() throws Exception {
        r.act("open", "tcvat_jzjt_product", "pkid=953");
        // Product 953 opens with the resourceuse field visible.
        assertEquals(Boolean.TRUE, r.getView().getVisible().get("resourceuse"));
        r.act("set", "jzjtproject", "null");
        // With the project cleared, setting number shows a tip and number stays null.
        String printed = r.act("set", "number", "X-1");
        assertTrue(printed, printed.contains("tip: 请先选择“即征即退项目”。"));
        assertNull(value("number"));
        printed = r.act("set", "enddate", "2023-01-01");
        // An end date before the start is refused and cleared. The assertion below checks that the
        // missing-dates prompt is not shown as well.
        assertTrue(printed, printed.contains("error: “有效期起”需小于“有效期止”。"));
        assertNull(value("enddate"));
        assertFalse(printed, printed.contains("请先填写“有效期起/止”。"));
    }

    @Test
    public void saveRefusesBadDatesDatesOutsideTheFilingAndOverlappingCodes() throws Exception {
        r.act("open", "tcvat_jzjt_product", "pkid=951");
        String printed = r.act("do", "save");
        // 951 has its start after its end.
        assertTrue(printed, printed.contains("validation error: 有效期开始时间不能晚于有效期截止时间，请重新选择。"));
        r.act("open", "tcvat_jzjt_product", "pkid=952");
        printed = r.act("do", "save");
        // 952's dates fall outside its filing.
        assertTrue(printed, printed.contains("validation error: 即征即退产品有效期需在即征即退资格备案有效期内。"));
        r.act("open", "tcvat_jzjt_product", "pkid=953");
        printed = r.act("do", "save");
        // 953's code overlaps another product's.
        assertTrue(printed, printed.contains("validation error: 产品编码重复。"));
        r.act("open", "tcvat_jzjt_product", "pkid=955");
        printed = r.act("do", "save");
        // 955 passes all three checks and is saved.
        assertTrue(printed, printed.contains("saved tcvat_jzjt_product"));
    }

    @Test
    public void saveRefusesACodeWhoseRangeEnclosesAnotherOfTheSameCode() throws Exception {
        // 2025 encloses P-05's March 2025
        r.act("open", "tcvat_jzjt_product", "pkid=955");
        r.act("set", "number", "P-05");
        String printed = r.act("do", "save");
        assertTrue(printed, printed.contains("validation error: 产品编码重复。"));
    }
}
