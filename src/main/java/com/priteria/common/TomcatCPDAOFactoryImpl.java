package com.priteria.common;

import com.priteria.util.LogUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * This class is used to handle DB connections issued by Tomcat
 */
public class TomcatCPDAOFactoryImpl extends DAOFactory {
  final String  _CtxLookup="../applicationContext.xml";
  final String  _DataSourceLookup="DefaultDataSource";  
  /**
   * One Spring context per context file, built on first use and kept, so every connection of a
   * data source bean comes from that bean's single pool.
   */
  private static final Map<String, ApplicationContext> _Contexts = new ConcurrentHashMap<String, ApplicationContext>();


  public Connection createConnection(String ctxlookup, String dslookup){
  
    // Empty arguments fall back to the defaults; a null argument throws NullPointerException here.
    ctxlookup=ctxlookup.isEmpty()?_CtxLookup:ctxlookup;
    dslookup = dslookup.isEmpty()? _DataSourceLookup:dslookup;
    Connection conn=null;
    try {
          // The file is resolved on the classpath when its context is first built.
          ApplicationContext ctx = _Contexts.computeIfAbsent(ctxlookup, file -> new ClassPathXmlApplicationContext(new String[]{file}));
          DataSource ds=(DataSource)ctx.getBean(dslookup);
          conn=ds.getConnection();
    } catch(BeansException ex){
        LogUtils.errorlog(getClass().getName()+" in createConnection(String,String) has error. "+ex.getMessage());
    } catch(SQLException ex){
        LogUtils.errorlog(getClass().getName()+" in createConnection(String,String) has error. "+ex.getMessage());
    }
        return conn;
    
  }

  /**
   * Only the bean name varies; the context file is always the default.
   */
  public Connection createConnection(String dslookup){
    
    return createConnection(_CtxLookup,dslookup);
    
  }


  @Override
  public Connection createConnection() {
    
    return createConnection(_CtxLookup,_DataSourceLookup);
    
  }

  @Override
  public Connection createConnection(String db, String userName, String passwd) {
    
  throw new UnsupportedOperationException("Not supported yet."); 
    
  }
  
}
