/*
 * Shows a tappable icon and a speech balloon over the current Unity activity, and talks to three
 * HTTPS endpoints: authorization, balloon texts and a URL whitelist. It sends results back to
 * Unity as JSON messages or opens AGPWebViewActivity. The singleton is set up once by init, which
 * stores the credentials and computes screen and bitmap scales from a 640x960 base. init then
 * builds the views on the UI thread and queues the whitelist request on a main-looper Handler.
 * Per-request flags are set when a request is queued and cleared in its callback, so repeated
 * triggers while one is pending are ignored. The static _decodeAgpText list caches balloon texts
 * between showBalloon calls. setForceBitmapScale, setImageOffset and setMaintainAspect must come
 * before init, because the scale calculation and view layout read them only there.
 */
package jp.co.cyberagent.agp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

import org.json.JSONArray;
import org.json.JSONObject;

public class AGPManager {

	/* Skin type */
	private static final int AGPSkinTypeDefault  = 0;
	/**
	 * Code compares only against AGPSkinTypeDefault, so this value or any other non-default value
	 * selects the black images and white balloon text.
	 */
	private static final int AGPSkinTypeBlack    = 1;

	/* Logo type */
	public static final int AGPLogoTypeDefault  = 0;
	/**
	 * The logo type is only stored in the static _logoType and returned; nothing in this class
	 * draws with it.
	 */
	public static final int AGPLogoTypeWhite    = 1;

	/* Respond code */
	public static final int CallbackRecoveryTypeNone     = 0;
	/**
	 * Sent as recoveryType in error payloads to Unity; within this class only
	 * CallbackRecoveryTypeRetry is ever sent.
	 */
	public static final int CallbackRecoveryTypeNosupport= 1;
	public static final int CallbackRecoveryTypeRecreate = 2;
	public static final int CallbackRecoveryTypeRelogin  = 3;
	public static final int CallbackRecoveryTypeRetry    = 4;

	/**
	 * init copies one of these into URLManager._env.
	 */
	public static final int Official         = 0;
	public static final int Staging          = 1;
	public static final int Develop          = 2;

    /* Status Code of responseIsNot200 */
    public static final String StatusCodeOfResponseIsNot200 = "StatusCode";


	/* resources folder */
    private static final String RES_DRAWABLE_FOLDER    = "drawable";
    /**
     * Resource type names passed to Resources.getIdentifier, which looks resources up by name in
     * the running app's package.
     */
    private static final String RES_LAYOUT_FOLDER      = "layout";
    private static final String RES_ANIM_FOLDER        = "anim";
    private static final String RES_ID_FOLDER         = "id";

	/* resources file name                                        Balloon size, location. base Screen:640/960 */
	private static final String AMEBA_ICON_NORMAL_PNG          = "amebaicon_normal";           /* Baloon(66)x(66)     App right side */
	/**
	 * Each NORMAL/BLACK pair is chosen by skin type; their expected base sizes are registered in
	 * setBitmapInfo.
	 */
	private static final String AMEBA_ICON_BLACK_PNG           = "amebaicon_black";

	private static final String BALLOON_TOP_NORMAL_PNG         = "balloon_top_normal";         /* Baloon(553)x(55)    App right up corner */
	private static final String BALLOON_TOP_BLACK_PNG          = "balloon_top_black";

	/**
	 * Animation resources passed to overridePendingTransition when the web view activity starts.
	 */
	private static final String AGP_ACTIVITY_SLIDE_IN_XML        = "agp_activity_slide_in";
	private static final String AGP_ACTIVITY_HOLD_ON_XML         = "agp_activity_hold_on";
	/**
	 * This layout is inflated over the activity content and must contain views with the three ids
	 * below.
	 */
	private static final String AGP_LAYOUT_ICON_RIGHT_TOP      = "agp_icon_right_top";         // Default Ameba buttun position
	private static final String AGP_IMAGE_BUTTON_BALLOON       = "agp_balloon";
	private static final String AGP_BALLOON_TEXI_VIEW          = "agp_balloon_text";
	private static final String AGP_IMAGE_BUTTON_ICOB          = "agp_icon";

	/* Screen size */
	public static final int BASE_SCREEN_WIDTH                  = 640;
	/**
	 * Scale factors are display size divided by these, e.g. a 1080x1920 display gives 1.6875
	 * across and 2.0 down.
	 */
	public static final int BASE_SCREEN_HEIGHT                 = 960;

	/* View size and position of balloon and text. */
	private static final int AMEBA_ICON_SIZE                   = 66;

	/**
	 * Sizes in base-screen pixels; createView multiplies them by the bitmap scale to get margins
	 * and text box size.
	 */
	private static final int BALLOON_TOP_WIDTH_SIZE            = 553;
	private static final int BALLOON_TOP_HEIGHT_SIZE           = 55;
	private static final float BALLOON_OFFSET_HEIGHT_SIZE      = 6.0f;            // App right upper offset

	/**
	 * Base-pixel values; the font size is scaled by the height ratio and applied as a raw pixel
	 * size.
	 */
	private static final float TEXT_FONT_SIZE                  = 30;              // Font size
	private static final int TEXT_OFFSET_L_WIDTH_SIZE          = 10;              // Balloon left padding
	private static final int TEXT_OFFSET_R_WIDTH_SIZE          = 24;              // Balloon right padding
	private static final float TEXT_OFFSET_HEIGHT_SIZE         = 6.0f;            // Balloon upper padding

