/*
 * Reads and writes the mapping table that pairs a concept subject URI with a community UUID. It
 * works over a connection it receives and commits only after creating the table. The constructor
 * makes sure the table exists. Main then calls findIdBySubject for each concept, and insert or
 * update when the UUID is new or has changed.
 */
package de.daltato.ulb.tudata.structureupdate;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MappingTableService {
    private Connection _connection;

    public MappingTableService(Connection connection) {
        _connection = connection;
        try {
            // SQL errors while checking or creating the table are only printed, and construction
            // still succeeds.
            if (!existTable(connection)) {
                createTable(connection);
            }
        }catch(SQLException e) {
            e.printStackTrace();
        }
    }

    protected void listAll(Connection conn) throws SQLException {
        Statement stmt = conn.createStatement();
        String sql = "select subjectId, uuid from " + DBConstants.DB_MAPPING_TABLE_NAME;
        ResultSet rs = stmt.executeQuery(sql);
        // Extract data from result set
        while(rs.next()) {
            //Retrieve by column name
            String id  = rs.getString("subjectId");
            String uuid = rs.getString("uuid");


            //Display values
            System.out.println("  " + id + "\t\t" + uuid);
        }
        stmt.close();
    }

    protected void createTable(Connection conn) throws SQLException {
        Statement stmt = conn.createStatement();
        // H2 stores the unquoted name communityMapping in upper case, which is why existTable
        // finds it as COMMUNITYMAPPING. subjectId is the primary key, so each subject has at most
        // one row.
        String sql = "CREATE TABLE communityMapping " +
                "(subjectId VARCHAR(255) not NULL, " +
                " uuid VARCHAR(255), " +
                " PRIMARY KEY ( subjectId ))";
        stmt.executeUpdate(sql);
        // Committed at once because the connection has auto-commit off.
        conn.commit();
        stmt.close();
    }

    protected boolean existTable(Connection conn) throws SQLException {
        DatabaseMetaData dbm = conn.getMetaData();
        ResultSet tables = dbm.getTables(null, null, DBConstants.DB_MAPPING_TABLE_NAME, null);
        // True when the metadata lists at least one table of that name in any catalog or schema.
        return tables.next();
    }

    // insert entry
    protected void insert(String subject, String uuid) throws SQLException {
        insert(_connection, subject, uuid);
    }

    // insert entry
    protected void insert(Connection conn, String subject, String uuid) throws SQLException {
        String sql = "INSERT INTO " + DBConstants.DB_MAPPING_TABLE_NAME + " (subjectId, uuid) VALUES (?, ?)";
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, subject);
        stmt.setString(2, uuid);
        stmt.execute();
        stmt.close();
    }

    // find entry by subject id
    protected String findIdBySubject(String subject) throws SQLException {
        return findIdBySubject(_connection, subject);
    }

    // find entry by subject id
    protected String findIdBySubject(Connection conn, String subject) throws SQLException {
        String sql = "SELECT uuid FROM " + DBConstants.DB_MAPPING_TABLE_NAME + " WHERE subjectId = ?";
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, subject);

        // Extract data from result set
        ResultSet rs = stmt.executeQuery();
        String uuid = null;
        //Retrieve by column name
        if(rs.next()) {
            uuid = rs.getString("uuid");
        }

        // Clean-up environment
        stmt.close();

        return uuid;
    }

    // update uuid by subject id
    public void update(String subject, String uuid) throws SQLException {
        String sql = "UPDATE " + DBConstants.DB_MAPPING_TABLE_NAME + " SET uuid = ? WHERE subjectId = ?";
        PreparedStatement stmt = _connection.prepareStatement(sql);
        stmt.setString(1, uuid);
        stmt.setString(2, subject);
        stmt.execute();
        stmt.close();
    }
}
