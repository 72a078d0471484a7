package kd.taxc.tcvat.business.service.identification;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.devhost.HostRunner;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.impl.DefaultInputJzjtTagListQuerySubPlugin;

/** The input jzjt tag list's queries (default sub-plugin included), on src/test/resources/tagquery/input.json. */
public class InputInvoiceSummaryQueryServiceTest {

    private static final String SERVICE = InputInvoiceSummaryQueryService.class.getName();

    /**
     * "invoiceno org type effective available signed refundable undistinguished consumertype" per row: the list's common
     * filter (JSON) mapped by the service, then the rows it collects with the fast filters (JSON), both called from the start.
     */
    private static List<String> rows(String common, String fast) throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/tagquery/input.json");
        String filters = returned(runner.act("call", SERVICE + ".getFilterListByField", common));
        List<String> rows = new ArrayList<>();
        for (Object item : JSON.parseArray(returned(runner.act("call", SERVICE + ".collectDateSet", filters, fast, "test")))) {
            JSONObject row = (JSONObject) item;
            StringBuilder s = new StringBuilder(row.getString("invoiceno") + " " + row.getString("org") + " " + row.getString("type"));
            for (String amount : new String[]{"effectivetaxamount", "avaliabletaxamount", "signedtaxamount",
                    "refundabletaxamount", "undistinguishtaxamount"}) {
                s.append(' ').append(row.getBigDecimal(amount).stripTrailingZeros().toPlainString());
            }
            rows.add(s.append(' ').append(row.getString("consumertype")).toString());
        }
        return rows;
    }

    private static String returned(String printed) {
        return printed.split("returned: ")[1].split("\n")[0];
    }

    @Test
    public void deductibleInvoicesOfTheOrgWithWhatIsAlreadyTagged() throws Exception {
        // the org given by name, as the list's common filter gives it
        List<String> rows = rows("[{'propName': 'orgs.name', 'compareType': '=', 'value': 'Org A'}]", "[]");
        // N2 is not for deduction, S3 is another org's; C1N1 has 30 + 20 tagged (the type-1 record is no tag)
        assertEquals(Arrays.asList("N1 1 4 130 80 50 30 20 4", "E01 1 27 6 6 0 0 0 "), rows);
        // a fast filter on the shown columns
        assertEquals(Arrays.asList("E01 1 27 6 6 0 0 0 "), rows("[{'propName': 'orgs.id', 'compareType': '=', 'value': '1'}]",
                "[{'property': 'salername', 'cp': '=', 'value': 'Other'}]"));
        // another org, from April on: none
        assertEquals(new ArrayList<>(), rows("[{'propName': 'orgs', 'compareType': '=', 'value': '2'},"
                + " {'propName': 'period', 'compareType': '>=', 'value': '2024-04-01'}]", "[]"));
    }

    @Test
    public void anOrgNameThatNoOrgHasFindsNoInvoices() throws Exception {
        assertEquals(new ArrayList<>(), rows("[{'propName': 'orgs.name', 'compareType': '=', 'value': 'Org Z'}]", "[]"));
    }

    @Test
    public void theDefaultSubPluginMapsTheListFiltersItKnowsAndDropsTheRest() throws Exception {
        // the service's sub-plugin, called with the list's common filter items; it adds the filters it maps
        String printed = new HostRunner("src/test/resources/tagquery/input.json").act("call",
                DefaultInputJzjtTagListQuerySubPlugin.class.getName() + ".beforeQueryChangeCommonFilter",
                "{'commonFilterItemList': [{'propName': 'orgs.name', 'compareType': 'like', 'value': '%Org%'},"
                        + " {'propName': 'orgs.name', 'compareType': '=', 'value': 'Org B'},"
                        + " {'propName': 'invoicetype.id', 'compareType': '=', 'value': 4}, {'propName': 'salername', 'compareType': '=', 'value': 'Seller'}]}");
        assertEquals("[tax_org.name like '%Org%', tax_org = 2, invoice_type = 4]",
                JSON.parseObject(printed.split("argument 1: ")[1].split("\n")[0]).getString("commonFilterList"));
    }
}
