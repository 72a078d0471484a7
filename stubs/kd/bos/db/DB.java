// Stand-in for the host platform's database access (kd.bos): SQL runs as given on an in-memory H2 database per route.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devhost.MemoryStore;

public class DB {
    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    private DB() {
    }

    /** The open connection of a route's database (H2 in memory, MySQL mode, kept while the process runs). */
    private static synchronized Connection connection(DBRoute route) {
        String key = route == null || route.getRouteKey() == null ? "taxc" : route.getRouteKey().toLowerCase();
        try {
            Connection c = CONNECTIONS.get(key);
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection("jdbc:h2:mem:" + key + ";MODE=MySQL;DB_CLOSE_DELAY=-1", "sa", "");
                CONNECTIONS.put(key, c);
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open the database of route " + key, e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = prepare(route, sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException("Query failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    /** The query's rows as a data set; columns are named as the database labels them. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                rows.add(values);
            }
            return DataSet.of(names, rows);
        });
    }

    public static synchronized boolean execute(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            return ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException("Statement failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static synchronized int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = prepare(route, sql, null)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("Batch failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    public static synchronized boolean exitsTable(DBRoute route, String table) {
        return query(route, "select count(*) from information_schema.tables where upper(table_name) = upper(?)",
                new Object[]{table}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static synchronized boolean existColumn(DBRoute route, String table, String column) {
        return query(route, "select count(*) from information_schema.columns where upper(table_name) = upper(?) and upper(column_name) = upper(?)",
                new Object[]{table, column}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    /** A fresh id (from the in-memory store's id sequence, so ids never clash with stored rows). */
    public static long genLongId(String table) {
        // The table name is not used here, so all tables share one sequence; the platform
        // generates ids for the given table.
        return MemoryStore.nextId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        String text = sql.trim();
        while (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        PreparedStatement ps = connection(route).prepareStatement(text);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            if (v instanceof Double || v instanceof Float) {
                v = new BigDecimal(v.toString());
            }
            ps.setObject(i + 1, v);
        }
    }
}
