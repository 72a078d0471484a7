/*
 * Calls the accrual draft export through a HostRunner loaded from the export fixture, then
 * downloads the returned workbook URL and reads it with POI. Each sheet is flattened to
 * "cell|cell" lines, so one string comparison checks its headers, rows, order and number format.
 * Three fixture drafts are covered: a general taxpayer, a small-scale taxpayer and a group head.
 * An unknown bill id must return an empty string instead of a URL.
 */
package kd.taxc.tcvat.business.declarereport.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.devhost.HostRunner;

/**
 * The draft overview export, called for accrual drafts on src/test/resources/draftengine/export.json; the
 * workbook behind the URL is read back.
 */
public class TcvatSjjtDraftDeclareReportExportServiceImplTest {
    /**
     * The runner's "call" action is given the class name plus the method name to invoke.
     */
    private static final String EXPORT = TcvatSjjtDraftDeclareReportExportServiceImpl.class.getName() + ".getExcelDataURLForImpTemplateByType";

    private HostRunner runner;

    @Before
    public void load() throws Exception {
        // A fresh runner on the fixture for every test, so no test sees another's state.
        runner = new HostRunner("src/test/resources/draftengine/export.json");
    }

    private String export(String billId) throws Exception {
        String printed = runner.act("call", EXPORT, "draft", billId);
        // The runner prints text. What follows "returned: " (10 characters) is the return value as
        // JSON, here a quoted string. A missing draft therefore parses to "".
        return JSON.parseObject(printed.substring(printed.indexOf("returned: ") + 10).trim(), String.class);
    }

    private static Workbook read(String url) throws Exception {
        // The stream is closed once POI has read the whole xlsx into memory.
        try (InputStream in = new URL(url).openStream()) {
            return new XSSFWorkbook(in);
        }
    }

    /** The sheet's lines, each "cell|cell|...". */
    private static List<String> lines(Sheet sheet) {
        List<String> lines = new ArrayList<>();
        for (Row row : sheet) {
            StringBuilder line = new StringBuilder();
            for (Cell cell : row) {
                // getStringCellValue requires every exported cell to be text, including amounts
                // such as "3500.00". A numeric cell would make POI throw.
                line.append(line.length() == 0 ? "" : "|").append(cell.getStringCellValue());
            }
            lines.add(line.toString());
        }
        return lines;
    }

    @Test
    public void generalTaxpayerWorkbookHoldsTheOverviewAndTheMultiReport() throws Exception {
        String url = export("910");
        // The org name appears URL-encoded in the file name, a space as %20, followed by the
        // period's start and end dates.
        assertTrue(url, url.endsWith(".xlsx") && url.contains("Org%20A_20240101-20240131"));
        try (Workbook book = read(url)) {
            List<String> zlb = lines(book.getSheet("tcvat_zlb_ybnsr"));
            assertEquals("[ewblxh|id|sbbid|xm|ybxm, 1|913|911|Sales|3500.00, 11|914|911|Output tax|315.00]", zlb.toString());
            // the accrual plan's multi report follows with its cells
            assertEquals("[cell|value, tcvat_zlb_ybnsr#34#ybxm|199.00, tcvat_zlb_ybnsr#42#ybxm|23.88]", lines(book.getSheet("multi_920")).toString());
        }
    }

    @Test
    public void smallScaleWorkbookHoldsItsOverviewOnlyAndAnUnknownDraftNone() throws Exception {
        try (Workbook book = read(export("930"))) {
            assertEquals("[ewblxh|hj|id|sbbid|xm, 1|12000.00|932|931|Sales 3%, 2|5000.00|933|931|Sales 1%]",
                    lines(book.getSheet("tcvat_zlb_zzsxgmnsr")).toString());
            assertEquals(2, book.getNumberOfSheets());
        }
        // an unknown draft gives no URL
        assertEquals("", export("999"));
    }

    @Test
    public void groupWorkbookListsEveryCalculationLineByItsNameWithTheStoredAmounts() throws Exception {
        try (Workbook book = read(export("940"))) {
            // line 2 has no stored amounts and shows zero
            assertEquals("[项目名称|行次|一般项目|即征即退项目, 销售额|按适用税率计税销售额|1|6,000.00|0.00, "
                    + "销售额|其中：应税货物销售额|2|0.00|0.00, 销售额|应税劳务销售额|3|1,000.00|200.00]", lines(book.getSheet("税额计算总览表")).toString());
            // a head filing by summary way 2 also gets the tax assignment overview
            assertEquals(2, book.getNumberOfSheets());
            // Sheet order is part of the check: the calculation overview comes first and the
            // assignment overview second.
            assertEquals("税额分配总览表", book.getSheetName(1));
        }
    }
}