	// Call back methods (C#)
	private static final String UnityCanAuthorizeCallbackMethodNam = "AGPCanAuthorizeCallback";
	/**
	 * Method names passed to UnitySendMessage on the game object named by setCallbackObjectName.
	 */
	private static final String UnityErrorCallbackMethodName = "AGPErrorCallback";

	// Colorfilter
	private static final int BUTTON_COLOR_FILTER_ON            = 0xFFaaaaaa;
	/**
	 * Applied with PorterDuff MULTIPLY: grey darkens a pressed button and white restores its
	 * colors. Both are non-zero, which matters because the touch listener treats 0 as "leave
	 * unchanged".
	 */
	private static final int BUTTON_COLOR_FILTER_FLAT          = 0xFFffffff;

	private static final int F_WC = FrameLayout.LayoutParams.WRAP_CONTENT;
	private static final int F_MP = FrameLayout.LayoutParams.MATCH_PARENT;

	// Object
	private static AGPManager _instance = null;
	/**
	 * Written by calcScreenScale during init and public so other classes can read them.
	 */
	public static float _screenScaleWidth  = 1.0f;
	public static float _screenScaleHeight = 1.0f;
	/**
	 * Start equal to the screen scale; with _maintainAspect both take the smaller value.
	 */
	public static float _bitmapScaleWidth  = 1.0f;
	public static float _bitmapScaleHeight = 1.0f;
	public static int _logoType            = 0;
	/**
	 * Static cache of balloon texts; filled by the text request's callback and emptied by
	 * agpTextCacheClear and destroy.
	 */
	private static List<String> _decodeAgpText = null;
	public static String _userAgent        = null;

	/**
	 * Set at the end of init and reset by destroy; most public methods do nothing while it is
	 * false.
	 */
	private boolean _initialize            = false;
	private int _skinType                  = 0;
	/**
	 * Auto-hide delay for the balloon, in seconds.
	 */
	private int _hideTime                  = 0;

	/**
	 * Offsets in real pixels, added unscaled to the right and top margins of the icon, balloon and
	 * text.
	 */
	private int _imageOffsetWidth          = 0;
	private int _imageOffsetHeight         = 0;

	/**
	 * Used in place of the computed bitmap scale once setForceBitmapScale has been called.
	 */
	private float _forceBitmapScaleWidth   = 1.0f;
	private float _forceBitmapScaleHeight  = 1.0f;

	/**
	 * Credentials copied in init or updateAuthData and sent as request parameters.
	 */
	private String _asId     = null;
	private String _asUserId = null;
	private String _accessToken  = null;
	private String _expireDate   = null;
	private String _gameId   = null;

	/**
	 * While null, no callback messages are sent to Unity.
	 */
	private String _unityGameObjectName    = null;

	/**
	 * Filled by createView on the UI thread, so they are still null just after init returns;
	 * methods that touch them check for null.
	 */
	private FrameLayout _frameLayout = null;
	private ImageButton _balloon = null;
	private TextView _balloonText = null;
	private ImageButton _icon = null;
	private boolean _isForceBitmapScale    = false;
	private boolean _maintainAspect        = false;
	private boolean _isCanAuthorize        = false;
	/**
	 * While true, showBalloon does nothing, taps do not open the web view and pressing does not
	 * darken the buttons.
	 */
	private boolean _modalMode             = false;

	/**
	 * Each flag is set when its request is queued and cleared in that request's callback, so
	 * duplicate triggers are dropped meanwhile.
	 */
	private boolean _isConnectionAuth      = false;
	private boolean _isConnectionSenteki   = false;
	private boolean _isConnectionWhiteList = false;

	private View.OnClickListener _onClickListener = null;
	private View.OnTouchListener _onTouchListener = null;

	/**
	 * Main-looper handler that runs the queued requests and the delayed auto-hide.
	 */
	private Handler _handler = null;
	private Runnable _autohideBalloon = null;

	private DecodeAgpAuth _decodeAgpAuth = null;
	private DecodeSgWhiteList _decodeSgWhiteList = null;
	/**
	 * Expected base-pixel size of each drawable, keyed by resource name; CreateBitmap uses it to
	 * undo density scaling.
	 */
	private Map<String, BitmapInfo> _bitmapSize = null;

	/**
	 * Expected bitmap size in base pixels; with _forceScreenFit set, CreateBitmap uses the screen
	 * scale instead of the bitmap or forced scale.
	 */
	public class BitmapInfo {
		public BitmapInfo(int width, int height) {
			_width = width;
			_height = height;
			_forceScreenFit = false;
		}

		public BitmapInfo(int width, int height, boolean forceScreenFit) {
			_width = width;
			_height = height;
			_forceScreenFit = forceScreenFit;
		}

		public int _width;
		public int _height;
		public boolean _forceScreenFit;
	}

	/**
	 * Filled by JSON.decode from the auth response, matching fields by name; redirect together
	 * with a non-null state means state is the URL to open.
	 */
	private class DecodeAgpAuth {
		public boolean redirect;
		public String state;
		public String query;
		public String token;
		public String expireDate;
	}

