package com.priteria.common;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.PooledConnection;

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
   * These are static, so the data source and its one pooled connection are shared by all instances
   * and built on first use.
   */
  private static OracleConnectionPoolDataSource ocpds;
  private static  PooledConnection pooledConnection;
  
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

     if( pooledConnection == null) {
        try{
           pooledConnection = ocpds.getPooledConnection();
        }catch(SQLException e){
          System.out.println("<br>DB connection failed. " + e.toString());
          return null;
        }
     }
     // Every call hands out a logical handle from the same PooledConnection; under JDBC, a new
     // handle closes any earlier one still open.
     try{
        return pooledConnection.getConnection();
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

        
     // If the shared data source already exists, the arguments stored above are not applied to it.
     if ( ocpds == null) {
        try{
          ocpds = new OracleConnectionPoolDataSource();
          ocpds.setURL(DBURL_PRE+DBURL);
          ocpds.setUser(this.userName);
          ocpds.setPassword(passWord);
        }catch(SQLException e){
          System.out.println("<br>DB connection failed. " + e.toString());
          return null;
        }
     }

     if( pooledConnection == null) {
        try{
           pooledConnection = ocpds.getPooledConnection();
        }catch(SQLException e){
          System.out.println("<br>DB connection failed. " + e.toString());
          return null;
        }
     }
     try{
        return pooledConnection.getConnection();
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
