package kd.bos.devhost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The data layer every job reads and writes through: filters in the forms the project's code builds them, paths,
 * selections, data sets and the database, on src/test/resources/datalayer/rows.json.
 */
public class DataLayerTest {
    private static final String DATA = "src/test/resources/datalayer/rows.json";

    @Before
    public void load() throws Exception {
        new HostRunner(DATA);
    }

    private static List<Long> ids(QFilter... filters) {
        return idsOf(QueryServiceHelper.query("t_bill", "id", filters, "id"));
    }

    private static List<Long> idsOf(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.getLong("id")));
        return ids;
    }

    private static List<Long> ids(DataSet ds) {
        List<Long> ids = new ArrayList<>();
        for (Row row : ds) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    @Test
    public void operatorsAsTheCodeUsesThem() {
        assertEquals(Arrays.asList(10L, 12L), ids(new QFilter("org", "=", 1L)));
        assertEquals(Arrays.asList(10L, 12L), ids(new QFilter("org", "=", "1")));
        assertEquals(Arrays.asList(11L, 12L), ids(new QFilter("status", "!=", "C")));
        assertEquals(Arrays.asList(10L, 12L), ids(new QFilter("status", "!=", QEmptyValue.value)));
        // in / not in with lists, sets, text ids, arrays; an empty list keeps nothing (not in: everything)
        assertEquals(Arrays.asList(10L, 12L), ids(new QFilter("id", "in", new HashSet<>(Arrays.asList("10", "12")))));
        assertEquals(Arrays.asList(11L), ids(new QFilter("id", "in", new long[]{11L})));
        assertEquals(Arrays.asList(12L), ids(new QFilter("status", "in", new String[]{"A", "B"})));
        assertEquals(Collections.emptyList(), ids(new QFilter("id", "in", new ArrayList<>())));
        assertEquals(Arrays.asList(10L, 11L, 12L), ids(new QFilter("id", "not in", new ArrayList<>())));
        // dates stored as text meet dates given as Date or as text with or without the time
        assertEquals(Arrays.asList(10L), ids(new QFilter("date", "=", MemoryStore.toDate("2024-03-01"))));
        assertEquals(Arrays.asList(10L), ids(new QFilter("date", "=", "2024-03-01 00:00:00")));
        assertEquals(Arrays.asList(10L, 12L), ids(new QFilter("date", ">=", "2024-03-01"), new QFilter("date", "<=", MemoryStore.toDate("2024-03-31"))));
        assertEquals(Arrays.asList(11L, 12L), ids(new QFilter("date", ">", MemoryStore.toDate("2024-03-15"))));
        // like: % and _ are wildcards, every other character is itself
        assertEquals(Arrays.asList(10L, 12L), ids(new QFilter("org.number", "like", "1.%")));
        assertEquals(Arrays.asList(10L, 11L), ids(new QFilter("billno", "like", "B_"), new QFilter("billno", "!=", "B3")));
        assertEquals(Arrays.asList(11L), ids(QFilter.isNull("status")));
        assertEquals(Arrays.asList(10L, 12L), ids(QFilter.isNotNull("status")));
        // the always-false seed that or-chains start from, and the always-true/false of()
        assertEquals(Collections.emptyList(), ids(new QFilter("1", "!=", 1)));
        assertEquals(3, ids(QFilter.of("1=1")).size());
        assertEquals(0, ids(QFilter.of("1=0")).size());
        // a number or flag not stored reads as its default (0, false), as the database column does
        assertEquals(Arrays.asList(11L, 12L), ids(new QFilter("flag", "=", false)));
        assertEquals(Arrays.asList(10L, 12L), ids(new QFilter("amount", "<", 6)));
    }

    @Test
    public void andOrNestingOnTheStoreAndAsTextOnADataSet() {
        // "and" binds tighter than "or": (org = 2 and status is null) or billno = B3
        QFilter chain = new QFilter("org", "=", 2L).and(QFilter.isNull("status")).or("billno", "=", "B3");
        assertEquals(Arrays.asList(11L, 12L), ids(chain));
        // a nested or stays one condition: org = 1 and (status = C or date after the 10th)
        QFilter nested = new QFilter("org", "=", 1L).and(new QFilter("status", "=", "C").or("date", ">", MemoryStore.toDate("2024-03-10")));
        assertEquals(Arrays.asList(10L, 12L), ids(nested));
        // a filter rewritten in place with an added "or ... is null" (as the balance rules do)
        QFilter rewritten = new QFilter("date", "<=", MemoryStore.toDate("2024-03-31"));
        rewritten.__setProperty("status");
        rewritten.__setCP("=");
        rewritten.__setValue("A");
        rewritten.or("status", "is null", null);
        assertEquals(Arrays.asList(11L, 12L), ids(rewritten));
        // the code also applies a filter's text to a data set: both must keep the same rows
        QFilter all = new QFilter("org", "in", Arrays.asList(1L, 2L)).and("date", ">=", MemoryStore.toDate("2024-03-02"))
                .and(QFilter.isNull("status").or("billno", "like", "B3%"));
        DataSet ds = QueryServiceHelper.queryDataSet("t", "t_bill", "id, org, date, status, billno", null, "id");
        assertEquals(ids(all), ids(ds.where(all.toString())));
        assertEquals(Arrays.asList(11L, 12L), ids(all));
    }

    @Test
    public void pathsSelectionsAndOrder() {
        // through a reference (stored as a row or as its id) and through an entry
        DynamicObjectCollection rows = QueryServiceHelper.query("t_bill", "billno, org.name as orgname, org.id, entry.item as item, entry.qty",
                new QFilter[]{new QFilter("org.name", "like", "North%")}, "billno, entry.qty desc");
        assertEquals(3, rows.size());
        assertEquals("North (HQ)", rows.get(0).getString("orgname"));
        assertEquals(1L, rows.get(2).getLong("org.id"));
        assertEquals("y", rows.get(0).getString("item"));
        assertEquals("x", rows.get(1).getString("item"));
        // a bill with no entry rows keeps its one row, with empty entry fields
        rows = QueryServiceHelper.query("t_bill", "billno, entry.item as item", new QFilter[]{new QFilter("id", "in", new Long[]{11L, 12L})}, "billno");
        assertEquals(2, rows.size());
        assertNull(rows.get(0).get("item"));
        // a filter on an entry field keeps the entry rows that pass; a load keeps the whole bill
        assertEquals(1, QueryServiceHelper.query("t_bill", "id, entry.item", new QFilter[]{new QFilter("entry.qty", ">", 1)}).size());
        DynamicObject[] bills = BusinessDataServiceHelper.load("t_bill", "id,entry", new QFilter[]{new QFilter("entry.item", "=", "y")});
        assertEquals(1, bills.length);
        assertEquals(2, bills[0].getDynamicObjectCollection("entry").size());
        assertEquals("1.1", bills[0].getString("org.number"));
        // order by a field not selected, by an alias; expressions, constants and aggregates
        assertEquals(Arrays.asList(11L, 12L, 10L), idsOf(QueryServiceHelper.query("t_bill", "id", null, "date desc")));
        rows = QueryServiceHelper.query("t_bill", "billno as no, amount * 2 as twice, 'k' as kind", null, "no desc", 2);
        assertEquals(2, rows.size());
        assertEquals("B3", rows.get(0).getString("no"));
        assertEquals(0, new BigDecimal("14").compareTo(rows.get(1).getBigDecimal("twice")));
        assertEquals("k", rows.get(1).getString("kind"));
        DynamicObject sums = QueryServiceHelper.queryOne("t_bill", "sum(amount) as total, count(id) as n", new QFilter[]{new QFilter("org", "=", 1L)});
        assertEquals(0, new BigDecimal("5.5").compareTo(sums.getBigDecimal("total")));
        assertEquals(2, sums.getInt("n"));
        DataSet ds = QueryServiceHelper.queryDataSet("t", "t_bill", "id mainid, org.name orgname", new QFilter[]{new QFilter("id", "=", 11L)}, null);
        Row row = ds.next();
        assertEquals(11L, (long) row.getLong("mainid"));
        assertEquals("South", row.getString("orgname"));
    }

    @Test
    public void dataSetOperationsTheEnginesChain() {
        DataSet bills = QueryServiceHelper.queryDataSet("t", "t_bill", "id, org, amount, billno", null, "id");
        DataSet sums = bills.copy().groupBy(new String[]{"org"}).sum("amount").finish();
        Map<Long, BigDecimal> byOrg = new HashMap<>();
        for (Row r : sums) {
            byOrg.put(r.getLong("org"), r.getBigDecimal("amount"));
        }
        assertEquals(0, new BigDecimal("5.5").compareTo(byOrg.get(1L)));
        assertEquals(0, new BigDecimal("7").compareTo(byOrg.get(2L)));
        // left join keeps unmatched rows with empty right columns; ids meet as number or text
        DataSet orgs = QueryServiceHelper.queryDataSet("t", "bos_org", "id as orgid, name", new QFilter[]{new QFilter("id", "=", "1")}, null);
        DataSet joined = bills.copy().join(orgs, JoinType.LEFT).on("org", "orgid")
                .select(new String[]{"id", "billno"}, new String[]{"name"}).finish();
        assertEquals(Arrays.asList(11L), ids(joined.filter("name is null")));
        Map<String, Object> params = new HashMap<>();
        params.put("done", new HashSet<>(Arrays.asList(10L, 12L)));
        assertEquals(Arrays.asList(11L), ids(bills.copy().filter("id not in done", params)));
        assertEquals(Arrays.asList(11L, 10L, 12L), ids(bills.copy().orderBy(new String[]{"amount desc"})));
        assertEquals(Arrays.asList(10L, 11L, 12L, 10L), ids(bills.copy().union(bills.copy().filter("billno = 'B1'"))));
    }

    @Test
    public void databaseSaveAndDelete() throws Exception {
        DBRoute taxc = DBRoute.of("taxc");
        assertTrue(DB.exitsTable(taxc, "t_tcvat_x"));
        assertFalse(DB.exitsTable(taxc, "t_tcvat_none"));
        assertTrue(DB.existColumn(taxc, "t_tcvat_x", "famount"));
        DB.execute(taxc, "INSERT INTO t_tcvat_x (fid, fname, fdate, famount) VALUES (?, ?, ?, ?)",
                new Object[]{2L, "b", MemoryStore.toDate("2024-04-01"), new BigDecimal("1.25")});
        DataSet ds = DB.queryDataSet("t", taxc, "SELECT fid, famount FROM t_tcvat_x WHERE fdate >= ? ORDER BY fid",
                new Object[]{MemoryStore.toDate("2024-03-15")});
        Row row = ds.next();
        assertEquals(2L, (long) row.getLong("fid"));
        assertEquals(0, new BigDecimal("1.25").compareTo(row.getBigDecimal("famount")));
        assertFalse(ds.hasNext());
        int count = DB.query(taxc, "SELECT COUNT(*) FROM t_tcvat_x WHERE fname = ?", new Object[]{"a"}, rs -> rs.next() ? rs.getInt(1) : -1);
        assertEquals(1, count);
        // a fresh start gives a fresh database: the data file's tables can be made again
        new HostRunner(DATA);
        assertEquals(1, (int) DB.query(taxc, "SELECT COUNT(*) FROM t_tcvat_x", rs -> rs.next() ? rs.getInt(1) : -1));

        // new ids never meet stored ones; a saved bill gets ids for itself and its entry rows
        long[] fresh = DB.genLongIds("t_bill", 2);
        assertTrue(fresh[0] != fresh[1] && MemoryStore.find(fresh[0]) == null && MemoryStore.find(fresh[1]) == null);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("t_bill");
        bill.set("billno", "B4");
        bill.set("org", MemoryStore.find(2L));
        bill.getDynamicObjectCollection("entry").addNew().set("item", "z");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "t_bill");
        assertTrue(stored.getDynamicObjectCollection("entry").get(0).getLong("id") != 0L);
        assertEquals(Arrays.asList(11L, bill.getLong("id")), ids(new QFilter("org.name", "=", "South")));
        assertEquals(2, DeleteServiceHelper.delete("t_bill", new QFilter[]{new QFilter("org", "=", 2L)}));
        assertArrayEquals(new Long[]{10L, 12L}, ids().toArray(new Long[0]));
    }
}
