package kd.taxc.tcvat.business.service.identification;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.devhost.HostRunner;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQueryChangeCommonFilterArgs;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.impl.DefaultInputJzjtTagListQuerySubPlugin;

/** J70: the input jzjt tag list's queries (default sub-plugin included), on src/test/resources/j70/input.json. */
public class InputInvoiceSummaryQueryServiceTest {

    @Before
    public void load() throws Exception {
        new HostRunner("src/test/resources/j70/input.json");
    }

    /** "invoiceno org type effective available signed refundable undistinguished consumertype" per row. */
    private static List<String> rows(List<FilterItemInfo> common, List<QFilter> fast) {
        DataSet dataSet = InputInvoiceSummaryQueryService.collectDateSet(
                InputInvoiceSummaryQueryService.getFilterListByField(common), fast, "test");
        List<String> rows = new ArrayList<>();
        for (Row row : dataSet) {
            StringBuilder s = new StringBuilder(row.getString("invoiceno") + " " + row.getString("org") + " " + row.getString("type"));
            for (String amount : new String[]{"effectivetaxamount", "avaliabletaxamount", "signedtaxamount",
                    "refundabletaxamount", "undistinguishtaxamount"}) {
                s.append(' ').append(((BigDecimal) row.get(amount)).stripTrailingZeros().toPlainString());
            }
            rows.add(s.append(' ').append(row.getString("consumertype")).toString());
        }
        return rows;
    }

    @Test
    public void deductibleInvoicesOfTheOrgWithWhatIsAlreadyTagged() {
        // the org given by name, as the list's common filter gives it
        List<String> rows = rows(Arrays.asList(new FilterItemInfo("orgs.name", "=", "Org A")), new ArrayList<>());
        // N2 is not for deduction, S3 is another org's; C1N1 has 30 + 20 tagged (the type-1 record is no tag)
        assertEquals(Arrays.asList("N1 1 4 130 80 50 30 20 4", "E01 1 27 6 6 0 0 0 "), rows);
        // a fast filter on the shown columns
        assertEquals(Arrays.asList("E01 1 27 6 6 0 0 0 "), rows(Arrays.asList(new FilterItemInfo("orgs.id", "=", "1")),
                Arrays.asList(new QFilter("salername", "=", "Other"))));
        // another org, from April on: none
        assertEquals(new ArrayList<>(), rows(Arrays.asList(new FilterItemInfo("orgs", "=", "2"),
                new FilterItemInfo("period", ">=", "2024-04-01")), new ArrayList<>()));
    }

    @Test
    public void theDefaultSubPluginMapsTheListFiltersItKnowsAndDropsTheRest() {
        BeforeQueryChangeCommonFilterArgs args = new BeforeQueryChangeCommonFilterArgs(Arrays.asList(
                new FilterItemInfo("orgs.name", "like", "%Org%"), new FilterItemInfo("orgs.name", "=", "Org B"),
                new FilterItemInfo("invoicetype.id", "=", 4L), new FilterItemInfo("salername", "=", "Seller")));
        new DefaultInputJzjtTagListQuerySubPlugin().beforeQueryChangeCommonFilter(args);
        List<String> filters = new ArrayList<>();
        for (QFilter f : args.getCommonFilterList()) {
            filters.add(f.getProperty() + " " + f.getCP() + " " + f.getValue());
        }
        assertEquals(Arrays.asList("tax_org.name like %Org%", "tax_org = 2", "invoice_type = 4"), filters);
    }
}