	/**
	 * Encoded as the payload of the can-authorize callback; 1 asks Unity to log in again, 0 means
	 * a token came back.
	 */
	private class EncodeCanAuthorize {
		public int reloginFlg;
	}

	/**
	 * Whitelist response shape: a list of URL strings under "url".
	 */
	private class DecodeSgWhiteList {
		public List<String> url;
	 }

	/**
	 * JSON payload sent to Unity's error callback.
	 */
	private class EncodeError {
		public int errorCode;
		public int recoveryType;
		public String message;
		public String funcName;
	}


	//----------------------------------------------
	// public

	public static synchronized AGPManager getInstance() {
		// Created lazily; synchronized so two threads calling at once share one instance.
		if( _instance == null ) {
			_instance = new AGPManager();
		}

		return _instance;
	}

	public static synchronized void setUserAgent(String userAgent) {
		_userAgent = new String (userAgent);
	}

	public static synchronized void agpTextCacheClear() {
		// Emptying the cache makes the next showBalloon fetch texts again instead of reusing them.
		if( ( _decodeAgpText != null) && !_decodeAgpText.isEmpty() ) {
			_decodeAgpText.clear();
		}
	}

	//------------------------------
	public void setForceBitmapScale(float width, float height) {
		// Read only when bitmaps and layout are built in init, so calls after init affect nothing
		// already shown.
		_forceBitmapScaleWidth  = width;
		_forceBitmapScaleHeight = height;
		_isForceBitmapScale = true;
	}

	//------------------------------
	public void setImageOffset(int width, int height) {
		_imageOffsetWidth  = width;
		_imageOffsetHeight = height;
	}

	//------------------------------
	public void setMaintainAspect(boolean maintainAspect) {
		// Read only by calcScreenScale inside init.
		_maintainAspect = maintainAspect;
	}

	//------------------------------
	public void setCallbackObjectName(String unityGameObjectName) {
		_unityGameObjectName = new String(unityGameObjectName);
	}

	//------------------------------
	public void init( final String asId,
					  final String asUserId,
					  final String accessToken,
					  final String expireDate,
					  final String gameId,
					  final int skinType,
					  final int logoType,
					  final int hideSecTime,
					  final int env) {

		// A second init is ignored until destroy has run; every string argument is copied with new
		// String, so none may be null.
		if( ! _initialize ) {
			_skinType     = skinType;
			_logoType     = logoType;
			_hideTime     = hideSecTime;
			_asId         = new String(asId);
			_asUserId     = new String(asUserId);
			_accessToken  = new String(accessToken);
			_expireDate   = new String(expireDate);
			_gameId       = new String(gameId);

			URLManager._env = env;

			// The handler must exist before registerWhiteList queues its request on it; with a
			// null handler the request would be skipped.
			setUpRunnable();
			setUpUI();

			registerWhiteList();

			// The flag is set before createView has run on the UI thread, so public calls right
			// after init may still find the views null.
			_initialize = true;
		}
	}

	private void setUpRunnable() {
		// Looper
		_handler = new Handler(Looper.getMainLooper());

		// Balloon UI Hide
		_autohideBalloon = new Runnable() {
				@Override
				public void run() {
					// Runs on the handler, so the hide is re-posted to the UI thread.
					InternalShowBalloonrRunOnUiThread(false);
				}
		};
	}

	//------------------------------
	public void destroy() {
		if ( _initialize ) {
			final Activity current = UnityPlayer.currentActivity;
			current.runOnUiThread(new Runnable(){
				public void run(){
					// UI Views
					if( _handler != null ) {
						if( _autohideBalloon != null ) {
							_handler.removeCallbacks(_autohideBalloon);
							_autohideBalloon = null;
						}
						_handler = null;
					}

					// buffers
					if( _decodeAgpText != null ) {
						_decodeAgpText.clear();
						_decodeAgpText = null;
					}
					if( _bitmapSize != null ) {
						_bitmapSize.clear();
						_bitmapSize = null;
					}

					// UI
					if( _icon != null ) {
						_icon.setVisibility(View.GONE);
						_icon.setOnClickListener(null);
						_icon.setImageDrawable(null);
					}
					if( _balloonText != null ) {
						_balloonText.setVisibility(View.GONE);
					}
					if( _balloon != null ) {
						_balloon.setVisibility(View.GONE);
						_balloon.setOnClickListener(null);
						_balloon.setImageDrawable(null);
					}


					// Clears the inflated views, then removes the frame from the decor's first
					// child when that child is a LinearLayout.
					if( _frameLayout != null ) {
						_frameLayout.removeAllViews();
						ViewGroup decor = (ViewGroup) current.getWindow().getDecorView();
						if( decor != null ) {
							View root = decor.getChildAt(0);
							if( ( root != null ) && ( root instanceof LinearLayout ) ) {
								LinearLayout rootLinearLayout = (LinearLayout)root;
								rootLinearLayout.removeView(_frameLayout);
							}
						}
					}


					// Singleton
					_icon = null;
					_balloonText = null;
					_balloon = null;
					// Dropping the singleton lets the next getInstance build a fresh manager that
					// can be initialised again.
					_instance = null;
					_frameLayout = null;

					// Reset inside the UI runnable, so until it runs other calls still treat the
					// manager as initialised.
					_initialize = false;
				}
			});
		}
	 }

