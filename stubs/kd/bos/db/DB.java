// Stand-in for the host platform's API: SQL on one in-memory H2 database (every route), and id generation.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;NON_KEYWORDS=ROWNUM";
    private static final AtomicLong NEXT_ID = new AtomicLong(5_000_000_000_000_000L);

    public static long genLongId(String table) {
        return NEXT_ID.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(table);
        }
        return ids;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection conn = DriverManager.getConnection(URL);
             PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    /** Runs an update; the host and the example use it to fill the tables. */
    public static int execute(DBRoute route, String sql, Object... params) {
        try (Connection conn = DriverManager.getConnection(URL);
             PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.execute() ? 0 : ps.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    /** Drops every table, then runs a script from the class path. */
    public static void resetAndRun(String... classpathScripts) {
        execute(null, "DROP ALL OBJECTS");
        for (String script : classpathScripts) {
            if (DB.class.getClassLoader().getResource(script) != null) {
                execute(null, "RUNSCRIPT FROM 'classpath:/" + script + "'");
            }
        }
    }
}
