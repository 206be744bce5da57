/*
 * Shares text or images to LINE by building a URL, parsing it into an Intent and starting it from
 * the application context of Unity's current activity. Text is URL-encoded with spaces written as
 * %20. Raw image bytes are first written to an app-private file, and its canonical path goes into
 * the image URL. The static _baseImageFileName is shared state: changing it renames the file that
 * later data shares write. Failures caught inside, such as no current activity, encoding errors or
 * a launch exception, come back as false rather than being thrown.
 */
package jp.co.cyberagent.nativestudio.unity.line;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;

/**
 * line連携クラス
 */
public class LINE {
    /**
     * This is the base name for the file written by shareImageData, with "." and the extension
     * added. The setter affects every later call.
     */
    static String _baseImageFileName = "gimgpz12az9zpqxv";

    public static void setBaseImageFileName(String fileName) {
        _baseImageFileName = fileName;
    }

    public static String getBaseImageFileName() {
        return _baseImageFileName;
    }

    private static final String LINE_PACKAGE_NAME = "jp.naver.line.android";

    /**
     * The %s receives already-encoded text, so String.format inserts it unchanged.
     */
    private static final String LINE_TEXT_SCHEME = "line://msg/text/%s";
    /**
     * This is an http URL rather than the line scheme, so the parsed Intent goes to whatever
     * handles that URL.
     */
    private static final String LINE_TEXT_SCHEME_WITH_INSTALL = "http://line.me/R/msg/text/?%s";
    private static final String LINE_IMAGE_SCHEME = "line://msg/image/%s";

    public static boolean isLineInstalled() {
        boolean bRet = false;
        try {
            Activity curActivity = UnityPlayer.currentActivity;

            if (null != curActivity) {
                PackageManager pMgr = curActivity.getPackageManager();
                if (null != pMgr) {
                    // This throws NameNotFoundException when the package is absent, which is
                    // caught below and leaves false. The enabled flag also gives false for a
                    // disabled install.
                    ApplicationInfo appInfo = pMgr.getApplicationInfo(LINE_PACKAGE_NAME, PackageManager.GET_META_DATA);
                    if (null != appInfo) {
                        bRet = appInfo.enabled;
                    }
                }
            }
        } catch (Exception e) {
        }

        return bRet;
    }

    /**
     * テキストシェア line アプリのみでのシェア
     */
    public static boolean shareText(String text) {
        return internalShareText(text, false);
    }

    /**
     * テキストシェア ブラウザ経由のURLでのシェア
     */
    public static boolean shareTextWithInstall(String text) {
        return internalShareText(text, true);
    }

    private static boolean internalShareText(String text, boolean browserIntermediation) {
        boolean bRet = false;

        if (null != text) {
            if (text.length() > 0) {
                String urlEncodeText = null;
                try {
                    urlEncodeText = URLEncoder.encode(text, "UTF-8");
                    // URLEncoder writes spaces as "+", so "a b" would give "a+b". The replace
                    // turns it into "a%20b". A literal plus was already encoded as %2B, so this
                    // step does not touch it.
                    urlEncodeText = urlEncodeText.replace("+", "%20");
                } catch (Exception e) {
                }

                // If encoding threw, urlEncodeText stays null and the method returns false without
                // launching anything.
                if (null != urlEncodeText && urlEncodeText.length() > 0) {
                    String useScheme = "";
                    if (browserIntermediation) {
                        useScheme = LINE_TEXT_SCHEME_WITH_INSTALL;
                    } else {
                        useScheme = LINE_TEXT_SCHEME;
                    }

                    String scheme = String.format(useScheme, urlEncodeText);
                    bRet = startScheme(scheme);
                }
            }
        }

        return bRet;
    }

    /**
     * シェアイメージ
     *
     * @param imagePath 画像パス(ファイルパス）
     */
    public static boolean shareImage(String imagePath) {
        boolean bRet = false;
        if (null != imagePath) {

            if (imagePath.length() > 0) {
                // スキーム組み立て
                String scheme = String.format(LINE_IMAGE_SCHEME, Uri.encode(imagePath, "/"));
                bRet = startScheme(scheme);
            }
        }

        return bRet;
    }

    /**
     * シェアイメージ（バイナリファイル)
     *
     * @param extension ファイル拡張子
     * @return 結果
     */
    public static boolean shareImageData(byte[] fileData, String extension) {
        boolean bRet = false;
        String imagePath = copyImageFile(fileData, extension);
        if (null != imagePath) {
            if (imagePath.length() > 0) {
                // スキーム組み立て
                String scheme = String.format(LINE_IMAGE_SCHEME, Uri.encode(imagePath, "/"));
                bRet = startScheme(scheme);
            }
        }

        return bRet;
    }

    /**
     * lineアプリ呼び出し
     */
    private static boolean startScheme(String scheme) {
        boolean bReturn = false;

        try {
            // URI_INTENT_SCHEME parsing throws URISyntaxException on a malformed string, which the
            // catch turns into false.
            Intent intent = Intent.parseUri(scheme, Intent.URI_INTENT_SCHEME);
            if (null != intent) {
                Context context = getApplicationContext();
                if (null != context) {
                    // NEW_TASK is needed because the start happens from an application context,
                    // not an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // True only means startActivity did not throw, not that the user completed the
                    // share.
                    bReturn = true;
                }
            }
        } catch (Exception e) {
        }

        return bReturn;
    }

    /**
     * 画像ファイル保存
     */
    private static String copyImageFile(byte[] fileData, String extension) {
        String useFileName = null;

        // An empty array skips writing and returns null, so shareImageData returns false.
        if (fileData.length > 0) {
            BufferedOutputStream writer = null;
            try {
                Context context = getApplicationContext();
                if (null != context) {
                    String fileName = _baseImageFileName + "." + extension;
                    // Without an append mode, each call truncates and replaces the earlier file
                    // with the same name in the app's files directory.
                    FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
                    writer = new BufferedOutputStream(stream);
                    if (null != writer) {

                        writer.write(fileData);

                        // The path is taken only after the write succeeded. It is the canonical
                        // form, with symbolic links resolved.
                        useFileName = context.getFileStreamPath(fileName).getCanonicalPath();
                    }
                }
            } catch (Exception e) {
                // Any failure returns null, so the caller never builds a URL for a file that may
                // be only partly written.
                useFileName = null;
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (Exception e) {
                    // A failing close may mean buffered bytes were never flushed, so the path is
                    // dropped here too.
                    useFileName = null;
                }
            }
        }

        return useFileName;
    }

    /**
     * This returns null when Unity has no current activity, and every caller treats null as a
     * failure.
     */
    private static Context getApplicationContext() {
        Activity curActivity = UnityPlayer.currentActivity;
        if (null != curActivity) {
            Context context = curActivity.getApplicationContext();
            if (null != context) {
                return context;
            }
        }

        return null;
    }

}
