/*
 * Feeds rows to NcpDeclareNameImportPlugin through HostRunner's import action and matches the
 * per-row outcome lines it prints. The first test sends twelve rows, each aimed at one rule: whole
 * months, start before end, the org's tax main, usability and permission, overlaps on code or on
 * name, date format and an unknown org. It then counts what the table holds.
 */
package kd.taxc.tcvat.formplugin.ncp.batchimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.devhost.HostRunner;
import kd.bos.devhost.MemoryStore;

/** Importing NCP declaration names, one row a batch, on src/test/resources/ncp/import.json. */
public class NcpDeclareNameImportPluginTest {

    /**
     * Builds one import row as JSON text with the values inserted as they are, and leaves out the
     * enddate key when end is null; for example, row("A01", "N1", "Corn", "2024-01-01", null)
     * gives {"orgid":{"number":"A01"},"number":"N1","name":"Corn","startdate":"2024-01-01"}.
     */
    private static String row(String org, String number, String name, String start, String end) {
        return "{\"orgid\":{\"number\":\"" + org + "\"},\"number\":\"" + number + "\",\"name\":\"" + name
                + "\",\"startdate\":\"" + start + "\"" + (end == null ? "" : ",\"enddate\":\"" + end + "\"") + "}";
    }

    @Test
    public void onlyWholeMonthsOfUsablePermittedOrgsWithoutOverlapsAreImported() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/ncp/import.json");
        // A row's place in this array, counting from 1, is the row number the import reports.
        String rows = "[" + String.join(",",
                row("A01", "N1", "Corn", "2024-01-01", "2024-12-31"),
                row("A01", "N2", "Rice", "2024-01-15", "2024-12-31"),
                row("A01", "N3", "Rice", "2024-06-01", "2024-03-31"),
                row("B01", "N4", "Rice", "2024-01-01", null),
                row("C01", "N5", "Rice", "2024-01-01", null),
                row("D01", "N6", "Rice", "2024-01-01", null),
                row("A01", "N0", "Rice", "2024-06-01", null),
                row("A01", "N7", "Wheat", "2024-06-01", "2024-06-30"),
                row("A01", "N8", "Wheat", "2025-01-01", null),
                row("A01", "N1", "Barley", "2024-03-01", "2024-03-31"),
                row("A01", "N9", "Oat", "2024/07/01", null),
                row("Z99", "N9", "Oat", "2024-07-01", null)) + "]";
        String printed = r.act("import", NcpDeclareNameImportPlugin.class.getName(), "tcvat_ncp_declare_name", rows);

        assertTrue(printed, printed.contains("imported row 1\n"));
        // Row 2 starts on the 15th, not on the first day of a month.
        assertTrue(printed, printed.contains("import row 2 failed: 请录入完整的月份。"));
        // Row 3 starts in June but ends in March.
        assertTrue(printed, printed.contains("import row 3 failed: “有效期起”需早于“有效期止”。"));
        // Rows 4, 5 and 6 differ only in their org (B01, C01, D01), and each fails a different org
        // check.
        assertTrue(printed, printed.contains("import row 4 failed: 当前纳税主体信息未审核"));
        assertTrue(printed, printed.contains("import row 5 failed: 当前税务组织不可用"));
        assertTrue(printed, printed.contains("import row 6 failed: 无当前税务组织权限，请联系管理员。"));
        // N0 with no end date overlaps a stored row of the same org and code.
        assertTrue(printed, printed.contains("import row 7 failed: 有效期内已存在（“税务组织”、“编码”都相同），请至少修改一项。"));
        // Wheat for June 2024 overlaps a stored Wheat row of the same org.
        assertTrue(printed, printed.contains("import row 8 failed: 当前有效期内，已存在相同维度的可用数据（税务组织、名称都相同）。"));
        // the same name after the stored period ends is fine
        assertTrue(printed, printed.contains("imported row 9\n"));
        // a row of an earlier batch of this import counts as stored
        assertTrue(printed, printed.contains("import row 10 failed: 有效期内已存在（“税务组织”、“编码”都相同），请至少修改一项。"));
        // The date uses slashes instead of hyphens.
        assertTrue(printed, printed.contains("import row 11 failed: 日期格式错误,请使用正确格式yyyy-MM-DD。"));
        // an org no stored row has: the import refuses the row
        assertTrue(printed, printed.contains("import row 12 failed: “orgid”编码为“Z99”的数据不存在。"));
        // Rows 1 and 9 are the only ones imported, so the third row is one the fixture already
        // held.
        assertEquals(3, MemoryStore.rows("tcvat_ncp_declare_name").size());
    }

    @Test
    public void aRowOfATaxOrgWithoutTaxMainIsRefused() throws Exception {
        String printed = new HostRunner("src/test/resources/ncp/import.json").act("import", NcpDeclareNameImportPlugin.class.getName(),
                "tcvat_ncp_declare_name", "[" + row("E01", "N1", "Corn", "2024-01-01", null) + "]");
        // An org without a tax main gets the same message as the unaudited org B01 in the other
        // test.
        assertTrue(printed, printed.contains("import row 1 failed: 当前纳税主体信息未审核"));
    }
}
