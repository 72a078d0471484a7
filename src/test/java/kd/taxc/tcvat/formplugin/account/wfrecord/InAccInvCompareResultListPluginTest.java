package kd.taxc.tcvat.formplugin.account.wfrecord;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.devhost.HostRunner;

/** The result list: the input comparison results, each pair of dates as one range; its org picker offers tax orgs only. */
public class InAccInvCompareResultListPluginTest {

    @Test
    public void listShowsRangesAndOffersTaxOrgs() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/account/inaccinv.json");
        r.act("open", "tcvat_in_accinv_comp_list");
        String listed = r.act("list", "billno", "startdate", "wfstartdate");
        assertTrue(listed, listed.contains("row 900: {billno=\"CMP-1\", startdate=\"2024-01-01~2024-03-31\", wfstartdate=\"2024-01-01~2024-01-31\"}"));
        String orgs = r.act("filterf7", "org.id", "bos_org");
        assertTrue(orgs, orgs.contains("filter f7 org.id offers: [100]\n"));
    }
}
