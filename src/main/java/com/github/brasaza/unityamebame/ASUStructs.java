/*
 * Turns SDK results and exceptions into JSON strings for Unity, and supplies login-parameter,
 * account, cookie and launch helpers. On a failure path, a create*Result method builds a CallError
 * (createCallError maps the code, createPurchaseCallError keeps the raw one), and
 * createCallException fills in the exception details before JSON.encode runs. Login parameters
 * combine caller JSON with the frm_id file that processLauncherActivity writes. createAccount
 * takes a snapshot of the OAuth token and domain cookies. Most methods swallow exceptions and
 * return null instead.
 */
package com.github.brasaza.unityamebame;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.Config;
import com.solvoria.android.sdk.common.OAuthToken;
import com.solvoria.android.sdk.common.dto.AmebaUser;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.SolvoriaHttpException;
import com.solvoria.android.sdk.common.exception.AuthorizationException;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.arnx.jsonic.JSON;

public class ASUStructs {

	/**
	 * The codes run from 10000 to 10011, and GetCodeStr turns each back into its constant's name.
	 */
	public static final int ASFoundationUnknownError = 10000;
	public static final int ASFoundationUserCancelledError = 10001;
	public static final int ASFoundationAppCancelledError = 10002;
	public static final int ASFoundationImplementError = 10003;
	public static final int ASFoundationOfflineError = 10004;
	public static final int ASFoundationTimeoutError = 10005;
	public static final int ASFoundationDisposedError = 10006;
	public static final int ASFoundationExceptionError = 10007;
	public static final int ASFoundationStatusError = 10008;
	public static final int ASFoundationResponseError = 10009;
	public static final int ASFoundationAuthorizationConflictError = 10010;
	public static final int ASFoundationSsoAuthorizationError = 10011;

	/**
	 * createAccount chooses among these to tell Unity what authorization it still needs.
	 */
	public static final int AuthorizeTypeInvalid = -1;
	public static final int AuthorizeTypeNone = 0;
	public static final int AuthorizeTypeLogin = 1;
	public static final int AuthorizeTypeRefreshToken = 2;
	
	/**
	 * A null exception or an unlisted SDK code gives ASFoundationUnknownError. For example, 1002
	 * gives 10001, 1102 gives 10010 and 5 gives 10000.
	 */
	public static int GetCode(SolvoriaException exception) {
				
		int code = ASFoundationUnknownError;

		if (exception != null ) {
			
			int exceptionCode = exception.getErrorCode();
			
			// map SDK error codes to ASFoundation error codes
			if ( exceptionCode == 1001 ||
				 exceptionCode == 1003 ) {
				code = ASFoundationStatusError;
			} else if (exceptionCode == 1002 ) {
				code = ASFoundationUserCancelledError;
			} else if (exceptionCode == 1101 ||
					   exceptionCode == 1102 ||
					   exceptionCode == 1103) {
				code = ASFoundationAuthorizationConflictError;
			}
			
		}
		
		return code;
	}
	
	/**
	 * Any value outside 10000–10011, such as the CallError default of -1, returns null.
	 */
	public static String GetCodeStr(int code) {

		String codeStr = null;

		switch (code) {
			case ASFoundationUnknownError:					codeStr = "ASFoundationUnknownError"; break;
			case ASFoundationUserCancelledError:			codeStr = "ASFoundationUserCancelledError"; break;
			case ASFoundationAppCancelledError:				codeStr = "ASFoundationAppCancelledError"; break;
			case ASFoundationImplementError: 				codeStr = "ASFoundationImplementError"; break;
			case ASFoundationOfflineError: 					codeStr = "ASFoundationOfflineError"; break;
			case ASFoundationTimeoutError: 					codeStr = "ASFoundationTimeoutError"; break;
			case ASFoundationDisposedError: 				codeStr = "ASFoundationDisposedError"; break;
			case ASFoundationExceptionError: 				codeStr = "ASFoundationExceptionError"; break;
			case ASFoundationStatusError: 					codeStr = "ASFoundationStatusError"; break;
			case ASFoundationResponseError: 				codeStr = "ASFoundationResponseError"; break;
			case ASFoundationAuthorizationConflictError: 	codeStr = "ASFoundationAuthorizationConflictError"; break;
			case ASFoundationSsoAuthorizationError: 		codeStr = "ASFoundationSsoAuthorizationError"; break;
		}

		return codeStr;
	}

	public static class CallException {
		public String name = null;
		public String reason = null;
	}

