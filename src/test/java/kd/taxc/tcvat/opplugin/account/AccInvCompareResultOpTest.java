/*
 * Drives account-vs-invoice comparison result bills through a host runner loaded from a JSON
 * fixture. The errors helper opens a stored bill by id in its own form, saves it and keeps only
 * the validator's messages from the printed output. The first test compares those messages bill by
 * bill. The second exports a bill from the input-side list and reads back the workbook written at
 * the printed url.
 */
package kd.taxc.tcvat.opplugin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.Test;

import kd.bos.devhost.HostRunner;

/** Saving an account-vs-invoice comparison result runs AccInvCompareResultOpValidator. */
public class AccInvCompareResultOpTest {

    /**
     * Returns the messages through List.toString, so a clean save gives "[]" and one refusal gives
     * "[message]". Printed lines without the prefix, such as save confirmations, are dropped.
     */
    private static String errors(HostRunner runner, String entity, String id) throws Exception {
        // saved in its form: the entity registers the plugin for save
        runner.act("open", entity, "pkid=" + id);
        String printed = runner.act("do", "save");
        List<String> errors = new ArrayList<>();
        for (String line : printed.split("\n")) {
            if (line.startsWith("validation error: ")) {
                errors.add(line.substring("validation error: ".length()));
            }
        }
        return errors.toString();
    }

    @Test
    public void refusesEmptyResultsAndOverlappingPeriodsOfTheSameScene() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/accinv/results.json");
        // Bill 92 collides with an existing result of scene A for its period, and bill 93 carries
        // nothing to save; each yields exactly one message.
        assertEquals("[当前税务组织已存在对应属期“Scene A”的比对结果单，不能重复生成。]", errors(runner, "tcvat_acc_inv_comp", "92"));
        assertEquals("[无可保存的账票比对结果。]", errors(runner, "tcvat_acc_inv_comp", "93"));
        // another scene of the same period may be saved
        assertEquals("[]", errors(runner, "tcvat_acc_inv_comp", "94"));
        // the input-side result keeps three grids only
        assertEquals("[无可保存的账票比对结果。]", errors(runner, "tcvat_in_accinv_comp", "97"));
    }

    /** The list's export: one sheet per non-empty result grid of the selected bill, its url opened. */
    @Test
    public void exportGivesOneSheetPerFilledGrid() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/accinv/results.json");
        runner.act("open", "tcvat_in_accinv_comp_list");
        runner.act("select", "billlistap", "98");
        String shown = runner.act("do", "exportsheet");
        assertTrue(shown, shown.contains("url: "));
        // The url runs to the end of its printed line. new File(URI) accepts only a file-scheme
        // URI, so the export has to land on the local file system.
        String url = shown.substring(shown.indexOf("url: ") + 5).split("\n")[0];
        try (Workbook book = new XSSFWorkbook(new File(new URI(url)))) {
            assertEquals(2, book.getNumberOfSheets());
            assertEquals("本期已收票，本期已入账", book.getSheetName(0));
            Sheet invoices = book.getSheet("本期已收票，本期未入账");
            // getLastRowNum is zero-based: 2 means a header row plus two data rows, and the second
            // data row holds invoice I5 with 9 in column index 8.
            assertEquals(2, invoices.getLastRowNum());
            assertEquals("发票号码", invoices.getRow(0).getCell(1).getStringCellValue());
            assertEquals("I5", invoices.getRow(2).getCell(1).getStringCellValue());
            assertEquals(9.0, invoices.getRow(2).getCell(8).getNumericCellValue(), 0.0);
        }
    }
}
