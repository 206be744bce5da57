/*
 * Splits URL query and fragment strings into key/value maps, and sets or replaces one query
 * parameter with a regular expression; keys and values are neither decoded nor encoded.
 */
package com.solvoria.android.sdk.common.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URLのクエリ文字列を扱うユーティリティクラス。
 * @hide
 */
public class UrlQueryUtil {
	
	public static Map<String, String> parseQueryParams(String url) {
		
		Map<String, String> params = new HashMap<String, String>();
		// A URL without '?' gives an empty map; everything after the first '?' is parsed,
		// including any '#' part.
		if (url.indexOf("?") == -1) return params;
		
		url = url.substring(url.indexOf("?") + 1);
		String[] keyvalues = url.split("&");
		for (String keyvalue : keyvalues) {
			String[] pair = keyvalue.split("=");
			if (pair == null || pair.length == 0) continue;
			// A piece without '=', or with more than one '=', maps its key to null; a repeated key
			// keeps its last value.
			params.put(pair[0], pair.length == 2 ? pair[1] : null);
		}
		
		return params;
	}
	
	public static Map<String, String> parseFragmentAndQueryParams(String url) {
		
		Map<String, String> params = new HashMap<String, String>();
		
		// Fragment(#) parameters
		if (url.indexOf("#") != -1) {
			
			String fragment = url.substring(url.indexOf("#") + 1);
			
			if (fragment.indexOf("?") != -1) {
				// Cuts the fragment at its first '?' so the pairs after it are left to the query
				// block.
				fragment = fragment.substring(0, fragment.indexOf("?"));
			}
			
			String[] fragmentParams = fragment.split("&");
			for (String fragmentParam : fragmentParams) {
				String[] pair = fragmentParam.split("=");
				if (pair == null || pair.length == 0) continue;
				params.put(pair[0], pair.length == 2 ? pair[1] : null);
			}
		}
		
		// Query(?) parameters
		if (url.indexOf("?") != -1) {
		
			url = url.substring(url.indexOf("?") + 1);
			if (url.indexOf("#") != -1) {
				url = url.substring(0, url.indexOf("#"));
			}
			
			String[] paramsQueries = url.split("&");
			for (String paramQuery : paramsQueries) {
				String[] pair = paramQuery.split("=");
				if (pair == null || pair.length == 0) continue;
				params.put(pair[0], pair.length == 2 ? pair[1] : null);
			}
		}
		
		return params;
	}
	
	public static String setQueryParam(String url, String key, String value) {
		
		if (!TextUtils.isEmpty(url)) {
			
			// The greedy leading group makes the match the last 'key=' that follows '?' or '&';
			// group 3 is its value up to the next '?', '&' or '='. Example: url "h?a=1&b=2", key
			// "b", value "3" gives "h?a=1&b=3".
			StringBuffer regexpStartString = new StringBuffer("(.*)((?<=[\\?&])");
			regexpStartString.append(Pattern.quote(key));
			regexpStartString.append("=)([^\\?&=]*)(.*)");
			
			Pattern pattern = Pattern.compile(regexpStartString.toString());
			Matcher matcher = pattern.matcher(url);
			
			if (matcher.find()) {
				if (!value.equals(matcher.group(3))) {
					StringBuffer sb = new StringBuffer(matcher.group(1));
					sb.append(matcher.group(2));
					sb.append(value);
					sb.append(matcher.group(4));
					url = sb.toString();
				}
			} else {
				// The key is absent, so "&key=value" is appended, or "?key=value" when the URL has
				// no '?'.
				StringBuffer sb = new StringBuffer(url);
				sb.append(url.contains("?") ? "&" : "?");
				sb.append(key);
				sb.append('=');
				sb.append(value);
				url = sb.toString();
			}			
		}
		
		return url;
	}

}
