package kd.taxc.tcvat.opplugin.draft.zlb;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.devhost.HostRunner;

/** Deleting summary-table (ZLB) list rows takes their report cells with them, and nothing else. */
public class ZlbDeclareListDeleteOpTest {

    @Test
    public void deletesTheRowAndItsCellsOnly() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/zlblist/zlb.json");
        // deleted on the summary-table list, whose entity registers the plugin for delete
        runner.act("open", "tcvat_declare_main_tsc");
        runner.act("select", "billlistap", "31");
        String printed = runner.act("do", "delete");
        assertTrue(printed, printed.endsWith("deleted tpo_declare_detail_tsc 41\n"
                + "deleted tpo_declare_detail_tsc 42\n"
                + "deleted tcvat_declare_main_tsc 31\n"));
    }
}
