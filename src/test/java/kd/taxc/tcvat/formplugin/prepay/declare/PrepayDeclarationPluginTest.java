/*
 * Opens the prepay return wizard for org 1 and project 61 on prepay.json and checks that the
 * unlicensed tax org is refused before any page opens, leaving the org field empty.
 */
package kd.taxc.tcvat.formplugin.prepay.declare;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.devhost.HostRunner;

/** The prepay return wizard, opened for an org and project, stops at the tax org's licence check. */
public class PrepayDeclarationPluginTest {

    @Test
    public void unlicensedTaxOrgIsNotSetAndNoPageOpens() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/prepay/prepay.json");
        String opened = runner.act("open", "tcvat_prepay_declare_home", "orgid='1'", "projectid='61'");
        // The refusal must come right after the echoed open command, before anything else is
        // printed.
        assertTrue(opened, opened.startsWith("> open tcvat_prepay_declare_home orgid='1' projectid='61'\n"
                + "error: 请确保组织的“许可状态”正确且组织的“统一社会信用代码”与授权一致。\n"));
        assertFalse(opened, opened.contains("form: "));
        // The org is not set in the model.
        assertNull(runner.getView().getModel().getValue("org"));
    }
}
