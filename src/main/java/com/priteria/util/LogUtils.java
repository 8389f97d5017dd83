/*
 * Appends timestamped lines to daily log files named from SQLUtils.getToday in yyyyMMdd form, such
 * as <date>_logs.log and <date>_errors.log. The shared static LogPath, set through setPath, is the
 * folder prefix for every write; TextFileUtil does the appending.
 */
package com.priteria.util;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class LogUtils
{
    static String LogFilename = "";
    static String ErrorLogFilename = "";
    static String LogPath= "";
    
    private static String generateFilename(String name)
    {
        return getTodayString() + "_" + name + ".log";
    }
    
    private static String getTodayString(String format)
    {
        return new SimpleDateFormat(format).format(SQLUtils.getToday());
    }
    
    private static String getTodayString()
    {
        return getTodayString("yyyyMMdd");
    }
    
    private static String getLogFilename()
    {
        return generateFilename("logs");
    }
    
    private static String getErrorLogFilename()
    {
        return generateFilename("errors");
    }
    
    public static void setPath(String path)
    {
        LogPath = path;
    }
    
    /**
     * Appends a timestamped message to the given file under the log path.
     *
     * @param filename log file name
     * @param msg message
     */
    public static void log(String filename, String msg)
    {
        Timestamp now = SQLUtils.getNow();
        msg = now + " - " + msg;
        LogPath = LogPath.trim();
        filename = filename.trim();
        // Adds File.separator only when the path is non-empty and does not already end in a slash
        // or backslash, and stores the result back into LogPath; an empty path writes relative to
        // the working directory.
        if (LogPath.length() > 0 && !LogPath.substring(LogPath.length()-1).equals("\\") && !LogPath.substring(LogPath.length()-1).equals("/")) {
            LogPath += File.separator;
        }
        
        // Each entry is written with a leading newline, so a new file starts with an empty line.
        TextFileUtil.appendTo(LogPath + filename, "\n" + msg);
    }
    
    public static void log(String msg)
    {
        log(getLogFilename(), msg);
    }
    
    public static void errorlog(String errmsg)
    {
        log(getErrorLogFilename(), errmsg);
    }
}
