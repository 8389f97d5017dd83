/*
 * Static JDBC helpers. They parse text into java.sql time types using a SimpleDateFormat pattern,
 * return the current date or instant as java.sql values, and turn a ResultSet into a JSON string
 * of the form {"result":[row, ...]}.
 */
package com.priteria.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SQLUtils
{
	/**
	 * Creates a new SimpleDateFormat on each call, so no formatter is shared between threads. Text
	 * that doesn't match the pattern returns null instead of throwing, while a null string or an
	 * invalid pattern still throws.
	 */
	public static Timestamp parseTimestamp(String dateStr, String format)
	{
		Timestamp date=null;
		SimpleDateFormat sdf=new SimpleDateFormat(format);
		try
		{
			Date ud = sdf.parse(dateStr);
			date=new Timestamp(ud.getTime());
		}
		catch(ParseException ex)
		{
			
		}
		
		return date; 
	}
	
	/**
	 * Parses the same way as parseTimestamp, and the Time keeps the full parsed millisecond value.
	 */
	public static Time parseTime(String dateStr, String format)
	{
		Time date=null;
		SimpleDateFormat sdf=new SimpleDateFormat(format);
		try
		{
			Date ud = sdf.parse(dateStr);
			date=new Time(ud.getTime());
		}
		catch(ParseException ex)
		{
			
		}
		
		return date; 
	}
	
	public static java.sql.Date parseDate(String dateStr, String format)
	{
		java.sql.Date date=null;
		SimpleDateFormat sdf=new SimpleDateFormat(format);
		try
		{
			java.util.Date ud = sdf.parse(dateStr);
			date=new java.sql.Date(ud.getTime());
		}
		catch(ParseException ex)
		{
			
		}
		
		return date; 
	}
        
        /**
         * Built from the current instant unchanged, so the time of day is not cleared.
         */
        public static java.sql.Date getToday() {
            return new java.sql.Date((new java.util.Date()).getTime());
        }

        public static java.sql.Timestamp getNow() {
            return new java.sql.Timestamp((new java.util.Date()).getTime());
        }

        /**
         * Values are read by column name as strings, and SQL NULL and empty strings both become
         * "". On an exception the stack trace is printed and "{}" is returned, because rows join
         * the wrapper only after the loop completes. The ResultSet is consumed but not closed
         * here.
         */
        public static String toJSON(ResultSet rset) {
            JSONArray rows = new JSONArray();
            JSONObject dataWrap = new JSONObject();

            try {
                ResultSetMetaData rsmd = rset.getMetaData();
                int numColumns = rsmd.getColumnCount();
                String[] columnName = new String[numColumns];
                // JDBC numbers columns from 1, so index i fills array slot i - 1.
                for (int i = 1; i < numColumns + 1; i++) {
                    columnName[i - 1] = rsmd.getColumnName(i);
                }

                while (rset.next())
                {
                    JSONObject column=new JSONObject();

                    for(int i=0; i<columnName.length; i++)
                    {
                        if(rset.getString(columnName[i])!=null && !rset.getString(columnName[i]).equalsIgnoreCase(""))
                        {
                            column.put(columnName[i], rset.getString(columnName[i]));
                        }
                        else
                        {
                            column.put(columnName[i], "");
                        }
                    }

                    rows.put(column);
                }

                dataWrap.put("result", rows);
            } catch (Exception e) {
                e.printStackTrace();

            }

            return dataWrap.toString();
        }
}
