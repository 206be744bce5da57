/*
 * Reads trimmed strings and comma-separated lists from a Java ResourceBundle, with variants that
 * accept a null bundle or a missing key.
 */
package com.solvoria.android.sdk.common.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ResourceUtils {
    
    public static ResourceBundle getBundle(String baseName) {
        // ResourceBundle.getBundle throws MissingResourceException when no bundle for baseName is
        // found.
        return ResourceBundle.getBundle(baseName);
    }
    
    public static String getString(ResourceBundle bundle, String key) {
        // A missing key throws MissingResourceException here; getStringOrNull returns null
        // instead.
        return bundle == null ? null : bundle.getString(key).trim();
    }
    
    public static String getStringOrNull(ResourceBundle bundle, String key) {
        try {
            return bundle == null ? null : bundle.getString(key).trim();
        } catch (MissingResourceException e) {
            return null;
        }
    }
    
    public static String getStringOrDefault(ResourceBundle bundle, String key, String defaultValue) {
        String value = getStringOrNull(bundle, key);
        // An empty string found in the bundle is returned as it is, not replaced by the default.
        return value != null ? value : defaultValue;
    }
    
    public static List<String> getStringList(ResourceBundle bundle, String key) {
        return splitStringList(bundle, key, ",");
    }
    
    public static List<String> splitStringList(ResourceBundle bundle, String key, String regex) {
        List<String> result = new ArrayList<String>();
        
        String value = getStringOrNull(bundle, key);
        if (!TextUtils.isEmpty(value)) {
            // regex is a regular expression for String.split, not a literal; "a, ,b," split on ","
            // gives ["a", "b"] because items that are blank after trimming are skipped.
            String[] split = value.split(regex);
            for (String str : split) {
                String item = str.trim();
                if (!TextUtils.isEmpty(item)) {
                    result.add(item);
                }
            }
        }
        
        return result;
    }
}
