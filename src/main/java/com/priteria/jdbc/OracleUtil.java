/*
 * Opens Oracle JDBC connections from Properties that hold "url", "user" and "password" keys. The
 * nested OracleUsers, OraclePasswords and OracleUrls classes keep those values as public static
 * strings under shared key names. The static block of OracleProperties combines them into one
 * Properties per named entry, and a few entries pair one key's login with another key's URL. It
 * also loads CUSTOM1 and CUSTOM2 from properties files. Callers pass one of these entries, or a
 * set made by buildConnectionProperties, to getConnection, which returns null instead of throwing
 * when connecting fails.
 */
package com.priteria.jdbc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.Properties;

import oracle.jdbc.pool.OracleDataSource;

/**
 * Every member is static, and an instance holds no state, so callers use the class name directly.
 */
public class OracleUtil
{
    
    public OracleUtil()
    {
    }
    
    /**
     * Opens a connection with the default EPUSER settings.
     *
     * @return the connection, or null if it could not be opened
     */
    public static Connection getConnection()
    {
        // The first read of OracleProperties.EPUSER initializes OracleProperties, which builds
        // every entry and tries both custom file reads before this connection is attempted.
        return getConnection(OracleProperties.EPUSER);
    }
    
    /**
     * Opens a connection using the "url", "user" and "password" entries.
     *
     * @param prop connection settings
     * @return the connection, or null if it could not be opened
     */
    public static Connection getConnection(Properties prop)
    {
        // Stays null unless every step below succeeds, so null is the only failure signal callers
        // get.
        Connection conn = null;
        try
        {
            // A new data source is created on each call and nothing is kept between calls; the
            // returned Connection belongs to the caller, who must close it.
            OracleDataSource ods = new OracleDataSource();
            // A missing key makes getProperty return null, which is passed on unchanged; the fixed
            // entries and buildConnectionProperties always set all three keys, but CUSTOM1 and
            // CUSTOM2 have them only if their files define them.
            ods.setURL(prop.getProperty("url"));
            ods.setUser(prop.getProperty("user"));
            ods.setPassword(prop.getProperty("password"));
            conn = ods.getConnection();
        }
        catch (Exception ex)
        {
            // Any exception is reduced to its message on standard error, and the method then falls
            // through to return null.
            System.err.println(ex.getMessage());
        }
        return conn;
    }
    
    /**
     * Builds the settings accepted by {@link #getConnection(Properties)}.
     *
     * @param host jdbc url
     * @param name user name
     * @param pass password
     * @return connection settings
     */
    public static Properties buildConnectionProperties(String host, String name, String pass)
    {
        // Properties is a Hashtable, so a null argument makes put throw NullPointerException
        // rather than return a set with a key missing.
        Properties prop = new Properties();
        prop.put("user", name);
        prop.put("password", pass);
        prop.put("url", host);
        return prop;
    }
    
    /**
     * Holds ready-made connection settings per named key; each fixed entry is built once, in the
     * static block, from the same-named or paired fields of the three string holder classes.
     */
    public static class OracleProperties
    {
        /**
         * Field initializers and static blocks run in textual order, so this instance already
         * exists when the block below fills it; the other entries are created inside the block.
         */
        public static Properties VTIEU = new Properties();
        /**
         * The fields are public and non-final, so reassigning or changing an entry affects every
         * later caller that uses it.
         */
        public static Properties VTIEULMA;
        public static Properties CLAY;
        public static Properties CLAY_FEMS;
        public static Properties JDUONG;
        public static Properties LMA;
        public static Properties LMAQA;
        public static Properties BOOKMAN;
        public static Properties BOOKMANQA;
        public static Properties EPUSER;
        public static Properties FCCONTACT;
        public static Properties FEMS;
        public static Properties VTIEUFCOLD;
        public static Properties VTIEUFC;
        public static Properties CUSTOM1;      //custom login
        public static Properties CUSTOM2;
        public static Properties CLAY_LMA;
        public static Properties CLAY_BOOKMAN;
        public static Properties VTIEUCLIMATE;
        public static Properties CDECDEV;
        public static Properties OPERATIONXE;
        public static Properties DMOCXE;
        public static Properties DMOCQA;
        public static Properties CHARLIEDEMS;
        
