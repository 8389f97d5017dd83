package com.priteria.common;

import java.sql.Connection;

public class DBConnection {

  /*  Fetch a connection without asking for parameters of jdbc lookup string.
   *  The parameters will be set by Default in its implemented methods
   *  return a connection object.
   */
  public static Connection fetchConnection() throws Exception {
    // Always uses the Tomcat factory, which reads the default context file and data source bean.
    DAOFactory daoFact = DAOFactory.getDAOFactory(DAOFactory.TOMCAT);
    Connection conn = null;
    // Any failure is printed and swallowed, so the caller gets null rather than an exception.
    try {
      conn = daoFact.createConnection();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return conn;
  }

  
  /** Fetch a connection by the given jdbc lookup string.
   *  The other parameters will be set by Default in its implemented methods
   *  return a connection object.
   * @param jdbcLookup The jdbc lookup string
   * @return  a connection to DB
   *  @throws java.lang.Exception
   */
  public static Connection fetchConnection(String jdbcLookup) throws Exception {
    DAOFactory daoFact = DAOFactory.getDAOFactory(DAOFactory.TOMCAT);
    Connection conn = null;
    try {
      // The context file stays the default; only the bean name comes from jdbcLookup.
      conn = daoFact.createConnection(jdbcLookup);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return conn;
  }

}
