package kd.taxc.tcvat.business.dynamicrow.vatrta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.devhost.HostRunner;
import com.alibaba.fastjson.JSON;

/** The RTA summary rows of a group head and its branch for a quarter, on src/test/resources/vatrta/group.json. */
public class VatrtaRowsTest {

    @Test
    public void eachGroupOrgComparesItsAccruedAndDeclaredShares() throws Exception {
        String fetched = new HostRunner("src/test/resources/vatrta/group.json").act("fetch", VatrtaMultiFetchDataPlugin.class.getName(),
                "orgid=10", "startdate=2024-01-01", "enddate=2024-03-31", "templateId=900");
        // no rows of a group of its own: all come as the report's dynamic rows, two groups
        assertFalse(fetched, fetched.contains("\nrows: "));
        String[] lines = fetched.split("\n");
        assertEquals(fetched, 3, lines.length);

        // VAT shares: accrued from the audited January and February drafts, declared from the quarter's return
        assertTrue(lines[1], lines[1].startsWith("dynamic rows sefpbd_dynrow#1: ["));
        List<Map<String, String>> vat = rows(lines[1]);
        assertEquals(2, vat.size());
        assertEquals("10 Head Ltd 220 10 330 15", vatRow(vat.get(0)));
        assertEquals("11 Branch One 40 0 60 0", vatRow(vat.get(1)));
        assertEquals("2", vat.get(1).get("sefpbd_dynrow#sefpbd_ybhwjlwjzjtxmjtje"));

        // surcharges: three per org, numbered with a gap between orgs
        List<Map<String, String>> fjsf = rows(lines[2]);
        assertEquals(6, fjsf.size());
        assertEquals("1 10 006 15.75 23.10", fjsfRow(fjsf.get(0)));
        assertEquals("2 10 019 0 9.90", fjsfRow(fjsf.get(1)));
        // the branch's city tax from the surcharge allocation form; its half-filled accrual row is skipped
        assertEquals("5 11 006 0 4.20", fjsfRow(fjsf.get(3)));
        assertEquals("6 11 019 0 0", fjsfRow(fjsf.get(4)));
    }

    /** The rows a "dynamic rows" line prints. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> rows(String line) {
        return (List<Map<String, String>>) (List<?>) JSON.parseArray(line.substring(line.indexOf(": ") + 2), Map.class);
    }

    private static String vatRow(Map<String, String> row) {
        return row.get("sefpbd_dynrow#sefpbd_orgnumber") + " " + row.get("sefpbd_dynrow#sefpbd_nsrmc") + " "
                + row.get("sefpbd_dynrow#sefpbd_ybhwjlwybxmjtje") + " " + row.get("sefpbd_dynrow#sefpbd_ysfwybxmjtje") + " "
                + row.get("sefpbd_dynrow#sefpbd_ybhwjlwybxmsbje") + " " + row.get("sefpbd_dynrow#sefpbd_ysfwybxmsbje");
    }

    private static String fjsfRow(Map<String, String> row) {
        return row.get("fjsffpbd_dynrow#fjsffpbd_seq") + " " + row.get("fjsffpbd_dynrow#fjsffpbd_orgnumber") + " "
                + row.get("fjsffpbd_dynrow#fjsffpbd_taxname") + " " + row.get("fjsffpbd_dynrow#fjsffpbd_bqybtsejtje") + " "
                + row.get("fjsffpbd_dynrow#fjsffpbd_bqybtsesbje");
    }
}