        /**
         * The block copies the String values present at class initialization; reassigning a field
         * of OracleUsers, OraclePasswords or OracleUrls afterwards does not reach entries already
         * built.
         */
        static
        {
            VTIEU.put("user", OracleUsers.VTIEU);
            VTIEU.put("password", OraclePasswords.VTIEU);
            VTIEU.put("url", OracleUrls.VTIEU);
            
            // This entry and three below (CLAY_LMA, CLAY_FEMS, CLAY_BOOKMAN) take the LMA, FEMS or
            // BOOKMAN login together with another key's URL, so editing one of those logins
            // changes several entries.
            VTIEULMA = new Properties();
            VTIEULMA.put("user", OracleUsers.LMA);
            VTIEULMA.put("password", OraclePasswords.LMA);
            VTIEULMA.put("url", OracleUrls.VTIEU);
            
            OPERATIONXE = new Properties();
            OPERATIONXE.put("user", OracleUsers.OPERATIONXE);
            OPERATIONXE.put("password", OraclePasswords.OPERATIONXE);
            OPERATIONXE.put("url", OracleUrls.OPERATIONXE);
            
            DMOCXE = new Properties();
            DMOCXE.put("user", OracleUsers.DMOCXE);
            DMOCXE.put("password", OraclePasswords.DMOCXE);
            DMOCXE.put("url", OracleUrls.DMOCXE);
                      
            DMOCQA = new Properties();
            DMOCQA.put("user", OracleUsers.DMOCQA);
            DMOCQA.put("password", OraclePasswords.DMOCQA);
            DMOCQA.put("url", OracleUrls.DMOCQA);
            
            VTIEUFCOLD = new Properties();
            VTIEUFCOLD.put("user", OracleUsers.VTIEUFCOLD);
            VTIEUFCOLD.put("password", OraclePasswords.VTIEUFCOLD);
            VTIEUFCOLD.put("url", OracleUrls.VTIEUFCOLD);
            
            VTIEUFC = new Properties();
            VTIEUFC.put("user", OracleUsers.VTIEUFC);
            VTIEUFC.put("password", OraclePasswords.VTIEUFC);
            VTIEUFC.put("url", OracleUrls.VTIEUFC);
            
             VTIEUCLIMATE = new Properties();
            VTIEUCLIMATE.put("user", OracleUsers.VTIEUCLIMATE);
            VTIEUCLIMATE.put("password", OraclePasswords.VTIEUCLIMATE);
            VTIEUCLIMATE.put("url", OracleUrls.VTIEUCLIMATE);
            
            CDECDEV = new Properties();
            CDECDEV.put("user", OracleUsers.CDECDEV);
            CDECDEV.put("password", OraclePasswords.CDECDEV);
            CDECDEV.put("url", OracleUrls.CDECDEV);
            
            CLAY = new Properties();
            CLAY.put("user", OracleUsers.CLAY);
            CLAY.put("password", OraclePasswords.CLAY);
            CLAY.put("url", OracleUrls.CLAY);
            
            CLAY_LMA = new Properties();
            CLAY_LMA.put("user", OracleUsers.LMA);
            CLAY_LMA.put("password", OraclePasswords.LMA);
            CLAY_LMA.put("url", OracleUrls.CLAY);
            
            CLAY_FEMS = new Properties();
            CLAY_FEMS.put("user", OracleUsers.FEMS);
            CLAY_FEMS.put("password", OraclePasswords.FEMS);
            CLAY_FEMS.put("url", OracleUrls.CLAY);
            
            JDUONG = new Properties();
            JDUONG.put("user", OracleUsers.JDUONG);
            JDUONG.put("password", OraclePasswords.JDUONG);
            JDUONG.put("url", OracleUrls.JDUONG);
            
            LMA = new Properties();
            LMA.put("user", OracleUsers.LMA);
            LMA.put("password", OraclePasswords.LMA);
            LMA.put("url", OracleUrls.LMA);
            
            LMAQA = new Properties();
            LMAQA.put("user", OracleUsers.LMAQA);
            LMAQA.put("password", OraclePasswords.LMAQA);
            LMAQA.put("url", OracleUrls.LMAQA);
            
            BOOKMAN = new Properties();
            BOOKMAN.put("user", OracleUsers.BOOKMAN);
            BOOKMAN.put("password", OraclePasswords.BOOKMAN);
            BOOKMAN.put("url", OracleUrls.BOOKMAN);
            
            CLAY_BOOKMAN = new Properties();
            CLAY_BOOKMAN.put("user", OracleUsers.BOOKMAN);
            CLAY_BOOKMAN.put("password", OraclePasswords.BOOKMAN);
            CLAY_BOOKMAN.put("url", OracleUrls.CLAY);
            
            BOOKMANQA = new Properties();
            BOOKMANQA.put("user", OracleUsers.BOOKMANQA);
            BOOKMANQA.put("password", OraclePasswords.BOOKMANQA);
            BOOKMANQA.put("url", OracleUrls.BOOKMANQA);
            
            // EPUSER is the entry the no-argument getConnection uses.
            EPUSER = new Properties();
            EPUSER.put("user", OracleUsers.EPUSER);
            EPUSER.put("password", OraclePasswords.EPUSER);
            EPUSER.put("url", OracleUrls.EPUSER);
            
            FCCONTACT = new Properties();
            FCCONTACT.put("user", OracleUsers.FCCONTACT);
            FCCONTACT.put("password", OraclePasswords.FCCONTACT);
            FCCONTACT.put("url", OracleUrls.FCCONTACT);
            
            FEMS = new Properties();
            FEMS.put("user", OracleUsers.FEMS);
            FEMS.put("password", OraclePasswords.FEMS);
            FEMS.put("url", OracleUrls.FEMS);
            
            CHARLIEDEMS = new Properties();
            CHARLIEDEMS.put("user", OracleUsers.CHARLIEDEMS);
            CHARLIEDEMS.put("password", OraclePasswords.CHARLIEDEMS);
            CHARLIEDEMS.put("url", OracleUrls.CHARLIEDEMS);
            
            // custom settings are read from the config folder under the working directory
            CUSTOM1 = new Properties();
            // An IOException from either step is swallowed, so a missing or unreadable file leaves
            // CUSTOM1 empty, or holding whatever was read before the error, and class
            // initialization still completes.
            try {
                // The canonical path of "." is the working directory, and the separators are
                // literal backslashes, not File.separator: a working directory of C:\work gives
                // C:\work\config\custom1.properties.
                String path = new File(".").getCanonicalPath() + "\\config\\";
                // try-with-resources closes the stream whether or not load succeeds.
                try (FileInputStream in = new FileInputStream(path + "custom1.properties")) {
                    CUSTOM1.load(in);
                }
            } catch (IOException e) {}
            
            // Loaded separately from CUSTOM1, so a failure on one file does not affect the other.
            CUSTOM2 = new Properties();
            try {
                String path = new File(".").getCanonicalPath() + "\\config\\";
                try (FileInputStream in = new FileInputStream(path + "custom2.properties")) {
                    CUSTOM2.load(in);
                }
            } catch (IOException e) {}
            
        }
        
