/*
 * A test that calls calculateYZEjjgSeftZlb through HostRunner's "call" action, passing a JSON map
 * of cell values followed by quoted string arguments. It then reads the level-2 allocation rows
 * from MemoryStore. Each sub-org's service sales and allocation ratio are joined into one string
 * and compared.
 */
package kd.taxc.tcvat.business.service.zlb;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** The group (prepaid) summary's level-2 tax allocation, on src/test/resources/zlbyz/ejjg.json. */
public class YbhzZlbCalculateServiceTest {

    /** Service sales of every service merge code (3, 4 and 5) share the level-2 group's service allocation. */
    @Test
    public void levelTwoAllocationCountsAllServiceSales() throws Exception {
        String printed = new HostRunner("src/test/resources/zlbyz/ejjg.json").act("call",
                YbhzZlbCalculateService.class.getName() + ".calculateYZEjjgSeftZlb", "{\"tcvat_zlb_zzsybnsr_ybhz#31#ybxm\": \"40\"}",
                "'9001'", "nssb", "'71'", "'2024-03-01'", "'2024-03-31'", "zzsybnsr_ybhz", "aysb");
        // A TreeMap sorts the entries by sub-org, which keeps the string compared below stable.
        Map<String, String> split = new TreeMap<>();
        for (DynamicObject row : MemoryStore.rows("tcvat_zlb_yz_ejjgseft")) {
            // Only the ratio has its trailing zeros stripped; the amount keeps its scale and
            // prints as 300.00.
            split.put(row.getString("suborg"), row.getBigDecimal("ysfwxssr").toPlainString() + "/"
                    + row.getBigDecimal("ysfwfpbl").stripTrailingZeros().toPlainString());
        }
        // 300 / (300 + 100) gives 0.75, and 100 / 400 gives 0.25.
        assertEquals(printed, "{72=300.00/0.75, 73=100.00/0.25}", split.toString());
    }
}
