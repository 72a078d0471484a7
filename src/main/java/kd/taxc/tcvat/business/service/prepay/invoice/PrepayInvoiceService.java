/*
 * Validates and updates prepay invoice selections by linking tcvat_prepay_in_invoice records to
 * three invoice entities (ordinary, special, electric) through serial_no. Read-only checks report
 * whether selected rows share a project or other reference, which split values the linked invoices
 * carry, whether a linked invoice already appears in a prepay application, and whether it sits in
 * an active prepay declaration. Update methods load the rows, change fields in memory and hand
 * each array to a PartitionSaveTask submitted to ThreadPoolsService. The class holds no mutable
 * state. The only internal call is updateInvoiceOfProject using initInvoiceDeduct for the three
 * invoice entities.
 */
package kd.taxc.tcvat.business.service.prepay.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.PartitionSaveTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;

public class PrepayInvoiceService {
    /**
     * Every method that touches these three entities queries all of them with the same serial_no
     * filter and handles each result separately.
     */
    public static final String RIM_INV_ORDINARY = "rim_inv_ordinary";
    public static final String RIM_INV_SPECIAL = "rim_inv_special";
    public static final String RIM_INV_ELECTRIC = "rim_inv_electric";
    /**
     * Holds the project assignment; its serial_no values are the key used to reach rows in the
     * three entities above.
     */
    public static final String RIM_INVOICE = "tcvat_prepay_in_invoice";
    private static final String TCVAT_PREPAY_APPLICATION = "tcvat_prepay_application";
    private static final String TCVAT_PREPAY_DECLARE_BILL = "tcvat_prepay_declare_bill";

    /**
     * Returns true only when every row's project reference is null; an empty array also yields
     * true, because a count of 0 matches a size of 0.
     */
    public boolean isAllEmptyProject(DynamicObject[] selectRows) {
        List<DynamicObject> projects = Arrays.stream(selectRows).map(e -> e.getDynamicObject("project"))
                .collect(Collectors.toList());
        if (projects.stream().filter(e -> {
            return Objects.isNull(e);
        }).count() == projects.size()) {
            return true;
        }
        return false;
    }

