/*
 * Turns JSON record arrays, or one ordered map, into CSV text by writing through CsvWriter into a
 * StringWriter. Output is a header row of keys followed by one row per record, or one row of
 * values for a map.
 */
package com.priteria.util;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiscUtils
{
    
    
    /**
     * Writes the records as CSV; without keys the names of the first record are used.
     *
     * @param data records
     * @param keys header keys
     * @return csv text
     */
    public static String toCsv(JSONArray data, JSONArray keys)
    {        
        StringWriter sw = new StringWriter();
        // Empty data returns an empty string, and keys is never looked at.
        if (0 < data.length())
        {
            CsvWriter csvOutput = new CsvWriter(sw, ',');

            // Without keys, the field names of the first record decide both the columns and their
            // order; org.json returns null names for an empty object, which then fails at
            // keys.length().
            if (keys.length() <= 0) {
                JSONObject obj = data.getJSONObject(0);        
                keys = obj.names();
            }
            try
            {
                int i, j;

                for (i = 0; i < keys.length(); i++)
                {
                    // The header accepts any key value, but each row looks its keys up with
                    // getString, which throws JSONException for a key that is not a string.
                    csvOutput.write(keys.get(i).toString());
                }
                csvOutput.endRecord();

                for (i = 0; i < data.length(); i++)
                {
                    JSONObject rec = data.getJSONObject(i);
                    for (j = 0; j < keys.length(); j++)
                    {
                        String key = keys.getString(j);
                        // isNull is true both for a missing field and for JSON null, so either
                        // gives an empty cell.
                        String val = (rec.isNull(key) ? "" : rec.get(key).toString());
                        csvOutput.write(val);
                    }
                    csvOutput.endRecord();
                }
            }
            catch (IOException ex)
            {
            }
        }
        
        return sw.toString();
    }
    
    /**
     * Same as toCsv(data, names of the first record), except that empty data returns "" before any
     * names are read.
     */
    public static String toCsv(JSONArray data)
    {
        String csv = "";
        
        if (0 < data.length())
        {
            csv = toCsv(data, data.getJSONObject(0).names());
        }
        return csv;
    }
    
    /**
     * Writes the map as a header row of keys and a single row of values.
     *
     * @param data values by column name
     * @return csv text
     */
    public static String toCsv(LinkedHashMap data)
    {
        StringWriter sw = new StringWriter();
        CsvWriter csvOutput = new CsvWriter(sw, ',');
        try
        {
            // Both loops walk the same LinkedHashMap in insertion order, so each value falls under
            // its own key.
            for (Map.Entry entry : (Set<Map.Entry>) data.entrySet())
            {
                String key = entry.getKey().toString();
                csvOutput.write(key);                
            }
            csvOutput.endRecord();
            
            for (Map.Entry entry : (Set<Map.Entry>) data.entrySet())
            {
                // A null value becomes an empty cell, not the text "null".
                String val = (null == entry.getValue() ? "" : entry.getValue().toString());
                csvOutput.write(val);        
            }
            csvOutput.endRecord();
        }
        catch (IOException ex)
        {
        }
        return sw.toString();
    }
}