	/**
	 * The caller must pass a non-null error. If exception is null, getClass() throws and the catch
	 * leaves error.exception null, so the placeholder names are never attached. name comes from
	 * Class.toString(), so it carries a "class " prefix before the class name.
	 */
	public static void createCallException(SolvoriaException exception, CallError error) {

		if (error == null) return;

		CallException callException = new CallException();
		callException.name = "ASFoundationUnknownException";
		callException.reason = "ASFoundationUnknownException";
		
		try {
			callException.name = exception.getClass().toString();
			callException.reason = exception.getMessage();
			error.exception = callException;

			// help status code
			if ( exception instanceof SolvoriaHttpException ) {
				SolvoriaHttpException httpException = (SolvoriaHttpException) exception;
				error.httpStatusCode = httpException.getHttpStatusCode();
			}

			// help Authorization exceptions
			if (exception instanceof AuthorizationException) {
				AuthorizationException authorizationException = (AuthorizationException) exception;
				error.serverError = authorizationException.getServerErrorCode();
				error.serverErrorDescription = authorizationException.getServerErrorDescription();
			}

		} catch (Exception error2) {
			
		}
		
	}
	
	// CallError Class
	public static class CallError {
		/**
		 * The -1 and null defaults mark fields that no exception type provided.
		 */
		public int code = -1;
		public String codeStr = null;
		public CallException exception = null;
		
		public int httpStatusCode = -1;
		public String serverError = null;
		public String serverErrorDescription = null;
	}
	/**
	 * A null exception returns null, so the encoded result has error null, which Unity reads as
	 * success. Otherwise the code is mapped through GetCode, and codeStr is its constant name.
	 */
	public static CallError createCallError(SolvoriaException exception) {
		
		CallError error = null;
		
		if (exception != null) {
			
			error = new CallError();
			error.code = ASFoundationUnknownError;
			error.codeStr = "ASFoundationUnknownError";
			
			try {
				error.code = GetCode(exception);
				error.codeStr = GetCodeStr(error.code);
				createCallException(exception, error);
			} catch (Exception error2) {
				
			}
		}
		
		return error;
	}

	// PurchaseCallError Class
	public static CallError createPurchaseCallError(SolvoriaException exception) {

		CallError error = null;

		if (exception != null) {

			error = new CallError();
			error.code = ASFoundationUnknownError;
			error.codeStr = "ASFoundationUnknownError";

			try {
				error.code = exception.getErrorCode();
				error.codeStr = exception.toString();
				createCallException(exception, error);
			} catch (Exception error2) {

			}
		}

		return error;
	}

	/**
	 * Every result JSON shares this error field; subclasses add a payload only where the call
	 * returns data.
	 */
	public static class CallResult {
		public CallError error = null;
	}

	// LoginResult Class
	public static class LoginResult extends CallResult {
	}

	/**
	 * Encodes a result with no error; null is returned only when encoding throws.
	 */
	public static String createLoginResult() {
		
		String json = null;
		
		try {
			
			LoginResult object = new LoginResult();
			json = JSON.encode(object);

		} catch (Exception error) {
			
		}
		
		return json;
	}

	/**
	 * With a null exception this produces the same JSON as the no-argument overload.
	 */
	public static String createLoginResult(SolvoriaException exception) {
		
		String json = null;
		
		try {
			
			LoginResult object = new LoginResult();
			object.error = createCallError(exception);
			json = JSON.encode(object);

		} catch (Exception error) {
			
		}
		
		return json;
	}

	// LogoutResult Class
	public static class LogoutResult extends CallResult {
	}
	
	public static String createLogoutResult() {
		
		String json = null;
		
		try {
			
			LogoutResult object = new LogoutResult();
			json = JSON.encode(object);

		} catch (Exception error) {
			
		}
		
		return json;
	}

	/**
	 * Same pattern as the login variant, with codes mapped through createCallError.
	 */
	public static String createLogoutResult(SolvoriaException exception) {
		
		String json = null;
		
		try {
			
			LogoutResult object = new LogoutResult();
			object.error = createCallError(exception);
			json = JSON.encode(object);

		} catch (Exception error) {
			
		}
		
		return json;
	}

	// PurchaseResult Class
	public static class PurchaseResult extends CallResult {
	}

	public static String createPurchaseResult() {

		String json = null;

		try {

			PurchaseResult object = new PurchaseResult();
			json = JSON.encode(object);

		} catch (Exception error) {

		}

		return json;
	}