	//------------------------------
	public void updateAuthData( final String asId,
								final String asUserId,
								final String accessToken,
								final String expireDate) {

		// Ignored before init; the new values are sent with the next request.
		if( _initialize ) {
			_asId         = new String(asId);
			_asUserId     = new String(asUserId);
			_accessToken  = new String(accessToken);
			_expireDate   = new String(expireDate);
		}
	}

	//------------------------------
	public void showUI(final boolean show) {
		if( _initialize ) {
			Activity current = UnityPlayer.currentActivity;
			current.runOnUiThread(new Runnable(){
				public void run(){
					/* Balloon hidden */
					InternalShowBalloon(false);

					/* Icon hidden */
					if( _icon != null ) {
						_icon.setVisibility(show ? View.VISIBLE : View.GONE);

						if( show ) {
							// Raises the icon above its siblings in the frame.
							_icon.bringToFront();
						}
					}
				}
			});
		}
	}

	//------------------------------
	public void showBalloon() {
		// Needs init done, modal mode off, and the icon either not created yet or not GONE; an
		// INVISIBLE icon still allows the balloon.
		if( _initialize && !_modalMode
			&& ( ( _icon == null ) || ( _icon.getVisibility() != View.GONE ) ) ) {

			// With cached texts the balloon shows at once; otherwise one text request is queued
			// and its callback shows the balloon if texts arrive.
			if( ( _decodeAgpText != null ) && ! _decodeAgpText.isEmpty() ) {
				InternalShowBalloonrRunOnUiThread(true);
			} else {
				if( ! _isConnectionSenteki ) {
					_isConnectionSenteki = true;
					sentekiAPIAccess();
				}
			}
		}
	}

	//------------------------------
	public void hideBalloon() {
		if ( _initialize ) {
			Activity current = UnityPlayer.currentActivity;
			current.runOnUiThread(new Runnable(){
				public void run(){
					InternalShowBalloon(false);
				}
			});
		}
	}

	//------------------------------
	public boolean isHiddenUI() {
		// True only when the icon exists and is not VISIBLE, so this returns false before
		// createView has run.
		boolean ret = false;

		if ( ( _icon != null ) && ( _icon.getVisibility() != View.VISIBLE ) ) {
			ret = true;
		}

		return ret;
	}

	//------------------------------
	public int getSkinType() {
		return _skinType;
	}

	//------------------------------
	public int getLogoType() {
		return _logoType;
	}

	//------------------------------
	public void changeSkinType( final int type) {
		// Only stores the value; images and text colour already set by createView are not rebuilt.
		_skinType = type;
	}

	//------------------------------
	public void changeLogoType( final int type) {
		_logoType = type;
	}

	//------------------------------
	public void canAuthorize () {
		// _isCanAuthorize routes the response to authAPIAccessResponseCanAuthorize; this shares
		// the auth flag with icon taps, so a tap during this request is ignored.
		if( _initialize && ! _isConnectionAuth ) {
			_isConnectionAuth = true;
			_isCanAuthorize = true;
			authAPIAccess("");
		}
	}

	//------------------------------
	public void setModalMode (final boolean modal) {
		if( _initialize ) {
			// Ignored before init.
			_modalMode = modal;
		}
	}

	//------------------------------
	public boolean isModalMode() {
		return _modalMode;
	}

	//----------------------------------------------
	// private

