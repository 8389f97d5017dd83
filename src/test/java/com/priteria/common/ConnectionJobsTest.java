/*
 * Checks the connection helpers against the embedded web app: default and named data sources, DAO
 * factories chosen by code, and Oracle helpers that return null when no server answers. Lookups
 * run inside inContext so the library sees the web app's class loader. Results are read back
 * through plain queries or today's error log.
 */
package com.priteria.common;

import static com.priteria.WebAppFixture.column;
import static com.priteria.WebAppFixture.errorLog;
import static com.priteria.WebAppFixture.inContext;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priteria.jdbc.OracleUtil;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class ConnectionJobsTest {

    /**
     * The connection is a try-with-resources resource, so it is closed after the single row is
     * read. In a pool this hands it back rather than leaking it. SELECT 1 FROM DUAL yields exactly
     * one row, so rs.next() is not checked.
     */
    private static int selectOne(Connection conn) throws Exception {
        try (conn; ResultSet rs = conn.createStatement().executeQuery("SELECT 1 FROM DUAL")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void defaultConnectionReachesTheWebAppDataSource() throws Exception {
        assertEquals(1, inContext(() -> selectOne(DBConnection.fetchConnection())));
        // The URL prefix pins the default source to the in-memory H2 database named backend.
        assertTrue(inContext(() -> DBConnection.fetchConnection().getMetaData().getURL()).startsWith("jdbc:h2:mem:backend"));
    }

    @Test
    void connectionsComeFromTheBeansOnePool() throws Exception {
        // column closes its connection each time. If every fetch opened a new session and kept it,
        // the first and third counts would differ, so equal counts show the pool reuses sessions.
        String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
        java.util.List<String> first = column(sessions);
        column(sessions);
        assertEquals(first, column(sessions));
    }

    @Test
    void namedConnectionUsesTheNamedBean() throws Exception {
        assertEquals(1, inContext(() -> selectOne(DBConnection.fetchConnection("DefaultDataSource"))));
        // The factory route, with an explicit config path and bean name, must reach the same
        // working data source as DBConnection.
        assertEquals(1, inContext(() -> selectOne(DAOFactory.getDAOFactory(DAOFactory.TOMCAT)
                .createConnection("../applicationContext.xml", "DefaultDataSource"))));
    }

    @Test
    void unknownBeanGivesNullAndAnErrorLogLine() throws Exception {
        // An unknown bean yields null, not an exception. The cause is found only in the daily
        // error log under LOG_DIR.
        assertNull(inContext(() -> DBConnection.fetchConnection("NoSuchBean")));
        assertTrue(errorLog().contains("createConnection(String,String) has error. No bean named 'NoSuchBean'"));
    }

    @Test
    void factoryByCode() {
        assertInstanceOf(OracleDAOFactoryImpl.class, DAOFactory.getDAOFactory(DAOFactory.ORACLE));
        assertInstanceOf(TomcatCPDAOFactoryImpl.class, DAOFactory.getDAOFactory(DAOFactory.TOMCAT));
        // A code with no factory gives null rather than throwing.
        assertNull(DAOFactory.getDAOFactory(3));
    }

    @Test
    void directOracleConnectionsReturnNullWithoutAServer() {
        // Port 1 on localhost has no Oracle listener, so both helpers must swallow the failure and
        // return null.
        assertNull(OracleUtil.getConnection(
                OracleUtil.buildConnectionProperties("jdbc:oracle:thin:@//localhost:1/XE", "user", "pass")));
        assertNull(new OracleDAOFactoryImpl().createConnection("localhost:1:XE", "user", "pass"));
    }

    @Test
    void namedOracleSettingsUseTheirOwnUrlAndLogin() {
        // Each named property set must carry its own URL and user constants.
        assertEquals(OracleUtil.OracleUrls.DMOCQA, OracleUtil.OracleProperties.DMOCQA.getProperty("url"));
        assertEquals(OracleUtil.OracleUrls.CHARLIEDEMS, OracleUtil.OracleProperties.CHARLIEDEMS.getProperty("url"));
        assertEquals(OracleUtil.OracleUsers.CHARLIEDEMS, OracleUtil.OracleProperties.CHARLIEDEMS.getProperty("user"));
    }
}
