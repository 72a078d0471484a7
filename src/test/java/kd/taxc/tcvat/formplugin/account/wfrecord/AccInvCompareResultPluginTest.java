package kd.taxc.tcvat.formplugin.account.wfrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.HostRunner;

/** J82: the account-vs-invoice comparison result bill (output side). */
public class AccInvCompareResultPluginTest {

    @Test
    public void generateAndSave() throws Exception {
        HostRunner r = new HostRunner("src/test/resources/account/acccomp.json");
        System.out.println(r.act("open", "tcvat_acc_inv_comp", "fromwf=1", "orgid=100", "wfscene=800"));
        System.out.println(r.act("set", "startdate", "2024-01-01"));
        System.out.println(r.act("set", "enddate", "2024-01-31"));
        System.out.println(r.act("set", "wfstartdate", "2024-01-01"));
        System.out.println(r.act("set", "wfenddate", "2024-01-31"));
        System.out.println(r.act("do", "save"));
        System.out.println(r.act("do", "generate"));
        System.out.println(r.getView().getModel().getDataEntity());
        System.out.println(r.act("do", "save"));
    }
}
