package de.daltato.ulb.tudata.structureupdate;

/**
 * Settings for the embedded H2 database that holds the community mapping table. The table name is
 * upper case because existTable looks it up in that form.
 */
public class DBConstants {
    // JDBC driver name
    protected static final String JDBC_DRIVER = "org.h2.Driver";

    // Database credentials
    protected static final String USER = "sa";
    protected static final String PASS = "";

    // Database name
    protected static final String DB_NAME = "tudata";

    // Table name
    protected static final String DB_MAPPING_TABLE_NAME = "COMMUNITYMAPPING";

    // JDBC URL prefix
    protected static final String DB_DRIVER_NAME = "jdbc:h2:";
}
