/*
 * Restricts a sign record list to the records of given invoices and of one record kind. The
 * invoice keys are read from the page's custom parameters.
 */
package kd.taxc.tcvat.business.service.identification;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * Lists of input invoice sign records (tcvat_input_invoice_sign). A record's type tells what it
 * is ("1" roll-out, otherwise an input tag); each list shows one kind only.
 */
public class InputRolloutService {

    /**
     * Limits the list to the records of the invoices the page was opened for (custom parameter
     * invoicePkIdList, matched on keyField) whose type compares to typeValue by typeCp. Without
     * invoices the list shows nothing.
     */
    public static void initialize(String keyField, String typeCp, String typeValue, IFormView view, BillList billList) {
        Object pkIds = view.getFormShowParameter().getCustomParam("invoicePkIdList");
        // Anything that is not a List, a missing parameter included, becomes an empty list. The in
        // filter then matches no record, so the list is empty rather than unfiltered.
        List<Object> invoicePkIds = pkIds instanceof List ? new ArrayList<>((List<?>) pkIds) : new ArrayList<>(0);
        QFilter filter = new QFilter(keyField, "in", invoicePkIds).and(new QFilter("type", typeCp, typeValue));
        billList.setFilter(filter);
    }
}