        public OracleProperties()
        {
        }
    }
    
    /**
     * Login names read once by OracleProperties; some keys share a value, for example LMA and
     * LMAQA.
     */
    public static class OracleUsers
    {
        public static String VTIEU = "user_a";
        public static String CLAY = "user_b";
        public static String JDUONG = "user_c";
        public static String LMA = "user_d";
        public static String LMAQA = "user_d";
        public static String BOOKMAN = "user_e";
        public static String BOOKMANQA = "user_f";
        public static String EPUSER = "user_g";
        public static String FCCONTACT = "user_h";
        public static String FEMS = "user_i";
        public static String VTIEUFCOLD = "user_j";
        public static String VTIEUFC = "user_k";
        public static String VTIEUCLIMATE = "user_l";
        public static String CDECDEV = "user_m";
        public static String OPERATIONXE = "user_n";
        public static String DMOCXE = "user_o";
        public static String DMOCQA = "user_o";
        public static String CHARLIEDEMS = "user_o";
        
        public OracleUsers()
        {
        }
    }
    
    /**
     * Passwords matched by key name to OracleUsers; values must be set before OracleProperties
     * initializes, because it copies them only then.
     */
    public static class OraclePasswords
    {
        public static String VTIEU = "CHANGE_ME";
        public static String CLAY = "CHANGE_ME";
        public static String JDUONG = "CHANGE_ME";
        public static String LMA = "CHANGE_ME";
        public static String LMAQA = "CHANGE_ME";
        public static String BOOKMAN = "CHANGE_ME";
        public static String BOOKMANQA = "CHANGE_ME";
        public static String EPUSER = "CHANGE_ME";
        public static String FCCONTACT = "CHANGE_ME";
        public static String FEMS = "CHANGE_ME";
        public static String VTIEUFCOLD = "CHANGE_ME";
        public static String VTIEUFC = "CHANGE_ME";
        public static String VTIEUCLIMATE = "CHANGE_ME";
        public static String CDECDEV = "CHANGE_ME";
        public static String OPERATIONXE = "CHANGE_ME";
        public static String DMOCXE = "CHANGE_ME";
        public static String DMOCQA = "CHANGE_ME";
        public static String CHARLIEDEMS = "CHANGE_ME";
        
