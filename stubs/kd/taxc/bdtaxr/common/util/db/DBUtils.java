// Stand-in for the shared tax library's SQL helper (kd.taxc.bdtaxr): working replacement written from the project's callers (runs SQL through kd.bos.db.DB).
package kd.taxc.bdtaxr.common.util.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** SQL on the tax database route ("taxc") unless a route is named. */
public class DBUtils {
    private static final String DEFAULT_ROUTE = "taxc";

    /** The rows of a query; each row maps column label to value, the label matched ignoring case. */
    public static List<Map<String, Object>> query(String sql) {
        return query(DEFAULT_ROUTE, sql);
    }

    public static List<Map<String, Object>> query(String route, String sql) {
        return DB.query(DBRoute.of(route), sql, (ResultSet rs) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** The query's rows as a data set (params fill the ? marks; null for none). */
    public static DataSet queryDataSet(String algoKey, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, DBRoute.of(DEFAULT_ROUTE), sql, params);
    }

    /** Runs one statement. */
    public static boolean execute(String sql) {
        return DB.execute(DBRoute.of(DEFAULT_ROUTE), sql, null);
    }

    /** Runs the statement once per parameter row; the counts of changed rows. */
    public static int[] executeBatch(String sql, List<Object[]> params) {
        return executeBatch(DEFAULT_ROUTE, sql, params);
    }

    public static int[] executeBatch(String route, String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        return DB.executeBatch(DBRoute.of(route), sql, params);
    }

    /** A new id for rows of the table. */
    public static long getLongId(String table) {
        return DB.genLongId(table);
    }
}
