/*
 * Looks up server endpoints for the environment chosen in _env. The first lookup loads
 * agp.properties from the assets of the current Unity activity and caches it. Each key is then
 * read as the environment name, a dot and the setting, e.g. STAGING.AUTH_API. Lookups return null
 * when _env is out of range, when no activity exists yet or when the file cannot be read, and a
 * failed load is tried again on the next call.
 */
package jp.co.cyberagent.agp;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Hosts of the AGP servers for the environment chosen at init (_env). They are read from the
 * asset agp.properties, keyed by OFFICIAL, STAGING or DEVELOP.
 */
final class URLManager {

    private static final String SETTINGS_FILE = "agp.properties";
    private static final String[] ENV_NAMES = { "OFFICIAL", "STAGING", "DEVELOP" };

    /**
     * Used as an index into ENV_NAMES; any value outside it makes every getter return null.
     */
    static int _env = AGPManager.Official;

    private static Properties _settings = null;

    private URLManager() {
    }

    static boolean IsOfficial() {
        return _env == AGPManager.Official;
    }

    static String GetAuthAPI() {
        return getSetting("AUTH_API");
    }

    static String GetTextAPI() {
        return getSetting("TEXT_API");
    }

    static String GetWhiteListAPI() {
        return getSetting("WHITELIST_API");
    }

    static String GetRedirectURL() {
        return getSetting("REDIRECT_URL");
    }

    /**
     * synchronized, so two threads cannot both load the file and replace the cache.
     */
    private static synchronized String getSetting(String key) {
        if (_env < 0 || _env >= ENV_NAMES.length) {
            return null;
        }
        if (_settings == null) {
            _settings = loadSettings();
            if (_settings == null) {
                return null;
            }
        }
        return _settings.getProperty(ENV_NAMES[_env] + "." + key);
    }

    private static Properties loadSettings() {
        Activity current = UnityPlayer.currentActivity;
        if (current == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = current.getAssets().open(SETTINGS_FILE);
            Properties settings = new Properties();
            settings.load(in);
            return settings;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    // A failure to close is ignored, because the settings were already read.
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
