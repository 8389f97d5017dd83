package com.priteria.common;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

/**
 * This class includes the implemented methods for a DB connection with parameters defined in class fields.
 */
public class OracleDAOFactoryImpl extends DAOFactory {

  private static final String DRIVER = "oracle.jdbc.OracleDriver";
  private static final String DBURL_PRE = "jdbc:oracle:thin:@";
  private String DBURL = "dbhost.example:1521:lma";
  private String userName = "dbuser";
  private String passWord = "PASSWORD_PLACEHOLDER";
  /**
   * Static, so the data source with the default settings is shared by all instances and built on
   * first use.
   */
  private static OracleConnectionPoolDataSource ocpds;
  
  public Connection createConnection(){
     // URL, user and password are applied only when the shared data source is first created.
     if ( ocpds == null) {
        try{
          ocpds = new OracleConnectionPoolDataSource();
          ocpds.setURL(DBURL_PRE+DBURL);
          ocpds.setUser(userName);
          ocpds.setPassword(passWord);
        }catch(SQLException e){
          // Errors are printed with an HTML line break prefix and reported to the caller as null.
          System.out.println("<br>DB connection failed. " + e.toString());
          return null;
        }
     }

     // Every call opens a connection of its own, so a later caller never closes an earlier one's.
     try{
        return ocpds.getConnection();
     }catch(SQLException e){
        System.out.println("<br>DB connection failed. " + e.toString());
        return null;
     }
  }

  
  
  public Connection createConnection( String db, String userName, String passwd){
    
        // db is host:port:sid without the thin prefix, e.g. "h:1521:x" becomes
        // "jdbc:oracle:thin:@h:1521:x".
        DBURL = db;
        this.userName = userName;
        passWord = passwd;

        
     // A data source of its own, so these arguments are applied whatever the shared one holds.
     try{
          OracleConnectionPoolDataSource ods = new OracleConnectionPoolDataSource();
          ods.setURL(DBURL_PRE+DBURL);
          ods.setUser(this.userName);
          ods.setPassword(passWord);
          return ods.getConnection();
     }catch(SQLException e){
        System.out.println("<br>DB connection failed. " + e.toString());
        return null;
     }
  }

  @Override
  public Connection createConnection(String jdbcLookup, String envLookup) {
    throw new UnsupportedOperationException("Not supported yet."); 
  }

  @Override
  public Connection createConnection(String jdbcLookup) {
    throw new UnsupportedOperationException("Not supported yet."); 
  }
  
}
