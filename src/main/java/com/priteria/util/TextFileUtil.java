package com.priteria.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes text files, creating the file and its missing folders first.
 */
public class TextFileUtil
{
    /**
     * Replaces the file's text with the given text.
     *
     * @param path file path
     * @param text text to write
     */
    public static void writeTo(String path, String text)
    {
        write(path, text, false);
    }

    /**
     * Adds the given text to the end of the file.
     *
     * @param path file path
     * @param text text to add
     */
    public static void appendTo(String path, String text)
    {
        write(path, text, true);
    }

    private static void write(String path, String text, boolean append)
    {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent != null)
        {
            parent.mkdirs();
        }
        try (FileWriter writer = new FileWriter(path, append))
        {
            writer.write(text);
        }
        catch (IOException ex)
        {
            System.out.println(ex.getMessage());
        }
    }
}