        public OraclePasswords()
        {
        }
    }
    
    /**
     * JDBC URLs in the thin driver's //host:port/service form; several keys share the same URL and
     * differ only in the login paired with it.
     */
    public static class OracleUrls
    {
        public static String VTIEU =  "jdbc:oracle:thin:@//db-host-a.example:1521/XE";
        public static String CLAY =  "jdbc:oracle:thin:@//db-host-b.example:1521/orcl.example";
        public static String JDUONG =  "jdbc:oracle:thin:@//db-host-c.example:1521/xe";
        public static String LMA =  "jdbc:oracle:thin:@//db-host-d.example:1521/lma";
        public static String LMAQA =  "jdbc:oracle:thin:@//db-host-e.example:1521/orcl.example";
        public static String BOOKMAN =  "jdbc:oracle:thin:@//db-host-d.example:1521/bookman";
        public static String BOOKMANQA =  "jdbc:oracle:thin:@//203.0.113.10:1521/orcl.example";
        public static String EPUSER =  "jdbc:oracle:thin:@//db-host-e.example:1521/orcl.example";
        public static String FCCONTACT =  "jdbc:oracle:thin:@//db-host-b.example:1521/xe";
        public static String FEMS =  "jdbc:oracle:thin:@//db-host-e.example:1521/orcl.example";
        public static String VTIEUFCOLD =  "jdbc:oracle:thin:@//db-host-a.example:1521/XE";
        public static String VTIEUFC =  "jdbc:oracle:thin:@//db-host-a.example:1521/XE";
        public static String VTIEUCLIMATE =  "jdbc:oracle:thin:@//db-host-a.example:1521/XE";
        public static String CDECDEV =  "jdbc:oracle:thin:@//203.0.113.10:1521/orcl.example";
        public static String OPERATIONXE = "jdbc:oracle:thin:@//db-host-a.example:1521/XE";
        public static String DMOCXE = "jdbc:oracle:thin:@//db-host-a.example:1521/XE";
        public static String DMOCQA =  "jdbc:oracle:thin:@//203.0.113.10:1521/orcl.example";
        public static String CHARLIEDEMS = "jdbc:oracle:thin:@//db-host-f.example:1521/orcl.example";
        
        public OracleUrls()
        {
        }
    }
}
