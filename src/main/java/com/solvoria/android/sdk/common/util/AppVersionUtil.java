package com.solvoria.android.sdk.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppVersionUtil {
	
	/**
	 * Returns 0 when the package cannot be found.
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * Returns "" when the package cannot be found.
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	return versionName;
	}
	
	/**
	 * Compares two version strings. 
	 *
	 * Use this instead of String.compareTo() for a non-lexicographical 
	 * comparison that works for version strings. e.g. "1.10".compareTo("1.6").
	 * 
	 * Note: this method doesn't handle versions with "b" or other metadata in them.
	 *
	 * @param leftVersion the left version
	 * @param rightVersion the right version
	 * @return < 0 for leftVersion < rightVersion, 0 if they are equal, > 0 for leftVersion > rightVersion
	 */
	public static int compareVersions(final String leftVersion, final String rightVersion) {
		// Drops everything from the first "-", so "1.2-beta" compares as "1.2".
		String left  = leftVersion.replaceAll("-.*$", "");
		String right = rightVersion.replaceAll("-.*$", "");
		
		if (left.equals(right)) return 0;
		
		// Splits on a literal dot, so "1.10" vs "1.6" gives 10 > 6 and returns 1.
		String[] leftArray  = left.split("\\.");
		String[] rightArray = right.split("\\.");
		int max = Math.max(leftArray.length, rightArray.length);
		
		for (int i = 0; i < max; i++) {
			// When one version has more parts, its first nonzero extra part decides;
			// zeros there count as equal.
			if (leftArray.length < (i + 1)) { if (parseIntOrZero(rightArray[i]) == 0) continue; return -1; }  //rightVersion が長い場合のcheck
			if (rightArray.length < (i + 1)) { if (parseIntOrZero(leftArray[i]) == 0) continue; return 1; }

		    int l = parseIntOrZero(leftArray[i]);
		    int r = parseIntOrZero(rightArray[i]);
		    
		    // A comparison
		    if (l == r) {
		    	// same value count to next check.
		    	continue;
		    } else if(l < r) {
		    	return -1;
		    } else {
		    	return 1; 
		    }
		}
		return 0;
	}
	
	/**
	 * Parses a integer.
	 * If cannot parse, returns 0 for avoiding exceptions. 
	 * 
	 * @param integerString the string to parse
	 * @return the parsed value, or 0
	 */
	private static int parseIntOrZero(String integerString) {
		try {
			// A part such as "2b" fails to parse and counts as 0.
			return Integer.parseInt(integerString);
		} catch(NumberFormatException ex) {
			//レスポンスで何かおかしい文字列が入っているが、落として欲しくないのでお茶を濁す。
			return 0;
		}
	}
}
