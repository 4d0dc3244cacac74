/*
 * Holds one package's shared key-value data, each category stored as a file named after it inside
 * a per-package folder under mimelio.infoshare. An in-memory map caches what was read or set. Get
 * loads a category from disk on first use and then serves the cached value, Set writes through to
 * both map and file, and a null value removes both. The static methods work at folder level:
 * listing packages with a folder, testing for one and deleting one with its files.
 */
package com.mimelio.services.infoshare;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Info {

    private static final String ParentPath = "mimelio.infoshare";

    /**
     * A category read while its file was missing is cached as null, so later Get calls return null
     * without reading disk until Set changes it.
     */
    private Map<String, String> categoryData;
    public final String packageName;

    public Info(String packageName) {
        this.packageName = packageName;
        categoryData = new HashMap<>();
    }

    /**
     * Returns an empty array when the package folder doesn't exist; names follow listFiles order
     * and are not sorted.
     */
    public String[] GetCategories(Context context) {
        File[] files = new File (context.getFilesDir(), ParentPath + "/" + packageName).listFiles();
        if (files == null) return new String[0];
        String[] result = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = files[i].getName();
        }
        return result;
    }

    /**
     * Flattens all categories into pairs, e.g. categories a and b give {a, valueA, b, valueB};
     * InfoShare's private SetInfo reads this layout back two entries at a time.
     */
    public String[] GetAll(Context context) {
        String[] categories = GetCategories(context);
        String[] result = new String[categories.length * 2];
        for (int i = 0; i < categories.length; i++) {
            result[i*2] = categories[i];
            result[i*2+1] = Get(context, categories[i]);
        }
        return result;
    }

    public String Get(Context context, String category) {
        if (!categoryData.containsKey(category)) {
            String data = FileHelper.Read(context, ParentPath + "/" + packageName + "/" + category, null);
            categoryData.put (category, data);
            return data;
        }
        return categoryData.get(category);
    }

    public void Set(Context context, String category, String data) {
        if (category == null) return;
        String path = ParentPath + "/" + packageName + "/" + category;
        if (data != null) {
            categoryData.put (category, data);
            FileHelper.Write(context, path, data, false);
        }
        else {
            categoryData.remove (category);
            FileHelper.Delete(context, path);
        }
    }

    public static List<String> GetCachedNames(Context context) {
        File[] files = new File (context.getFilesDir(), ParentPath).listFiles();
        // Returns null rather than an empty list when the root folder is missing; only folders
        // count, so stray files under the root are skipped.
        if (files == null) return null;
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) result.add(file.getName());
        }
        return result;
    }

    public static boolean IsCached(Context context, String packageName) {
        return new File (context.getFilesDir(), ParentPath + "/" + packageName).exists();
    }

    public static void Delete(Context context, String packageName) {
        File dir = new File (context.getFilesDir(), ParentPath + "/" + packageName);
        File[] files = dir.listFiles();
        // The folder is deleted only after its files, because File.delete does not remove a folder
        // that still has entries.
        if (files!=null) for (int i = 0; i < files.length; i++) files[i].delete();
        dir.delete();
    }
}
