package com.priteria.common;

import java.sql.Connection;

/**
 * This class is used to hanle DB connections.
 */

public abstract class DAOFactory {

  /**
   * Codes accepted by getDAOFactory; any other value gets null back.
   */
  public static final int ORACLE = 1;
  public static final int TOMCAT = 2;
  
/**
 * Create a DB connection using default parameters.
 */
  public abstract Connection createConnection();

/**
 * Create a DB connection by given name of DB, user name and password
 * @param db
 * @param userName 
 * @param passwd
 * 
 * @return
 */
public abstract Connection createConnection(String db, String userName, String passwd) ;

/**
 * Create a DB connection by given parameter of JNDLookup
 * @param jdbcLookup the JDBC lookup
 * @param envLookup The name of the environment context
 * @return 
 */
public abstract Connection createConnection(String jdbcLookup, String envLookup) ;

/**
 * Create a DB connection by given parameter of JNDLookup
 * The name of the env context will be provided by Default.
 * @param jdbcLookup
 */
public abstract Connection createConnection(String jdbcLookup);
  
  /**
   * Returns a new factory on every call, so callers must check for null when passing a code other
   * than ORACLE or TOMCAT.
   */
  public static DAOFactory getDAOFactory(int whichFactory) {

    switch (whichFactory) {
      case ORACLE:
                return new OracleDAOFactoryImpl();
      case TOMCAT:
                return new TomcatCPDAOFactoryImpl();        
      default:
                return null;
    }
  }
}
