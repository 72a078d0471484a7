package kd.taxc.tcvat.business.dynamicrow.vatrta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/** J64: the RTA summary rows of a group head and its branch for a quarter, on src/test/resources/j64/group.json. */
public class VatrtaRowsTest {

    @Test
    public void eachGroupOrgComparesItsAccruedAndDeclaredShares() throws Exception {
        new HostRunner("src/test/resources/j64/group.json");
        BussinessParamsVo vo = new BussinessParamsVo();
        vo.setOrgId("10");
        vo.setStartDate(MemoryStore.toDate("2024-01-01"));
        vo.setEndDate(MemoryStore.toDate("2024-03-31"));
        Map<String, Object> params = new HashMap<>();
        params.put("templateId", 900L);
        vo.setExtendParams(params);
        VatrtaMultiFetchDataPlugin plugin = new VatrtaMultiFetchDataPlugin();
        assertNull(plugin.query(vo));
        List<DynamicRowModel> models = plugin.globalDynrowQuery(vo);
        assertEquals(2, models.size());

        // VAT shares: accrued from the audited January and February drafts, declared from the quarter's return
        List<Map<String, String>> vat = models.get(0).getRowList();
        assertEquals("sefpbd_dynrow#1", models.get(0).getDynRowNo());
        assertEquals(2, vat.size());
        assertEquals("10 Head Ltd 220 10 330 15", vatRow(vat.get(0)));
        assertEquals("11 Branch One 40 0 60 0", vatRow(vat.get(1)));
        assertEquals("2", vat.get(1).get("sefpbd_dynrow#sefpbd_ybhwjlwjzjtxmjtje"));

        // surcharges: three per org, numbered with a gap between orgs
        List<Map<String, String>> fjsf = models.get(1).getRowList();
        assertEquals(6, fjsf.size());
        assertEquals("1 10 006 15.75 23.10", fjsfRow(fjsf.get(0)));
        assertEquals("2 10 019 0 9.90", fjsfRow(fjsf.get(1)));
        // the branch's city tax from the surcharge allocation form; its half-filled accrual row is skipped
        assertEquals("5 11 006 0 4.20", fjsfRow(fjsf.get(3)));
        assertEquals("6 11 019 0 0", fjsfRow(fjsf.get(4)));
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