	private void InternalShowBalloon( final boolean show ) {
		if( show ) {
			if( ( _handler != null ) && ( _autohideBalloon != null ) ) {
				_handler.removeCallbacks(_autohideBalloon);
				// Each show restarts the timer; e.g. _hideTime 5 posts the hide 5000 ms later, and
				// 0 hides it on the next loop pass.
				_handler.postDelayed(_autohideBalloon, _hideTime * 1000); // unit: sec.
			}

			if( ( _balloonText != null ) && ( _decodeAgpText != null ) ) {
				int size = _decodeAgpText.size();

				if( ( size > 0 ) && ( _balloonText != null ) ) {

					// Math.random is below 1, so the index is in [0, size); e.g. size 3 with 0.7
					// gives 2.
					int i = (int)((float)size * Math.random());

					_balloonText.setText(_decodeAgpText.get(i));
				}
			}
		}

		if( _balloon != null ) {
			_balloon.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		if( _balloonText != null ) {
			_balloonText.setVisibility(show ? View.VISIBLE : View.GONE);
			// Focusable only while visible, so a hidden text view does not take focus.
			_balloonText.setFocusable(show);
			_balloonText.setFocusableInTouchMode(show);

			if( show ) {
				_balloonText.requestFocus();
			}
		}
	}

	/**
	 * Used from handler callbacks and the auto-hide runnable, which do not run on the activity's
	 * UI thread path.
	 */
	private void InternalShowBalloonrRunOnUiThread(final boolean show) {

		// same from showUI
		Activity current = UnityPlayer.currentActivity;
		current.runOnUiThread(new Runnable(){
			public void run(){
				InternalShowBalloon(show);
			}
		});
	}

	/**
	 * Bitmap info and scales are computed on the calling thread before createView is posted, since
	 * createView and CreateBitmap read them.
	 */
	private void setUpUI() {
		// Bitmap data
		setBitmapInfo();

		// Screen scale
		calcScreenScale();

		// UI View
		Activity current = UnityPlayer.currentActivity;
		current.runOnUiThread(new Runnable(){
			public void run(){
				createView();
			}
		});
	}

	private void setBitmapInfo() {
		// Built once; destroy sets it to null, so a later init rebuilds it.
		if( _bitmapSize == null ) {
			_bitmapSize = new HashMap<String, BitmapInfo>();
			_bitmapSize.put(AMEBA_ICON_NORMAL_PNG, new BitmapInfo(AMEBA_ICON_SIZE, AMEBA_ICON_SIZE));
			_bitmapSize.put(AMEBA_ICON_BLACK_PNG, new BitmapInfo(AMEBA_ICON_SIZE, AMEBA_ICON_SIZE));
			_bitmapSize.put(BALLOON_TOP_NORMAL_PNG, new BitmapInfo(BALLOON_TOP_WIDTH_SIZE, BALLOON_TOP_HEIGHT_SIZE));
			_bitmapSize.put(BALLOON_TOP_BLACK_PNG, new BitmapInfo(BALLOON_TOP_WIDTH_SIZE, BALLOON_TOP_HEIGHT_SIZE));
		}
	}

	private void createView() {
		Activity current = UnityPlayer.currentActivity;
		Resources resources = current.getResources();
		String packageName = current.getPackageName();

		/* Layout */
		int layoutId = resources.getIdentifier(AGP_LAYOUT_ICON_RIGHT_TOP, RES_LAYOUT_FOLDER, packageName);
		View view = current.getLayoutInflater().inflate(layoutId, null);
		// addContentView lays the inflated view over the existing content at full size,
		// right-aligned.
		current.addContentView(view,
							   new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT, Gravity.RIGHT));


		// _frameLayout stays null when the layout root is not a FrameLayout, and destroy then
		// skips removing it.
		if( view instanceof FrameLayout ) {
			_frameLayout = (FrameLayout)view;
		}

		// The ratio of the images, text
		float swr = _bitmapScaleWidth;
		float shr = _bitmapScaleHeight;
		// The forced scale from setForceBitmapScale replaces the computed one for all margins and
		// sizes below.
		if( _isForceBitmapScale ) {
			swr = _forceBitmapScaleWidth;
			shr = _forceBitmapScaleHeight;
		}

		int ballonId     = resources.getIdentifier(AGP_IMAGE_BUTTON_BALLOON, RES_ID_FOLDER, packageName);
		int balloonTextId= resources.getIdentifier(AGP_BALLOON_TEXI_VIEW, RES_ID_FOLDER, packageName);
		int iconId       = resources.getIdentifier(AGP_IMAGE_BUTTON_ICOB, RES_ID_FOLDER, packageName);


		/** Balloon  **/
		_balloon = (ImageButton)current.findViewById(ballonId);

		if( _balloon != null ) {

			// The right margin skips the scaled icon width so the balloon sits left of the icon;
			// adding 0.5 before the cast rounds, e.g. 66 x 1.5 = 99.0, plus 0.5 gives 99.5, cast
			// to 99.
			int amebaW = (int)(AMEBA_ICON_SIZE * swr + 0.5f);
			int amebaH = (int)(BALLOON_OFFSET_HEIGHT_SIZE * shr + 0.5f);

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.setMargins(0, _imageOffsetHeight + amebaH, _imageOffsetWidth + amebaW, 0);
			_balloon.setLayoutParams(layoutParams);
			_balloon.setImageBitmap(CreateBitmap(_skinType == AGPSkinTypeDefault ? BALLOON_TOP_NORMAL_PNG : BALLOON_TOP_BLACK_PNG));

		}

		/** Balloon text **/
		_balloonText = (TextView)current.findViewById(balloonTextId);

		if( _balloonText != null ) {

			// Text is sized off the height ratio only, e.g. shr 2.0 gives 30 x 2 + 0.5 = 60.5,
			// cast to 60 px.
			int textFont  = (int)(TEXT_FONT_SIZE * shr + 0.5f);

			// The text box sits below the balloon offset plus top padding, and right of the icon
			// plus right padding; its width is 553 - 10 - 24 = 519 base pixels, e.g. 519 px at a
			// scale of 1.0.
			int marginTop = (int)( (BALLOON_OFFSET_HEIGHT_SIZE + TEXT_OFFSET_HEIGHT_SIZE) * shr + 0.5f);
			int marginRight = (int)( (float)(AMEBA_ICON_SIZE + TEXT_OFFSET_R_WIDTH_SIZE) * swr + 0.5f);

			int width  = (int)( (float)(BALLOON_TOP_WIDTH_SIZE - TEXT_OFFSET_L_WIDTH_SIZE - TEXT_OFFSET_R_WIDTH_SIZE) * swr + 0.5f);
			int height = (int)(BALLOON_TOP_HEIGHT_SIZE * shr + 0.5f);

			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.setMargins(0, _imageOffsetHeight + marginTop, _imageOffsetWidth + marginRight, 0);
			_balloonText.setLayoutParams(layoutParams);


			_balloonText.setWidth(width);
			_balloonText.setHeight(height);
			// The size is given in raw pixels, so no density scaling is added on top of the ratio.
			_balloonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textFont);

			_balloonText.setTextColor(_skinType == AGPSkinTypeDefault ? Color.BLACK : Color.WHITE);
		}

