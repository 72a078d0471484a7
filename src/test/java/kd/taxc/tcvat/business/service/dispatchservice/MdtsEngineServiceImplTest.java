package kd.taxc.tcvat.business.service.dispatchservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.devhost.HostRunner;

/** The export refund (mdts) amounts that the surcharge allocation rows and the accrual draft's overview rows take from the app's service MdtsEngineServiceImpl. */
public class MdtsEngineServiceImplTest {

    /** The rows the template page's fetch of a dynamic row plugin prints for the request's k=v. */
    private static JSONArray rows(String dataFile, String plugin, String... request) throws Exception {
        String[] words = new String[request.length + 1];
        words[0] = "kd.taxc.tcvat.business.dynamicrow.draft." + plugin;
        System.arraycopy(request, 0, words, 1, request.length);
        String printed = new HostRunner(dataFile).act("fetch", words);
        return JSON.parseArray(printed.substring(printed.indexOf("rows: ") + 6, printed.indexOf('\n', printed.indexOf("rows: "))));
    }

    @Test
    public void surchargeColumnThreeOfTheSummaryHeadIsTheGroupsMdAmount() throws Exception {
        // March md rules of the head (20) and branch one (5.5); the head's mdt rule, February and the disabled rule of branch two do not count
        JSONArray rows = rows("src/test/resources/surcharge/mdts.json", "FjsffpMultiFetchDataPlugin",
                "orgid=10", "skssqq=2024-03-01", "skssqz=2024-03-31", "taxlimit=month");
        String col3 = "tcvat_fjsffp_ybnsr_dynrow#tcvat_fjsffp_ybnsr_zzsmdse";
        assertEquals("25.50", rows.getJSONObject(0).getBigDecimal(col3).toPlainString());
        // a branch's column 3 stays zero
        assertEquals(0, rows.getJSONObject(3).getBigDecimal(col3).signum());
    }

    @Test
    public void zlbRowsOfEachAccountingOrgCarryTheirMdtsAmounts() throws Exception {
        // the quarter's mdt amounts of plant 1 (40 + 2.5, April's not) and plant 2 (7), plant 2's jzjt refund 11.125
        JSONArray rows = rows("src/test/resources/zlbmulti/mdts.json", "TcvatZlbMultiFetchDataPlugin",
                "orgid=1", "skssqq=2024-01-01", "skssqz=2024-03-31", "draftpurpose=sjjt", "taxPayerType=zzsybnsr", "deadLine=ajsb",
                "premultideclaresbbid=900");
        assertEquals(4, rows.size());
        assertEquals("101 ybxm 42.5 null", show(rows.getJSONObject(0)));
        assertEquals("102 ybxm 7 null", show(rows.getJSONObject(2)));
        assertEquals("102 jzjtxm 0 11.13", show(rows.getJSONObject(3)));
    }

    private static String show(JSONObject row) {
        return row.get("fwdzlb_hszz#hszz") + " " + row.get("fwdzlb_xm#hszz") + " " + row.get("fwdzlb_11mdtytse#hszz") + " "
                + row.get("fwdzlb_69jzjtsjtsetsse#hszz");
    }
}