	/**
	 * Purchase failures go through createPurchaseCallError, so Unity receives raw SDK codes.
	 */
	public static String createPurchaseResult(SolvoriaException exception) {

		String json = null;

		try {

			PurchaseResult object = new PurchaseResult();
			object.error = createPurchaseCallError(exception);
			json = JSON.encode(object);

		} catch (Exception error) {

		}

		return json;
	}

	// UnConsumePurchaseListResult Class
	public static class UnConsumePurchaseListResult extends CallResult {
		public List<String> unConsumePurchaseList = null;
	}

	/**
	 * A null list is encoded as null, and error stays null on this success path.
	 */
	public static String createUnConsumePurchaseListResult(List<String> unConsumePurchaseList) {

		String json = null;

		try {

			UnConsumePurchaseListResult object = new UnConsumePurchaseListResult();
			object.unConsumePurchaseList = unConsumePurchaseList;
			json = JSON.encode(object);

		} catch (Exception error) {

		}

		return json;
	}

	/**
	 * Only error is set here; unConsumePurchaseList stays null.
	 */
	public static String createUnConsumePurchaseListResult(SolvoriaException exception) {

		String json = null;

		try {

			UnConsumePurchaseListResult object = new UnConsumePurchaseListResult();
			object.error = createPurchaseCallError(exception);
			json = JSON.encode(object);

		} catch (Exception error) {

		}

		return json;
	}

	// Solvoria User Class
	public static class AmebaUserResult extends CallResult {
		public String id = null;
		public String name = null;
		public String gender = null;
		public String locale = null;
		public String link = null;
		public String description = null;
		public String birthday = null;
	}
	
	/**
	 * A null user throws on the first field copy, the exception is caught, and null is returned.
	 */
	public static String createAmebaUserResult(AmebaUser user) {
		
		String json = null;
		
		try {
			
			AmebaUserResult object = new AmebaUserResult();
			object.id = user.id;
			object.name = user.name;
			object.gender = user.gender;
			object.locale = user.locale;
			object.link = user.link;
			object.description = user.description;
			object.birthday = user.birthday;

			json = JSON.encode(object);
			
		} catch (Exception error) {
			
		}
		
		return json;
	}
	
	public static String createAmebaUserResult(SolvoriaException exception) {
		
		String json = null;
		
		try {
			
			AmebaUserResult object = new AmebaUserResult();
			object.error = createCallError(exception);
			json = JSON.encode(object);

		} catch (Exception error) {
			
		}
		
		return json;
	}

	// LoginParams Class
	public static class LoginParams {
		
		public String state = null;
		public String frm_id = null;
	}
	
	/**
	 * An frm_id in the caller's JSON wins; the stored file is read only when that key is missing.
	 * For example, JSON with only state plus stored "abc" yields state and frm_id=abc. Null JSON
	 * with no stored value returns null.
	 */
	public static HashMap<String, String> createLoginParameter(String loginParamJsonString) {

		HashMap<String, String> extraInfo = createLoginParameterFromJson(loginParamJsonString);

		if (extraInfo == null || !extraInfo.containsKey("frm_id")) {
			
			String frm_id = ASUStorage.readText(UnityPlayer.currentActivity, ASUStorage.frmIdFileName);
			if (frm_id != null && frm_id.length() > 0) {
				
				ASUDebug.d("ASUStructs", "ASUStructs::createLoginParameter(): frm_id(ASUBootActivity):" + frm_id);
				
				if (extraInfo == null) {
					extraInfo = new HashMap<String, String>();
				}
				
				extraInfo.put("frm_id", frm_id);
			}
		}
		
		return extraInfo;
	}

	/**
	 * Returns null for null input, a parse failure or a null decode. Valid JSON with neither field
	 * gives an empty map.
	 */
	static HashMap<String, String> createLoginParameterFromJson(String loginParamJsonString) {
		
		if (loginParamJsonString != null) {
			
			try {
				LoginParams loginParamObject = JSON.decode(loginParamJsonString, LoginParams.class);
				if (loginParamObject != null) {
						
						HashMap<String, String> map = new HashMap<String, String>();
						
						if (loginParamObject.state != null) {
							map.put("state", loginParamObject.state);
						}
					
						if (loginParamObject.frm_id != null) {
							map.put("frm_id", loginParamObject.frm_id);
					}
					
					return map;
				}
				
			} catch (Exception e) {
				
			}
		}
		
		return null;
	}
	
	// Amameba Account Class
	public static class Cookie {
		public String domain = null;
		public String name = null;
		public String value = null;
		public String path = null;
		public long expiresAt = 0;
	}
	
