package kd.taxc.tcvat.opplugin.draft.zlb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.devhost.HostRunner;

/** J50: deleting summary-table (ZLB) list rows takes their report cells with them, and nothing else. */
public class ZlbDeclareListDeleteOpTest {

    @Test
    public void deletesTheRowAndItsCellsOnly() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/j50/zlb.json");
        String printed = runner.act("op", ZlbDeclareListDeleteOp.class.getName(), "delete", "tcvat_declare_main_tsc", "31");
        assertEquals("> op " + ZlbDeclareListDeleteOp.class.getName() + " delete tcvat_declare_main_tsc 31\n"
                + "operation delete done on 1 row(s)\n"
                + "deleted tpo_declare_detail_tsc 41\n"
                + "deleted tpo_declare_detail_tsc 42\n"
                + "deleted tcvat_declare_main_tsc 31\n", printed);
    }
}
