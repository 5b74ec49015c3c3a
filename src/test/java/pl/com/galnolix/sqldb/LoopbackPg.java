/*
 * Opens a test database on a JDBC connection whose URL, user and password come from system
 * properties with local defaults, and runs plain statements through a single resource.
 */
package pl.com.galnolix.sqldb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Baza testów: PostgreSQL na 127.0.0.1, ustawienia z -Dgalnolix.pg.url, -Dgalnolix.pg.user,
 * -Dgalnolix.pg.password.
 */
public final class LoopbackPg {

    public static ISqlDatabase open(int resources) throws SQLException {
        Connection conn = DriverManager.getConnection(
                System.getProperty("galnolix.pg.url", "jdbc:postgresql://127.0.0.1:5432/galnolix_test"),
                System.getProperty("galnolix.pg.user", "galnolix"),
                System.getProperty("galnolix.pg.password", "galnolix"));
        // The connection runs at serializable isolation.
        return TSqlDbFactory.createDb(conn, resources, "test", Connection.TRANSACTION_SERIALIZABLE, null);
    }

    /** Polecenia bez wartości (DDL). */
    public static void exec(ISqlDatabase db, String... sql) throws Exception {
        ISqlDbResource res = db.getSingleResource();
        for (String s : sql) {
            // Statements run in the given order on one resource, which is released after the last
            // one.
            TSqlDbNamedFactory.writeStatic(res, s, "", false);
        }
        res.release();
    }
}
