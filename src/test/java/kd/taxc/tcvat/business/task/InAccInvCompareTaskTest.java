package kd.taxc.tcvat.business.task;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.devhost.HostRunner;

/** The input account-vs-invoice comparison task, run as the result bill starts it, on src/test/resources/accinv/writeoff.json. */
public class InAccInvCompareTaskTest {

    private static JSONObject run(String request) throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/accinv/writeoff.json");
        String printed = runner.act("task", InAccInvCompareTask.class.getName(), "requestDto=" + request);
        String line = printed.substring(printed.indexOf("task result: ") + 13);
        return JSON.parseObject(line.substring(0, line.indexOf('\n')));
    }

    private static List<String> rows(JSONArray rows, String... fields) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder s = new StringBuilder();
            for (String field : fields) {
                Object v = rows.getJSONObject(i).get(field);
                s.append(s.length() == 0 ? "" : " ").append(v instanceof Number
                        ? new java.math.BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : v);
            }
            shown.add(s.toString());
        }
        return shown;
    }

    @Test
    public void marchSplitsIntoMatchedUnmatchedVouchersAndUnmatchedInvoices() throws Exception {
        JSONObject result = run("{\"orgId\":1,\"startDate\":\"2024-03-01\",\"endDate\":\"2024-03-31\",\"wfsceneId\":200,"
                + "\"wfStartDate\":\"2024-03-01\",\"wfEndDate\":\"2024-03-31\",\"inWf\":true}");
        assertEquals("true", result.getString("success"));
        JSONObject dto = JSON.parseObject(result.getString("result"));
        // written off against each other, voucher and invoice both in March (WF2's invoice is February's)
        assertEquals("[V1 I1 30]", rows(dto.getJSONArray("entryMap"), "vouchercode", "invoiceno", "nowriteoff").toString());
        // vouchers of the accounting org with an amount left: V1 100 - 30, V2 untouched; V3 is used up, V4 is April's
        assertEquals("[V1 100 70, V2 50 50]", rows(dto.getJSONArray("entryMap1"), "vouchercode", "je", "nowriteoff").toString());
        // invoices with tax left: I1 40 - 30, I2 untouched; I9 is another org's
        assertEquals("[I1 10, I2 6]", rows(dto.getJSONArray("entryMap2"), "invoiceno", "nowriteoff").toString());

        // without a write-off period nothing is compared
        result = run("{\"orgId\":1,\"startDate\":\"2024-03-01\",\"endDate\":\"2024-03-31\",\"wfsceneId\":200,\"inWf\":true}");
        assertEquals("true", result.getString("success"));
        dto = JSON.parseObject(result.getString("result"));
        assertEquals(0, dto.getJSONArray("entryMap1").size());
    }
}
