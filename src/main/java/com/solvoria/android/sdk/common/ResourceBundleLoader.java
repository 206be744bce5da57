package com.solvoria.android.sdk.common;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives Config and Constants their bundles: the ones registered through
 * Solvoria.addPropertyBundle first, then the class path. Touches neither Config nor Constants.
 */
final class ResourceBundleLoader {

    private static final Map<String, ResourceBundle> sBundles = new HashMap<String, ResourceBundle>();

    private ResourceBundleLoader() {
    }

    static synchronized void register(String baseName, ResourceBundle bundle) {
        sBundles.put(baseName, bundle);
    }

    /**
     * Returns null when no bundle of that name is registered or on the class path.
     */
    static synchronized ResourceBundle load(String baseName) {
        ResourceBundle bundle = sBundles.get(baseName);
        if (bundle == null) {
            try {
                bundle = ResourceBundle.getBundle(baseName);
            } catch (MissingResourceException e) {
                bundle = null;
            }
        }
        return bundle;
    }
}
