/*
 * Keeps page text per URL in two layers: an in-memory MemoryCache and files handed out by
 * FileCache. Reads look in memory first and fall back to the file for that URL. saveToFile writes
 * only to the file, and text read from a file is not copied into memory.
 */
package ma.makhbar.utils;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Scanner;

import ma.makhbar.utils.image.FileCache;
import ma.makhbar.utils.image.MemoryCache;

public class ContentCache {

    MemoryCache memoryCache = new MemoryCache();
    FileCache fileCache;

    public ContentCache(Context context) {
        fileCache = new FileCache(context);
    }

    public boolean isUrlVisited(String url) {
        String content = memoryCache.getContent(url);
        if (content == null) {
            // fall back to the file cache
            File f = fileCache.getFile(url);
            // Only a null File from FileCache counts as not visited; a non-null File is enough,
            // whatever it holds.
            if (f == null) {
                return false;
            }
        }
        return true;
    }

    public String loadFromFile(String url) {
        String content = memoryCache.getContent(url);
        if (content == null) {
            // fall back to the file cache
            File f = fileCache.getFile(url);
            StringBuilder builder = null;

            try {
                // Each line gets its line break back, so the text loads as it was saved.
                Scanner s = new Scanner(f);
                builder = new StringBuilder();

                while (s.hasNextLine()) {
                    builder.append(s.nextLine()).append("\n");
                }
                s.close();
            } catch (FileNotFoundException e) {
            }

            // builder stays null only when the file could not be opened, so a missing file gives
            // null while an empty file gives an empty string.
            if (builder == null) {
                content = null;
            } else {
                content = builder.toString();
            }
        }
        return content;
    }

    public void saveToFile(String url, String content) {
        File f = fileCache.getFile(url);
        OutputStream os;
        try {
            os = new FileOutputStream(f);
            PrintStream printStream = new PrintStream(os);
            printStream.print(content);
            printStream.close();
            os.close();
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Any failure is only logged and the caller is not told; on an OutOfMemoryError the
            // memory cache is also emptied to release space.
            if (ex instanceof OutOfMemoryError) {
                memoryCache.clear();
            }
        }
    }
}