	public static class Account {
		
		public String userID = null; 
		public String accessToken = null; 
		public String refreshToken = null;
		public long expiresAt = 0;
		/**
		 * This stays Invalid unless createAccount evaluates the token.
		 */
		public int neededAuthorizeType = AuthorizeTypeInvalid;
		public Cookie[] domainCookies = null;
		
		public Cookie GetDomainCookieNamed(String name) {
			return GetDomainCookieNamed(name, null);
		}
			
		/**
		 * A null domain matches any cookie with that name. Otherwise the cookie domain must equal
		 * domain or end with "." plus domain, so a search for "b.c" matches ".b.c" and "a.b.c".
		 * The first match in array order is returned.
		 */
		public Cookie GetDomainCookieNamed(String name, String domain) {
			if (domainCookies != null) {
				for (Cookie cookie : domainCookies) {
					if (cookie != null &&
						cookie.name.equals(name) &&
						(domain == null || (cookie.domain != null && (cookie.domain.equals(domain) || cookie.domain.endsWith("."+domain)) ))
						) {
						return cookie;
					}
				}
			} else {
				return null;
			}
			return null;
		}
	}

	// CurrentAccountDidChangeEvent Class
	public static class CurrentAccountDidChangeEvent {
		public Account oldAccount = null;
		public Account newAccount = null;
	}

	// cookie utility
	public static String getBaseDomain() {
		
		String baseDomain = Config.AUTHORIZE_URL;
		
		int baseBeginPos = -1;
		if (baseDomain.startsWith("http://")) {
			baseBeginPos = 7;
		} else if (baseDomain.startsWith("https://")) {
			baseBeginPos = 8;
		}
		
		if (baseBeginPos != -1) {
			int baseEndPos = baseDomain.indexOf('/', baseBeginPos);
			if (baseEndPos != -1) {
				baseDomain = baseDomain.substring(baseBeginPos, baseEndPos);
			} else {
				baseDomain = baseDomain.substring(baseBeginPos);
			}
		}
		
		return baseDomain;
	}
	
	/**
	 * A throwaway WebView is created only to clear the shared WebView cache and is then destroyed.
	 */
	public static void removeWebViewCache() {
		
		try {
			WebView tmp = new WebView(UnityPlayer.currentActivity);
			tmp.clearCache(true);
			tmp.freeMemory();
			tmp.destroy();
		} catch(Exception error) {
			ASUDebug.e("ASUStructs", "ASUStructs::removeWebViewCache():" + error.toString());
		}
	}
	
	/**
	 * Writes an empty cookie to the dot-prefixed base domain, only when a cookie already exists.
	 * It then flushes with sync(), blocks the caller for 100 ms, and restarts syncing. Errors are
	 * logged and ignored.
	 */
	public static void removeAccountDomainCookies() {
		try {
			CookieSyncManager.createInstance(UnityPlayer.currentActivity.getApplicationContext());
			CookieManager cookieManager = CookieManager.getInstance();
			if (cookieManager.hasCookies()) {
				
				String baseDomain = getBaseDomain();
				
				CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
				cookieManager.setCookie("." + baseDomain, "");	
				cookieSyncManager.sync();
				SystemClock.sleep(100);
				cookieSyncManager.startSync();

			}
		} catch (Exception error) {
			ASUDebug.e("ASUStructs", "ASUStructs::removeAccountDomainCookied():" + error.toString());
		}
	}
	
	/**
	 * The flush is best-effort: if it fails, cookies are still read. It tries the https URL first
	 * and falls back to http only when no cookie string comes back. It returns an empty array when
	 * no cookies are found and null only when reading throws.
	 */
	public static Cookie[] getAccountDomainCookies() {

		try {
			CookieSyncManager.createInstance(UnityPlayer.currentActivity.getApplicationContext());
			CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
			cookieSyncManager.sync();
			SystemClock.sleep(100);
			
		} catch (Exception error) {

		}
		
		try {
			
			String baseDomain = getBaseDomain();
			ArrayList<Cookie> cookieList = new ArrayList<Cookie>();
			CookieManager cookieManager = CookieManager.getInstance();
			String strCookiesFull = cookieManager.getCookie("https://" + baseDomain);
			
			if (strCookiesFull == null) {
				strCookiesFull = cookieManager.getCookie("http://" + baseDomain);
			}
			
			if (strCookiesFull != null) {
				
				ASUDebug.d("ASUStructs", "ASUStructs strCookiesFull found");
				
				String[] strCookies = strCookiesFull.split(";");
				for (String nameValuePair : strCookies) {
					// Limit 2 keeps any '=' inside the value: "b=x=y" gives name b and value
					// "x=y". A pair with no '=' is dropped.
					String[] cookieSet = nameValuePair.trim().split("=", 2);
					if (cookieSet.length == 2) {
						Cookie cookie = new Cookie();
						cookie.domain = "." + baseDomain;
						cookie.name = cookieSet[0];
						cookie.value = cookieSet[1];
						cookie.path = "/";
						cookie.expiresAt = 0;
						cookieList.add(cookie);
					}
				}

			}
			
			return cookieList.toArray(new Cookie[0]);
			
		} catch (Exception error) {
			ASUDebug.e("ASUStructs", "ASUStructs::getAccountDomainCookies():" + error.toString());
		}
		
		return null;
	}
	