    /**
     * A null reference is treated as id 0, so a missing value and a reference whose id is 0
     * compare equal; for example ids [5, 5, null] give false and [null, null] gives true. An empty
     * array returns true through the all-null check, which also keeps get(0) below from running on
     * an empty list.
     */
    public boolean isSame(DynamicObject[] selectRows, String key) {
        List<DynamicObject> projects = Arrays.stream(selectRows).map(e -> e.getDynamicObject(key)).collect(Collectors.toList());
        if (projects.stream().filter(e -> {
            return Objects.isNull(e);
        }).count() == projects.size()) {
            return true;
        }
        long id = projects.get(0) == null ? 0 : projects.get(0).getLong("id");
        for (DynamicObject project : projects) {
            long tmp;
            if (project == null) {
                tmp = 0L;
            }else{
                tmp = project.getLong("id");
            }
            if (id != tmp) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the split values of all matching rows across the three entities, concatenated in
     * special, ordinary, electric order; the list can contain duplicates and does not record which
     * serial number each value came from.
     */
    public List<String> containsSplit(DynamicObject[] selectRows) {
        List<String> serials = Arrays.stream(selectRows).map(e -> e.getString("serial_no")).collect(Collectors.toList());
        DynamicObjectCollection specialInvoices = QueryServiceHelper.query(RIM_INV_SPECIAL, "split", new QFilter[]{new QFilter("serial_no", "in", serials)});
        DynamicObjectCollection ordinaryInvoices = QueryServiceHelper.query(RIM_INV_ORDINARY, "split", new QFilter[]{new QFilter("serial_no", "in", serials)});
        DynamicObjectCollection electricInvoices = QueryServiceHelper.query(RIM_INV_ELECTRIC, "split", new QFilter[]{new QFilter("serial_no", "in", serials)});
        ArrayList<String> splitList = new ArrayList<>();
        splitList.addAll((Collection<? extends String>) specialInvoices.stream().map(e -> e.getString("split")).collect(Collectors.toList()));
        splitList.addAll((Collection<? extends String>) ordinaryInvoices.stream().map(e -> e.getString("split")).collect(Collectors.toList()));
        splitList.addAll((Collection<? extends String>) electricInvoices.stream().map(e -> e.getString("split")).collect(Collectors.toList()));
        return splitList;
    }

    /**
     * Writes the same split flag onto every row of the three entities whose serial_no is in
     * invoiceList, then submits one save task per entity; the value returned by submit is not
     * kept, so the caller gets no result from the saves.
     */
    public void setInvoiceSplit(List<String> invoiceList, String splitFlag) {
        DynamicObject[] ordinaryInvoices = BusinessDataServiceHelper.load(RIM_INV_ORDINARY, "invoice_code,invoice_no,invoice_type,split"
                , new QFilter[]{new QFilter("serial_no", "in", invoiceList)});
        DynamicObject[] specialInvoices = BusinessDataServiceHelper.load(RIM_INV_SPECIAL, "invoice_code,invoice_no,invoice_type,split"
                , new QFilter[]{new QFilter("serial_no", "in", invoiceList)});
        DynamicObject[] electricInvoices = BusinessDataServiceHelper.load(RIM_INV_ELECTRIC, "invoice_code,invoice_no,invoice_type,split"
                , new QFilter[]{new QFilter("serial_no", "in", invoiceList)});
        Arrays.stream(ordinaryInvoices).forEach(e -> {
            e.set("split", splitFlag);
        });
        Arrays.stream(specialInvoices).forEach(e -> {
            e.set("split", splitFlag);
        });
        Arrays.stream(electricInvoices).forEach(e -> {
            e.set("split", splitFlag);
        });
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(ordinaryInvoices)));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(specialInvoices)));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(electricInvoices)));
    }

    /**
     * Sets project on the tcvat_prepay_in_invoice rows whose ids are in list, then uses their
     * serial numbers to load and initialise the matching rows of the three invoice entities. All
     * four arrays are saved through separate pool tasks. serial_no must stay in the loaded field
     * list because it is read after the update.
     */
    public void updateInvoiceOfProject(List<Object> list, long prepayProject) {
        //更新主表
        DynamicObject[] invoiceList = BusinessDataServiceHelper.load(RIM_INVOICE, "project,serial_no",
                new QFilter[]{new QFilter("id", "in", list)});
        Arrays.stream(invoiceList).forEach(e -> {
            e.set("project", prepayProject);
        });
        //更新子表
        List<String> serialnoList = Arrays.stream(invoiceList).map(e -> e.getString("serial_no")).collect(Collectors.toList());
        DynamicObject[] ordinary = initInvoiceDeduct(RIM_INV_ORDINARY, serialnoList);
        DynamicObject[] special = initInvoiceDeduct(RIM_INV_SPECIAL, serialnoList);
        DynamicObject[] electric = initInvoiceDeduct(RIM_INV_ELECTRIC, serialnoList);
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(invoiceList)));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(ordinary)));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(special)));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(electric)));
    }

    /**
     * Missing amounts count as zero. A row is changed only when total_deduct and remain_deduct are
     * both zero and total_amount is not; then avail_deduct and remain_deduct are both set to
     * total_amount. Example: total_amount 100, total_deduct null, remain_deduct 0 gives 100 ≠ 0 +
     * 0, so both fields become 100. A row with total_amount 0 or remain_deduct 30 keeps its loaded
     * values.
     */
    public DynamicObject[] initInvoiceDeduct(String invoiceTable, List<String> serialnoList) {
        DynamicObject[] subInvoice = BusinessDataServiceHelper.load(invoiceTable, "total_amount, total_deduct, avail_deduct, remain_deduct"
                , new QFilter[]{
                        new QFilter("serial_no", "in", serialnoList)
                });
        Arrays.stream(subInvoice).filter(e -> {
            BigDecimal totalAmount = Optional.ofNullable(e.getBigDecimal("total_amount")).orElse(BigDecimal.ZERO);
            BigDecimal totalDeduct = Optional.ofNullable(e.getBigDecimal("total_deduct")).orElse(BigDecimal.ZERO);
            BigDecimal remainDeduct = Optional.ofNullable(e.getBigDecimal("remain_deduct")).orElse(BigDecimal.ZERO);
            // With the first two terms forcing both deductions to zero, the third term reduces to
            // total_amount being nonzero.
            return totalDeduct.compareTo(BigDecimal.ZERO) == 0 && remainDeduct.compareTo(BigDecimal.ZERO) == 0
                    && totalAmount.compareTo(totalDeduct.add(remainDeduct)) != 0;
        }).forEach(e -> {
            e.set("avail_deduct", Optional.ofNullable(e.getBigDecimal("total_amount")).orElse(BigDecimal.ZERO));
            e.set("remain_deduct", Optional.ofNullable(e.getBigDecimal("total_amount")).orElse(BigDecimal.ZERO));
        });
        // Every loaded row is returned, changed or not, so the caller saves the whole set.
        return subInvoice;
    }

    /**
     * Runs one tcvat_prepay_application query per selected row, matching deduction entries on
     * invoice code, number and type id, and collects their declarenumber values. Each row needs a
     * non-null invoice_type, because its id is read without a check.
     */
    public boolean existPrepayDeclare(DynamicObject[] selectRows) {
        HashSet<String> declarenumberSet = new HashSet<>();
        Arrays.stream(selectRows).forEach(e -> {
            QFilter q11 = new QFilter("deductentry.dinvoicecode", "=", e.getString("invoice_code"));
            QFilter q21 = new QFilter("deductentry.dinvoiceno", "=", e.getString("invoice_no"));
            QFilter q3 = new QFilter("deductentry.dinvoicetype.id", "=", e.getDynamicObject("invoice_type").getLong("id"));
            DynamicObjectCollection collection =
                    QueryServiceHelper.query(TCVAT_PREPAY_APPLICATION, "declarenumber", new QFilter[]{q11, q21, q3});
            if (!collection.isEmpty()) {
                collection.stream().forEach(c->declarenumberSet.add(c.getString("declarenumber")));
            }
        });
        //查询该预缴申报发票是否存在预缴申报中
        QFilter q1 = new QFilter("declareserialno", "in", declarenumberSet);
        // A declaration bill matches only when its declareserialno is one of the collected numbers
        // and its status is editing, declared or importing; the HashSet drops numbers shared by
        // several rows.
        QFilter q2 = new QFilter("declarestatus", "in", Arrays.asList("editing", "declared", "importing"));
        return QueryServiceHelper.exists(TCVAT_PREPAY_DECLARE_BILL, new QFilter[]{q1,q2});
    }

    /**
     * Maps the given tcvat_prepay_in_invoice ids to serial numbers, then to ids of matching rows
     * in the three invoice entities, and returns true if any prepay application deduction entry
     * references one of those ids.
     */
    public boolean isPushPrepayApplication(List<Object> pkIdList) {
        DynamicObjectCollection main =
                QueryServiceHelper.query("tcvat_prepay_in_invoice", "serial_no", new QFilter[]{new QFilter("id", "in", pkIdList)});
        List<String> serialnoList = main.stream().map(e -> e.getString("serial_no")).collect(Collectors.toList());
        DynamicObjectCollection ordinary = QueryServiceHelper.query(RIM_INV_ORDINARY, "id", new QFilter[]{new QFilter("serial_no", "in", serialnoList)});
        DynamicObjectCollection special = QueryServiceHelper.query(RIM_INV_SPECIAL, "id", new QFilter[]{new QFilter("serial_no", "in", serialnoList)});
        DynamicObjectCollection electric = QueryServiceHelper.query(RIM_INV_ELECTRIC, "id", new QFilter[]{new QFilter("serial_no", "in", serialnoList)});
        ArrayList<Long> list = new ArrayList<>();
        ordinary.stream().forEach(e -> list.add(e.getLong("id")));
        special.stream().forEach(e -> list.add(e.getLong("id")));
        electric.stream().forEach(e -> list.add(e.getLong("id")));
        return QueryServiceHelper.exists(TCVAT_PREPAY_APPLICATION, new QFilter[]{new QFilter("deductentry.dinvoiceid", "in", list)});
    }

}
