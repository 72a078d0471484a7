/*
 * Exercises the cross-region tax inspection report form: the licence check on its tax org, the
 * pickers, the save validator and the contract total that saving keeps. The crosstax.json tests
 * cover the refusals and stored reports 11, 12 and 13. The contract.json tests follow contract HT1
 * (signed 1000, 600 reported) and HT2 (signed 500) as reports are saved, refused or moved between
 * them. Each test builds its own runner, and the contract outcomes are read from the contract row
 * that the save prints.
 */
package kd.taxc.tcvat.formplugin.prepay.crosstax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import kd.bos.devhost.HostRunner;

/** The cross-region tax inspection form stops at its tax org's licence check; its save validator. */
public class CrossTaxFormPluginTest {
    private static final String REFUSAL = "error: 请确保组织的“许可状态”正确且组织的“统一社会信用代码”与授权一致。";

    @Test
    public void taxOrgIsRefusedByTheLicenceCheck() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/crosstax/crosstax.json");
        runner.act("open", "tcvat_cross_tax_report");
        // the accounting org's only tax org is unlicensed: it is not filled in
        assertTrue(runner.act("set", "org", "1").contains(REFUSAL));
        // The refused tax org leaves the field empty rather than holding the rejected value.
        assertNull(runner.getView().getModel().getValue("taxorg"));
        // chosen by hand, it is cleared again
        assertTrue(runner.act("set", "taxorg", "1").contains(REFUSAL));
        assertNull(runner.getView().getModel().getValue("taxorg"));
        // the tax org picker keeps licensed orgs only: with none, it does not open
        String picker = runner.act("f7", "taxorg", "from=bos_org");
        // The picker is cancelled before it opens, because no licensed tax org is left to offer.
        assertTrue(picker, picker.endsWith("f7 taxorg cancelled\nerror: 请维护有许可的税务组织。\n"));
        // the contract picker needs a prepay project
        assertTrue(runner.act("f7", "contractno").endsWith("f7 contractno cancelled\nerror: 请先选择预缴项目。\n"));
    }

    /** The validation errors an operation printed. */
    private static String errors(String printed) {
        java.util.List<String> errors = new java.util.ArrayList<>();
        // Keeps the printed lines in order and drops everything but the validation errors, so "[]"
        // means the operation raised none.
        for (String line : printed.split("\n")) {
            if (line.startsWith("validation error: ")) {
                errors.add(line.substring("validation error: ".length()));
            }
        }
        // This is List.toString, so two errors come out as "[a, b]".
        return errors.toString();
    }

    @Test
    public void saveNeedsInspectionDataWhenCheckedAndContactsAlways() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/crosstax/crosstax.json");
        assertEquals("[已报验的单据需填写“报验管理编号”。, 已报验的单据需填写“有效期起”和“有效期止”。]",
                errors(runner.act("open", "tcvat_cross_tax_report", "pkid=11") + runner.act("do", "save")));
        // This runs the validator alone on a submit of stored report 12, which has neither contact
        // phone.
        assertEquals("[请填写“经办人座机”或者“经办人手机”。, 请填写“联系人座机”或“联系人手机”。]",
                errors(runner.act("op", kd.taxc.tcvat.opplugin.prepay.crosstax.CrossTaxFormSaveValidator.class.getName(), "submit", "tcvat_cross_tax_report", "12")));
    }

    @Test
    public void storedReportWithValidityDatesReopensAndKeepsAnExtensionAfterTheEnd() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/crosstax/crosstax.json");
        runner.act("open", "tcvat_cross_tax_report", "pkid=13");
        // 2024-05-31 is earlier than the stored end date.
        assertTrue(runner.act("set", "newdateend", "2024-05-31").contains("error: “最新有效期止”应晚于“有效期止”。"));
        // The refused date is not kept, and the field still reads 2024-06-30.
        assertEquals(kd.bos.devhost.MemoryStore.toDate("2024-06-30"), runner.getView().getModel().getValue("newdateend"));
    }

    @Test
    public void reportedAmountIsKeptWithinTheContractAndAddedToItsTotal() throws Exception {
        // src/test/resources/crosstax/contract.json: contract HT1 of project P1 signed 1000, 600 reported before
        HostRunner runner = new HostRunner("src/test/resources/crosstax/contract.json");
        runner.act("open", "tcvat_cross_tax_report");
        // Setting the org fills the tax org here, unlike the unlicensed fixture above.
        runner.act("set", "org", "1");
        // the form's save runs the save validator: no contacts, no save
        assertEquals("[请填写“经办人座机”或者“经办人手机”。, 请填写“联系人座机”或“联系人手机”。]", errors(runner.act("do", "save")));
        runner.act("set", "handlerphone", "138");
        runner.act("set", "linkphone", "139");
        // a report with no contract amount saves (the amount starts at 0)
        assertTrue(runner.act("do", "save").contains("saved tcvat_cross_tax_report"));
        runner.act("f7", "baseproject", "from=tcvat_prepay_project_info", "61");
        // Picking contract 31 offers the room left on it: 1000 signed minus 600 reported = 400.
        assertTrue(runner.act("f7", "contractno", "from=tcvat_base_contract_info", "31").contains("currentamount=400"));
        runner.act("set", "currentamount", "500.00");
        // 500 is above the 400 left, so the save is cancelled.
        assertTrue(runner.act("do", "save").contains("operation save cancelled"));
        runner.act("set", "currentamount", "300.00");
        // 600 + 300 = 900 is written back to the contract in the same save.
        assertTrue(runner.act("do", "save").contains("saved tcvat_base_contract_info {id=31, number=HT1, name=Contract 1, amount=1000, totalamount=900"));
    }

    @Test
    public void saveRefusedByItsValidatorLeavesTheContractTotalForTheRetry() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/crosstax/contract.json");
        runner.act("open", "tcvat_cross_tax_report");
        runner.act("set", "org", "1");
        runner.act("f7", "baseproject", "from=tcvat_prepay_project_info", "61");
        runner.act("f7", "contractno", "from=tcvat_base_contract_info", "31");
        runner.act("set", "currentamount", "300.00");
        // no contacts: the save is refused and the contract keeps its 600
        String refused = runner.act("do", "save");
        // The refused save must not have added the 300 to the contract.
        assertTrue(refused, refused.contains("validation error: ") && !refused.contains("saved tcvat_base_contract_info"));
        runner.act("set", "handlerphone", "138");
        runner.act("set", "linkphone", "139");
        // The total is 900, not 1200, because the earlier refused attempt added nothing.
        assertTrue(runner.act("do", "save").contains("saved tcvat_base_contract_info {id=31, number=HT1, name=Contract 1, amount=1000, totalamount=900"));
    }

    @Test
    public void storedReportMovedToAnotherContractLeavesTheFirstOne() throws Exception {
        // report 41 counts 200 of contract HT1's 600
        HostRunner runner = new HostRunner("src/test/resources/crosstax/contract.json");
        // Report 41 starts on contract HT1 with 200.
        runner.act("open", "tcvat_cross_tax_report", "pkid=41");
        runner.act("f7", "contractno", "from=tcvat_base_contract_info", "32");
        runner.act("set", "currentamount", "100.00");
        String saved = runner.act("do", "save");
        // HT1 drops by the old 200 (600 − 200 = 400), not by the new 100.
        assertTrue(saved, saved.contains("saved tcvat_base_contract_info {id=31, number=HT1, name=Contract 1, amount=1000, totalamount=400"));
        // HT2 had nothing reported before, so its total is just the new 100.
        assertTrue(saved, saved.contains("saved tcvat_base_contract_info {id=32, number=HT2, name=Contract 2, amount=500, totalamount=100"));
    }

    @Test
    public void amountOfAStoredReportMovedToAnotherContractIsCheckedAgainstItAlone() throws Exception {
        HostRunner runner = new HostRunner("src/test/resources/crosstax/contract.json");
        runner.act("open", "tcvat_cross_tax_report", "pkid=41");
        // The amount is checked on entry, before any save.
        runner.act("f7", "contractno", "from=tcvat_base_contract_info", "32");
        // HT2 is signed for 500: the 200 stored with HT1 does not make room for 600
        assertTrue(runner.act("set", "currentamount", "600.00").contains("error: “本次报验合同金额”不得超过“合同签订金额”，请重新输入。"));
    }
}