		/* Icon */
		_icon = (ImageButton)current.findViewById(iconId);

		if( _icon != null ) {

			// The icon keeps its layout params from XML unless an offset was set.
			if( ( _imageOffsetWidth != 0 ) || ( _imageOffsetHeight != 0 ) ) {
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.RIGHT;
				layoutParams.setMargins(0, _imageOffsetHeight, _imageOffsetWidth, 0);
				_icon.setLayoutParams(layoutParams);
			}

			_icon.setImageBitmap(CreateBitmap(_skinType == AGPSkinTypeDefault ? AMEBA_ICON_NORMAL_PNG : AMEBA_ICON_BLACK_PNG));

		}

		// Listeners are created once and reused by every view built afterwards.
		if( _onClickListener == null ) {
			createOnClickListener();
		}
		if( _onTouchListener == null ) {
			createOnTouchListener();
		}

		// Listeners are attached only when both icon and balloon were found in the layout.
		if( ( _icon != null ) && ( _balloon != null ) &&
			( _onClickListener != null ) && ( _onTouchListener != null )
			) {
			_balloon.setOnClickListener(_onClickListener);
			_balloon.setOnTouchListener(_onTouchListener);
			_icon.setOnClickListener(_onClickListener);
			_icon.setOnTouchListener(_onTouchListener);
		}

