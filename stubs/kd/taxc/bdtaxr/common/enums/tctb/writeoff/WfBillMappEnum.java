// Stand-in for the shared tax library's write-off bill mapping enum (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.enums.tctb.writeoff;

/** Bills that take part in write-off; the bill is the entity number (wfbill.number on a write-off type). */
public enum WfBillMappEnum {
    tdm_recording_voucher_new("tdm_recording_voucher_new"),
    rim_invoice("rim_invoice"),
    sim_vatinvoice("sim_vatinvoice");

    private final String bill;

    WfBillMappEnum(String bill) {
        this.bill = bill;
    }

    public String getBill() {
        return bill;
    }
}
