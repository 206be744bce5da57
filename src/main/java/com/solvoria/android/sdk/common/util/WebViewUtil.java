package com.solvoria.android.sdk.common.util;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

/**
 * Utilities for WebView.
 * @hide
 */
public class WebViewUtil {
	
	/**
	 * A target User Agents.
	 * WebViews whose User Agent contains one of these get setSavePassword disabled.
	 */
	private final static String[] SAVE_PASSWORD_UNSAFE_AGENTS = new String[] {" P-07C ", " 003P ", " P-01D "};
	
	/**
	 * Disable setSavePassword option.
	 * 
	 * Only applies below API level 18, and only to the target User Agents.
	 * 
	 * @param webSettings  WebSettings in the WebView
	 * @return Returns true if setSavePassword disabled.
	 */
	public static boolean disableSavePasswordOnLegacyWebView(WebSettings webSettings) {
		// The spaces around each entry make contains() match a whole token, so " P-07C " does not
		// match "P-07CX".
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			String agent = webSettings.getUserAgentString();
			// A null or empty agent leaves the setting untouched and returns false.
			if (!TextUtils.isEmpty(agent)) {
				for (String unsafeAgent : SAVE_PASSWORD_UNSAFE_AGENTS) {
					if (agent.contains(unsafeAgent)) {
						webSettings.setSavePassword(false);
						return true;
					}
				}
			}
		}
		return false;
	}
}