		// default set. invisible
		if( _balloon != null ) {
			_balloon.setVisibility(View.GONE);
		}
		if( _balloonText != null ) {
			_balloonText.setVisibility(View.GONE);
		}
		if( _icon != null ) {
			_icon.setVisibility(View.GONE);
		}
	}

	private void calcScreenScale() {
		Display display = ((WindowManager)UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// The display's current width and height are used, e.g. 720x1280 gives 1.125 and 1.333;
		// with _maintainAspect both bitmap scales become 1.125.
		_screenScaleWidth = (float)display.getWidth() / (float)BASE_SCREEN_WIDTH;
		_screenScaleHeight = (float)display.getHeight() / (float)BASE_SCREEN_HEIGHT;

		_bitmapScaleWidth = _screenScaleWidth;
		_bitmapScaleHeight = _screenScaleHeight;

		if( _maintainAspect ) {
			if( _bitmapScaleWidth < _bitmapScaleHeight ) {
				_bitmapScaleHeight = _bitmapScaleWidth;
			} else if( _bitmapScaleWidth > _bitmapScaleHeight ) {
				_bitmapScaleWidth = _bitmapScaleHeight;
			}
		}
	}

	private void createOnClickListener() {
		if( _onClickListener == null ) {
			_onClickListener = new View.OnClickListener() {
				public void onClick(android.view.View view) {
					// When the ImageButton is clicked.
					if (!_modalMode) {
						agpWebLaunch();
					}
				}
			};
		}
	}


	private void createOnTouchListener() {
		if( _onTouchListener == null ) {

			_onTouchListener = new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {

					if (view instanceof ImageButton) {
						final ImageButton ib = (ImageButton) view;

						// 0 means no change: ACTION_DOWN in modal mode and any other action, such
						// as cancel, leave the filter as it is.
						int setColor = 0;

						switch( event.getAction() ) {
						default:
							break;
						case MotionEvent.ACTION_DOWN:
							if ( !_modalMode ) {
								setColor = BUTTON_COLOR_FILTER_ON;
							}
							break;
						case MotionEvent.ACTION_MOVE:
							setColor = BUTTON_COLOR_FILTER_FLAT;
							break;
						case MotionEvent.ACTION_UP:
							setColor = BUTTON_COLOR_FILTER_FLAT;
							break;
						};  // switch

						if (setColor != 0) {
							final int scColor = setColor;
							Runnable ui = new Runnable() {
								public void run() {
									ib.setColorFilter(scColor, PorterDuff.Mode.MULTIPLY);
								}
							};
							Activity current = UnityPlayer.currentActivity;
							current.runOnUiThread(ui);
						}
					}
					// Returning false lets the click listener still receive the tap.
					return false;
				}
			};
		}
	}

	private Bitmap CreateBitmap(String resName) {
		Activity current = UnityPlayer.currentActivity;
        Resources resources = current.getResources();

        int id = resources.getIdentifier(resName, RES_DRAWABLE_FOLDER, current.getPackageName());

        // The id comes from the activity's resources, and the decode uses the application's
        // resources; the result is null when nothing can be decoded.
        Bitmap bitmap = BitmapFactory.decodeResource(current.getApplication().getResources(), id);

		if( bitmap != null ) {
			float swr = _bitmapScaleWidth;
			float shr = _bitmapScaleHeight;
			int bitmapW = bitmap.getWidth();
			int bitmapH = bitmap.getHeight();

			if( _isForceBitmapScale ) {
				swr = _forceBitmapScaleWidth;
				shr = _forceBitmapScaleHeight;
			}

			// When the decoded size differs from the registered size, the scale is multiplied by
			// expected/actual so the final size is expected x scale, e.g. 132 px decoded, 66
			// expected and swr 1.5 gives 0.75, and 132 x 0.75 = 99 px.
			if( _bitmapSize != null ) {
				BitmapInfo bitmapInfo = _bitmapSize.get(resName);

				if( bitmapInfo != null ) {
					int w = bitmapInfo._width;
					int h = bitmapInfo._height;

					if( bitmapInfo._forceScreenFit ) {
						swr = _screenScaleWidth;
						shr = _screenScaleHeight;
					}

					if( bitmapW != w ) {
						swr = ( swr * (float)w / (float)bitmapW );
					}
					if( bitmapH != h ) {
						shr = ( shr * (float)h / (float)bitmapH );
					}
				}
			}

			// Bitmap scale
			Matrix matrix = new Matrix();
			matrix.postScale(swr, shr);

			// The filter flag enables bilinear filtering while scaling.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapW, bitmapH, matrix, true);
		}

        return bitmap;
	}

	private void agpWebLaunch() {
		// While any auth request is pending, including one from canAuthorize, taps are dropped.
		if( ! _isConnectionAuth ) {
			_isConnectionAuth = true;

			String redirectUrl = URLManager.GetRedirectURL();
			// Create URL string 
			String url = String.format( "%s%s", redirectUrl, _gameId );

			authAPIAccess(url);
		}
	}

	private void authAPIAccess(final String uri) {
		// Without a handler, before init or after destroy, no request is queued.
		if( _handler != null ) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					// Request API
					HttpsRequest request = new HttpsRequest(
														HttpsRequest.RequestKind.AGP_AUTH,
														new AsyncCallback() {
																@Override
																public void onPostExecute( String result ) {
																	// get JSON
																	boolean activityLaunch = false;

																	// Both flags are reset after either handler runs,
																	// which allows the next auth request.
																	if( _isCanAuthorize ) {
																		authAPIAccessResponseCanAuthorize(result);
																	} else {
																		activityLaunch = authAPIAccessResponse(result);
																	}

																	_isCanAuthorize = false;
																	_isConnectionAuth = false;

																	// The web view opens only when the response decoded
																	// with redirect set and a state URL.
																	if( activityLaunch ) {
																		startAGPWebViewActivity();
																	}
																}
															}
														);

					// Parameters go as alternating name and value strings.
					request.execute(
								new String[] {
										"gameId", _gameId,
										"asUserId", _asUserId,
										"asId", _asId,
										"accessToken", _accessToken,
										"expireDate", _expireDate,
										"state", uri
								});
				} // run
			});
		}
	}

	private boolean authAPIAccessResponse(String result) {
		boolean isStartActivity = false;
		// Kept when the result is null, a non-200 marker or undecodable; replaced by "Not state"
		// when the response decodes but lacks redirect or state.
		String errorMessage = "DataNum 0";

		// A result starting with "StatusCode" marks a non-200 reply rather than a JSON body.
		if( ( result != null ) && ! result.startsWith(StatusCodeOfResponseIsNot200) ) {
			try {
				_decodeAgpAuth = JSON.decode(result, DecodeAgpAuth.class);
			} catch (RuntimeException e) {
				_decodeAgpAuth = null;
			} catch (Exception e) {
				_decodeAgpAuth = null;
			}

			if( _decodeAgpAuth != null ) {
				if( _decodeAgpAuth.redirect && ( _decodeAgpAuth.state != null ) ) {
					// The web view activity reads this static URL when it starts.
					AGPWebViewActivity._url = new String(_decodeAgpAuth.state);

					isStartActivity = true;
				} else {
					errorMessage = "Not state";
				}
			}
		} else {
			_decodeAgpAuth = null;
		}

		if( !isStartActivity ) {
			_decodeAgpAuth = null;

			EncodeError eError = new EncodeError();
			// Failures are always reported as code 500 with retry, whatever the actual status was.
			eError.errorCode = 500;
			eError.recoveryType = CallbackRecoveryTypeRetry;
			eError.message = errorMessage;
			eError.funcName = "agpWebLaunch";
			setErrorCallBack(JSON.encode(eError, true));
		}

		return isStartActivity;
	}

	private void authAPIAccessResponseCanAuthorize(String result) {

		if( _unityGameObjectName != null ) {
			// Stays 1 for a null result, a non-200 marker, an undecodable body or a missing token;
			// only a decoded token gives 0.
			int reloginFlg = 1;

			if( result != null ) {
				if( !result.startsWith(StatusCodeOfResponseIsNot200) ) {
					reloginFlg = 0;

					// get JSON
					try {
						_decodeAgpAuth = JSON.decode(result, DecodeAgpAuth.class);
					} catch (RuntimeException e) {
						_decodeAgpAuth = null;
					} catch (Exception e) {
						_decodeAgpAuth = null;
					}

					if (_decodeAgpAuth == null || _decodeAgpAuth.token == null) {
						reloginFlg = 1;
					}
				} 
			} else {
				_decodeAgpAuth = null;
			}

			EncodeCanAuthorize encodeCanAuthorize = new EncodeCanAuthorize();
			encodeCanAuthorize.reloginFlg = reloginFlg;
			UnityPlayer.UnitySendMessage(_unityGameObjectName, UnityCanAuthorizeCallbackMethodNam, JSON.encode(encodeCanAuthorize, true));
		}
	}

	private void startAGPWebViewActivity() {
		// Start next activity
		final Activity current = UnityPlayer.currentActivity;

		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run(){
				InternalShowBalloon(false);

				String packageName = current.getPackageName();
				Intent intent = new Intent(current, AGPWebViewActivity.class);
				// NEW_TASK is needed because the activity is started from the application context.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				int rSlideInId = current.getResources().getIdentifier(AGP_ACTIVITY_SLIDE_IN_XML, RES_ANIM_FOLDER, packageName);
				int rHoldOnId = current.getResources().getIdentifier(AGP_ACTIVITY_HOLD_ON_XML, RES_ANIM_FOLDER, packageName);

				current.getApplicationContext().startActivity(intent);
				// Both animation ids are 0 when the resources are missing.
				current.overridePendingTransition(rSlideInId, rHoldOnId);
			}
		});
	}

	private void sentekiAPIAccess() {
		if( _handler != null ) {
			_handler.post(new Runnable() {
				@Override
				public void run() {

					HttpsRequest request = new HttpsRequest(
														HttpsRequest.RequestKind.AGP_TEXT,
														new AsyncCallback() {
																@Override
																public void onPostExecute( String result ) {
																	// get JSON

																	if( _decodeAgpText == null ) {
																		_decodeAgpText = new ArrayList <String>();
																	}
																	// The cache is emptied before each result, so old
																	// and new texts never mix.
																	_decodeAgpText.clear();

																	if( result != null ) {
																		decodeSentekiJSON(result);
																	}

																	// If no text was decoded, decodeSentekiJSON has
																	// already sent an error callback.
																	if( !_decodeAgpText.isEmpty() ) {
																		InternalShowBalloonrRunOnUiThread(true);
																	}

																	_isConnectionSenteki = false;
																}
															}
														);

					request.execute(
								new String[] {
										"gameCode", _gameId,
										"asId", _asId,
										"token", _accessToken
								});
				} // run
			});
		}
	}

	private void whiteListAPIAccess() {
		if( _handler != null ) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					HttpsRequest request = new HttpsRequest(
														HttpsRequest.RequestKind.SG_WHITELIST,
														new AsyncCallback() {
																@Override
																public void onPostExecute( String result ) {
																	// get JSON
																	if( result != null ) {
																		try {
																			_decodeSgWhiteList = JSON.decode(result, DecodeSgWhiteList.class);
																		} catch (RuntimeException e) {
																			_decodeSgWhiteList = null;
																		} catch (Exception e) {
																			_decodeSgWhiteList = null;
																		}
																	} else {
																		_decodeSgWhiteList = null;
																	}

																	// Replaces the web view's static whitelist contents;
																	// a missing or undecodable response leaves the old
																	// list in place.
																	if( ( _decodeSgWhiteList != null ) && ( _decodeSgWhiteList.url != null ) ) {

																		if( AGPWebViewActivity._whiteList == null ) {
																			AGPWebViewActivity._whiteList = new ArrayList <String>();
																		} else {
																			AGPWebViewActivity._whiteList.clear();
																		}

																		for( String url : _decodeSgWhiteList.url ) {
																			AGPWebViewActivity._whiteList.add(url);
																		}
																	}
																	_isConnectionWhiteList = false;
																}
															}
														);

					request.execute(
								new String[] {
										"bundleId", UnityPlayer.currentActivity.getPackageName(),
								});
				} // run
			});
		}
	}

	private void registerWhiteList() {
		// Skips queuing a second whitelist request while one is pending.
		if( ! _isConnectionWhiteList ) {
			_isConnectionWhiteList = true;
			whiteListAPIAccess();
		}
	}

	private void decodeSentekiJSON(String result) {
		// Defaults to 200, so a 200 reply with no usable texts is reported as "statusCode 200".
		int statusCode = HttpURLConnection.HTTP_OK;

		if( result.startsWith(StatusCodeOfResponseIsNot200) ) {
			// "StatusCode,<code>"
			String[] statusParts = result.split(",");

			if( ( statusParts != null ) && ( statusParts.length >= 2 ) ) {
				statusCode = Integer.parseInt(statusParts[1]);
			}

		} else {
			try {
				JSONArray jsonArray = new JSONArray(result);
				int arrayNum = jsonArray.length();

				if( arrayNum > 0 ) {
					for (int i = 0; i < arrayNum; i++) {

						JSONObject jsonObject = jsonArray.getJSONObject(i);

						if (jsonObject != null) {
							// getString throws when "text" is missing; the catch below then clears
							// every text collected so far.
							String text = jsonObject.getString("text");

							if (text != null && text.length() > 0) {
								_decodeAgpText.add(text);
							}
						}
					}

					if (!_decodeAgpText.isEmpty()) {
						// Only a non-empty text list returns here; every other path falls through
						// to the error callback.
						return; // Successful return.
					}
				}
			} catch (RuntimeException e) {
				_decodeAgpText.clear();
			} catch (Exception e) {
				_decodeAgpText.clear();
			}
		}

		EncodeError eError = new EncodeError();
		eError.errorCode = statusCode;
		eError.recoveryType = CallbackRecoveryTypeRetry;
		eError.message = String.format("statusCode %d", statusCode);
		eError.funcName = "sentekiAPIAccess";

		setErrorCallBack(JSON.encode(eError, true));
	}

	private void setErrorCallBack(String json) {
		// Errors are dropped when no callback object name was set.
		if( _unityGameObjectName != null ) {
			UnityPlayer.UnitySendMessage(_unityGameObjectName, UnityErrorCallbackMethodName, json);
		}
	}

}
