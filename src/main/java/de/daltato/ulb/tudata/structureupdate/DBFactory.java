/*
 * Owns the one H2 connection used for the community mapping table, stored in a database folder
 * under the DSpace home. The constructor loads the driver, creates the folder if needed and opens
 * the connection with auto-commit off. Callers share that connection through getConnection,
 * persist work with complete and release it with cleanup.
 */
package de.daltato.ulb.tudata.structureupdate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBFactory {
    private String _dbdirectory;
    private Connection _connection;

    /**
     * Failures here are printed and thrown on as an IllegalStateException with the cause.
     */
    public DBFactory(String dspaceHome) {
        // With a dspaceHome of /dspace on Unix this gives /dspace/database, and the JDBC URL
        // becomes jdbc:h2:/dspace/database/tudata.
        _dbdirectory = dspaceHome + System.getProperty("file.separator") + "database";
        try {
            Class.forName(DBConstants.JDBC_DRIVER);

            initDatabase();
        } catch (ClassNotFoundException | IOException | SQLException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens a further connection to a given URL with the same credentials; getDBURL builds the
     * same URL that the no-argument version uses.
     */
    protected Connection createConnection(String dburl) throws SQLException {
        Connection conn = DriverManager.getConnection(dburl, DBConstants.USER, DBConstants.PASS);
        //Set autocommit
        conn.setAutoCommit(false);
        return conn;
    }

    protected String getDBURL() {
        return DBConstants.DB_DRIVER_NAME + _dbdirectory + System.getProperty("file.separator") + DBConstants.DB_NAME;
    }

    private void checkDatabase() throws IOException {
        // Creates directory for DB if is doesn't exist
        Path path = Paths.get(_dbdirectory);
        if (Files.notExists(path)) {
            Files.createDirectories(path);
        }
    }

    protected Connection createConnection() throws SQLException, ClassNotFoundException  {

        final String JDBC_DB_URL = DBConstants.DB_DRIVER_NAME + _dbdirectory + System.getProperty("file.separator") + DBConstants.DB_NAME;
        Connection conn = DriverManager.getConnection(JDBC_DB_URL, DBConstants.USER, DBConstants.PASS);
        //Set autocommit
        conn.setAutoCommit(false);

        return conn;
    }

    private void initDatabase() throws IOException, ClassNotFoundException, SQLException {
        checkDatabase();
        // Because auto-commit is off, changes made through this connection persist only after
        // complete().
        _connection = createConnection();
    }

    /**
     * Close errors are printed and swallowed, so cleanup can run inside a catch block without
     * throwing again.
     */
    protected void cleanup() {
        try {
            _connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    protected void complete() throws SQLException {
        _connection.commit();
    }

    protected Connection getConnection() {
        return _connection;
    }
}
