package kd.taxc.tcvat.business.dao.declare;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.devhost.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DeclareReportDaoTest {

    @Before
    public void clearStore() {
        MemoryStore.clear();
    }

    private static void save(String entity, Object... keyValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @Test
    public void declaredReturnsOfTheMonthOnly() {
        save("tcvat_nsrxx", "id", 11L, "org", 1L, "type", "zzsybnsr", "skssqq", "2024-03-01", "skssqz", "2024-03-31", "declarestatus", "declared");
        save("tcvat_nsrxx", "id", 12L, "org", 1L, "type", "zzsybnsr", "skssqq", "2024-03-01", "skssqz", "2024-03-31", "declarestatus", "undeclared");
        save("tcvat_nsrxx", "id", 13L, "org", 2L, "type", "zzsybnsr", "skssqq", "2024-03-01", "skssqz", "2024-03-31", "declarestatus", "declared");
        save("tcvat_nsrxx", "id", 14L, "org", 1L, "type", "zzsybnsr", "skssqq", "2024-01-01", "skssqz", "2024-03-31", "declarestatus", "declared");

        DynamicObjectCollection rows = new DeclareReportDao().queryYbnsrDeclaredReport("1", "2024-03");

        assertEquals(1, rows.size());
        assertEquals(11L, rows.get(0).getLong("id"));
    }

    @Test
    public void mainTableSalesAddFourColumnsOfRowsOneAndThree() {
        save("tcvat_ybnsr_zb", "sbbid", "7", "ewblxh", "1", "ynsehj", new BigDecimal("13"),
                "asysljsxse", new BigDecimal("100"), "ajybfjsxse", new BigDecimal("20"), "mdtbfckxse", new BigDecimal("3"), "msxse", new BigDecimal("4"));
        save("tcvat_ybnsr_zb", "sbbid", "7", "ewblxh", "2", "ynsehj", new BigDecimal("99"),
                "asysljsxse", new BigDecimal("1"), "ajybfjsxse", BigDecimal.ZERO, "mdtbfckxse", BigDecimal.ZERO, "msxse", BigDecimal.ZERO);

        DynamicObjectCollection rows = new DeclareReportDao().queryZzsZb("7");

        assertEquals(1, rows.size());
        assertEquals(0, new BigDecimal("127").compareTo(rows.get(0).getBigDecimal("xse")));
    }
}