	/**
	 * Returns null when no OAuth session or token exists. The checks run in order: a missing
	 * access token needs Login, a missing refresh token needs RefreshToken, and otherwise
	 * expiresAt below the current epoch milliseconds also needs RefreshToken. If none apply, the
	 * type is None.
	 */
	public static String createAccount() {

		ASUDebug.d("ASUStructs", "ASUStructs::createAccount()");

		try {

			OAuthToken oAuthToken = Solvoria.create(UnityPlayer.currentActivity).getOAuthToken();
			if (Solvoria.oAuth() == null || oAuthToken == null) {
				
				return null;
				
			} else {
				
				Account account = new Account();

				account.userID = Solvoria.oAuth().getLoginUserId(); 
				account.accessToken = oAuthToken.getAccessToken(); 
				account.refreshToken = oAuthToken.getRefreshToken();
				account.expiresAt = oAuthToken.getExpire();
				account.neededAuthorizeType = AuthorizeTypeNone;
				
				if (account.accessToken == null || account.accessToken.length() == 0) {
					account.neededAuthorizeType = AuthorizeTypeLogin;
				} else if (account.refreshToken == null || account.refreshToken.length() == 0) {
					account.neededAuthorizeType = AuthorizeTypeRefreshToken;
				} else if (account.expiresAt < (new Date()).getTime()) {
					account.neededAuthorizeType = AuthorizeTypeRefreshToken;
				}
				
				account.domainCookies = getAccountDomainCookies();
				
				String accountJson = JSON.encode(account);
				if (accountJson != null) {
					ASUDebug.d("ASUStructs", "ASUStructs::createAccount():" + account.userID);
				}
				
				return accountJson;

			}

		} catch (Exception error) {
			ASUDebug.e("ASUStructs", "ASUStructs::createAccount():" + error.toString());
		}
		
		return null;
	}
	
	// From Id
	public static void processLauncherActivity(Activity activity) {
		
		try {
			
			Intent intent = activity.getIntent();
			String action = intent.getAction();
				
			if (Intent.ACTION_VIEW.equals(action)) {
				
				Uri uri = intent.getData();
				
				if (uri != null) {
					
						String frm_id = uri.getQueryParameter("frm_id");
						
					if (frm_id != null && frm_id.length() > 0) {
						ASUStorage.writeText(activity, ASUStorage.frmIdFileName, frm_id);
					}
					
				}
			}
		} catch(Exception error) {
			
		}
		
	}
	
	public static Class<?> getRedirectClass(Activity activity) {
		return getRedirectClass(activity, "ASUActivity");
	}

	/**
	 * Scans the application's meta-data for an entry whose String value equals uniqueKey, ignoring
	 * case, and loads the class named by that entry's key. Keys whose class cannot be loaded are
	 * skipped, and the first loadable match in the Bundle's key-set order is returned. It returns
	 * null when there is no meta-data or no match.
	 */
	public static Class<?> getRedirectClass(Activity activity, String uniqueKey) {
		
		try {
			
	        ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
	        Bundle bundle = ai.metaData;
	        Iterator<String> iterator = bundle.keySet().iterator();
	        while (iterator.hasNext()) {
	        	
				String key = iterator.next();
				
				try {
					Object value = bundle.get(key);
					if (value instanceof String) {
						
						String tag = (String) value;
						if (tag.equalsIgnoreCase(uniqueKey)) {
							try {
								return Class.forName(key);
							} catch (ClassNotFoundException error) {
							}
						}
					}
				} catch (Exception error) {
				}
			}
	        
	    } catch (PackageManager.NameNotFoundException error) {
	    } catch (NullPointerException error) {
	    } catch (Exception error) {
	    }
	    
	    return null;
	}
}
