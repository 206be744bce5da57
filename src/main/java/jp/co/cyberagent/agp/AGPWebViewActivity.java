/*
 * Shows a web page full-screen in a WebView under a bitmap toolbar that holds back, reload and
 * close buttons and a logo. onCreate inflates a layout found by name, then setProgressBar,
 * setWebView and setWebViewBottom look up their views by resource name, and the static _url is
 * loaded. Each link the page follows goes first through hookNativeCommand and then through
 * checkWhiteList, and a URL that is not on the list opens in an external browser. Toolbar images
 * come from CreateBitmap, which scales them with AGPManager factors and the design sizes in
 * _bitmapSize, so setBitmapInfo must run before any image is built.
 */
package jp.co.cyberagent.agp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AGPWebViewActivity extends Activity
{
	private static final String ICON_CLOSE_PNG 	= "icon_close";
	private static final String LOGO_COLOR_PNG	= "logo_color";
	private static final String ICON_RELOAD_PNG = "icon_reload";
	private static final String LOGO_WHITE_PNG 	= "logo_white";
	private static final String TOOL_BAR_BG_PNG = "toolbar_bg";
	private static final String ICON_BACK_PNG 	= "icon_back";
	
	//各dpiにおける各Imageのサイズ
	private static final int BUTTON_COLOR_FILTER_ON 	= 0xFFAAAAAA;
	/**
	 * MULTIPLY with white leaves the icon colours unchanged, while the grey ON value darkens them.
	 * Both values are non-zero, which matters because the touch listener treats 0 as "leave the
	 * filter alone".
	 */
	private static final int BUTTON_COLOR_FILTER_FLAT 	= 0xFFFFFFFF;
	/**
	 * Margins and sizes below are in units of a 640-by-90 design toolbar. setWebViewBottom
	 * multiplies each margin by AGPManager's screen scale and rounds it.
	 */
	private static final float BACK_LEFT_MARGIN 		= 30f;
	private static final float CLOSE_LEFT_MARGIN 		= 565f;
	private static final float RELOAD_LEFT_MARGIN 		= 485f;
	private static final float LOGO_LEFT_MARGIN 		= 235f;
	private static final int TOOL_BAR_WIDTH_SIZE 		= 640;
	private static final int LOGO_WIDTH_SIZE 			= 163;
	private static final int TOOL_BAR_HEIGHT_SIZE 		= 90;
	private static final float LOGO_TOP_MARGIN 			= 2f;
	private static final int LOGO_HEIGHT_SIZE 			= 42;
	private static final int L_MP 						= LinearLayout.LayoutParams.MATCH_PARENT;
	private static final int F_MP 						= FrameLayout.LayoutParams.MATCH_PARENT;
	private static final int L_WC 						= LinearLayout.LayoutParams.WRAP_CONTENT;
	private static final int F_WC 						= FrameLayout.LayoutParams.WRAP_CONTENT;
	/**
	 * Design width and height shared by the back, reload and close icons in _bitmapSize.
	 */
	private static final int ICON_SIZE 					= 42;

	/**
	 * Every resource is resolved at run time with getIdentifier, which returns 0 for an unknown
	 * name. Each set-up step therefore null-checks the view it looks up.
	 */
	private static final String RES_LAYOUT_FOLDER 			= "layout";
	private static final String RES_DRAWABLE_FOLDER 		= "drawable";
	private static final String RES_ANIM_FOLDER 			= "anim";
	private static final String RES_ID_FOLDER 				= "id";
	private static final String AGP_WEBVIEW 				= "agp_webView";
	private static final String AGP_ACTIVITY_SLIDE_OUT_XML 	= "agp_activity_slide_out";
	private static final String AGP_TOOL_BAR 				= "agp_tools_bar";
	private static final String AGP_ACTIVITY_HOLD_ON_XML 	= "agp_activity_hold_on";
	private static final String AGP_PROGRESS_BAR 			= "agp_progress_bar";
	private static final String AGP_CLOSE_BUTTON 			= "agp_close_button";
	private static final String AGP_RELOAD_BUTTON 			= "agp_reload_button";
	private static final String AGP_BACK_BUTTON 			= "agp_back_button";
	private static final String AGP_AMEBA_LOGO 				= "agp_ameba_logo";
	private static final String AGP_LAYOUT_WEBVIEW_ACTIVITY = "agp_webview_activity";
	
	/**
	 * Appended to the WebView's default agent only when AGPManager._userAgent is null or empty.
	 */
	private static final String ADD_USER_AGENT			= " AmebaPlatform/0.1 CaWebApp/1.0";
	
	/**
	 * Static, so it is shared by every instance. It must be assigned before onCreate runs, and
	 * nothing loads while it is null.
	 */
	public static String _url			= null;						//url
	/**
	 * URL prefixes. A link stays in the WebView only if it starts with one of them, so a null or
	 * empty list sends every non-command link to the external browser.
	 */
	public static List<String> _whiteList	= null;				//ホワイトリスト
	
	private ProgressBar _progressBar 	= null;						//プログレスバー
	private WebView _webView 			= null;						//WebView
	private ImageButton _backButton 	= null;						//戻るボタン
	private ImageButton _reloadButton 	= null;						//再読み込みボタン
	private ImageButton _closeButton 	= null;						//閉じるボタン
	private ImageView _toolBar 			= null;						//ツールバー
	private ImageView _amebaLogo 		= null;						//Amebaロゴ
	private View.OnTouchListener _onTouchListener = null;			//イベントリスナ
	/**
	 * Maps a drawable name to its design size. It is filled in onCreate and cleared in onDestroy,
	 * and without it CreateBitmap uses only the plain AGPManager bitmap factors.
	 */
	private Map<String, AGPManager.BitmapInfo> _bitmapSize = null;	//bitmap
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        // Must come before the view set-up, because CreateBitmap reads _bitmapSize.
        setBitmapInfo();
        
        
        int layoutId = getResources().getIdentifier(AGP_LAYOUT_WEBVIEW_ACTIVITY, RES_LAYOUT_FOLDER, getPackageName());
        
        View layout = getLayoutInflater().inflate(layoutId, null);
        setContentView(layout, new LinearLayout.LayoutParams(L_MP, L_MP));
        
        // onCreate is already on the UI thread, so runOnUiThread runs this at once, before
        // onCreate returns. The progress bar is set first because the WebView client callbacks use
        // _progressBar, and the WebView is configured before the URL is loaded.
        this.runOnUiThread(new Runnable()
        {
        	public void run()
        	{
                //プログレスバー設定
                setProgressBar();
                //WebView設定
                setWebView();
                //WebView下部設定
                setWebViewBottom();
                
        		// _webView stays null when the layout has no view with that id, and then nothing
        		// loads.
        		if ((_url != null) && (_webView != null))
        		{
        			_webView.loadUrl(_url);
        		}
        	}
        });
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    
        this.runOnUiThread(new Runnable()
        {
        	public void run()
        	{
                // Hides a spinner that a load left visible while the activity was in front.
                if(_progressBar != null)
                {
                	_progressBar.setVisibility(View.GONE);
                }
        	}
        });
    }
    
	//BitmapInfo
	private void setBitmapInfo()
	{
		_bitmapSize = new HashMap<String, AGPManager.BitmapInfo>();
		
		// Only the toolbar background entry passes the extra true argument. CreateBitmap switches
		// to the screen scale factors for entries whose _forceScreenFit is set.
		AGPManager universalManager = AGPManager.getInstance();
		
		//原寸大バイトマップ情報
		_bitmapSize.put(TOOL_BAR_BG_PNG, universalManager.new BitmapInfo(TOOL_BAR_WIDTH_SIZE, TOOL_BAR_HEIGHT_SIZE, true));
		_bitmapSize.put(ICON_BACK_PNG  , universalManager.new BitmapInfo(ICON_SIZE, ICON_SIZE));		
		_bitmapSize.put(ICON_RELOAD_PNG, universalManager.new BitmapInfo(ICON_SIZE, ICON_SIZE));
		_bitmapSize.put(ICON_CLOSE_PNG , universalManager.new BitmapInfo(ICON_SIZE, ICON_SIZE));
		// Both logos share one design size, and setWebViewBottom picks one of them by
		// AGPManager._logoType.
		_bitmapSize.put(LOGO_COLOR_PNG , universalManager.new BitmapInfo(LOGO_WIDTH_SIZE, LOGO_HEIGHT_SIZE));				
		_bitmapSize.put(LOGO_WHITE_PNG , universalManager.new BitmapInfo(LOGO_WIDTH_SIZE, LOGO_HEIGHT_SIZE));
	}
    
	//プログレスバー設定
	private void setProgressBar()
	{
		int progressId = getResources().getIdentifier(AGP_PROGRESS_BAR, RES_ID_FOLDER, getPackageName());
		_progressBar = (ProgressBar) findViewById(progressId);
	}
	
	//WebView設定
	private void setWebView()
	{
		int webViewId = getResources().getIdentifier(AGP_WEBVIEW, RES_ID_FOLDER, getPackageName());
		_webView = (WebView) findViewById(webViewId);
		
		// Without a WebView no client or setting is applied, and onCreate skips the load.
		if(_webView == null)
		{
			return;
		}
		
		// Kept hidden until onPageFinished shows it, with the spinner in its place meanwhile.
		_webView.setVisibility(View.INVISIBLE);
		_webView.setFocusable(true);
		_webView.setFocusableInTouchMode(true);
		_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);	// スクロールバーで全画面表示にする
		
		
		_webView.setWebChromeClient(
				new WebChromeClient()
				{
					// Returning true marks the message as handled, so the default logging of page
					// console output is suppressed.
					@Override 
					public boolean onConsoleMessage(ConsoleMessage cm)
					{ 
						//コンソールメッセージは処理済みとして扱う
						return true;						
					}
				}
		);
		
		_webView.setWebViewClient(
			new WebViewClient()
			{
				// Each navigation hides the page and shows the spinner, and onPageFinished
				// reverses this, so partly drawn pages stay hidden.
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					super.onPageStarted(view, url, favicon);
					
					AGPWebViewActivity.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if(_webView != null)
							{
								_webView.setVisibility(View.INVISIBLE);
							}
							
							if(_progressBar != null)
							{
								_progressBar.setVisibility(View.VISIBLE);
							}
						}
					});
				}
				
				@Override
				public void onPageFinished(WebView view, String url)
				{
					super.onPageFinished(view, url);
					
					AGPWebViewActivity.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							if(_progressBar != null)
							{
								_progressBar.setVisibility(View.GONE);
							}
							
							if(_webView != null)
							{
								_webView.setVisibility(View.VISIBLE);								
								// Gives the page focus so that key and touch input reach it after
								// it becomes visible.
								_webView.requestFocus();
							}							
						}
					});
				}
				
				// Returning true stops the WebView from loading the URL itself. Command hooks are
				// checked before the whitelist, so a URL containing agpwcmd=close finishes the
				// activity even if it is whitelisted. A whitelisted link falls through to super,
				// which returns false, so the WebView loads it. Any other link opens externally
				// and the result stays true.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String urlString)
				{
					boolean bReturn = true;

					//ホワイトリストにない場合、ブラウザで表示
					if(!hookNativeCommand(view, urlString))
					{
						if(!checkWhiteList(urlString))
						{
							startDefaultBrowser(view, urlString);
						}
						else
						{
							bReturn = super.shouldOverrideUrlLoading(view, urlString);							
						}
					}
					
					return bReturn;
				}
			}
		);
		
		WebSettings webSettings = _webView.getSettings();

        webSettings.setSupportZoom(false);						// ズーム無効
        webSettings.setJavaScriptEnabled(true);					// JS動作
       
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);		// レンダリング優先順位（既定はNORMAL）
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);	// キャッシュを使わない
		
        webSettings.setDatabaseEnabled(true);			 		// 新しくWebStorage API(localStorage/sessionStorage)が入ったのでwebviewの動作を指定
        webSettings.setDomStorageEnabled(true);					// DOMストレージAPIを有効にする
		String databasePath = _webView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();	//データーベースの保存先のディレクトリへのパス文字列
		webSettings.setDatabasePath(databasePath); 				// データーベースの保存先のディレクトリへのパス文字列
		        
		// A non-empty AGPManager._userAgent replaces the agent outright. Otherwise the default
		// agent gets ADD_USER_AGENT appended, including its leading space.
		String useragent = "";
		
		//UAが存在する場合、格納
		if(AGPManager._userAgent != null && AGPManager._userAgent.length() > 0)
		{
			useragent = AGPManager._userAgent;
		}
		else
		{
			//UAにAMEBA追加
			useragent = webSettings.getUserAgentString() + ADD_USER_AGENT; //デフォルト UA
		}
		
		//UAを格納
		webSettings.setUserAgentString(useragent);
	}
    
	//デフォルトWEBブラウザ起動
	private void startDefaultBrowser(WebView webView, String urlString)
	{
		Context ctx = webView.getContext();
		Uri uri = Uri.parse(urlString);
		
		// First tries the stock browser activity by explicit class name. If that activity is
		// absent, startActivity throws ActivityNotFoundException, which is a RuntimeException, and
		// the catch retries with an implicit ACTION_VIEW that the system resolves.
		try
		{
			// Androidデフォルトのブラウザを指定する
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			i.setData(uri);
			ctx.startActivity(i);		
		}
		catch(RuntimeException e)
		{
			// 無ければ、無難にACTION_VIEWで、brouser Activityを見つける
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			ctx.startActivity(i);
		}
		catch(Exception e)
		{
			// 例外の場合、無難にACTION_VIEWで、brouser Activityを見つける
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			ctx.startActivity(i);
		}
	}
	
	//エントリーポイント
	private boolean hookNativeCommand(WebView webView, String urlString)
	{
		// Matches a substring anywhere in the URL, in the order below, and the first match wins. A
		// true result tells shouldOverrideUrlLoading that the URL was consumed. close and
		// needlogin both just finish the activity, while openext and ambv=br send the whole URL,
		// query included, to the external browser.
		boolean bReturn = false;
		
		//エントリーポイントは、agpwcmd=xxx
		if (urlString.contains("agpwcmd=close"))
		{
			finish();
			bReturn = true;
		}
		else if (urlString.contains("agpwcmd=openext"))
		{
			startDefaultBrowser(webView, urlString);
			bReturn = true;
		}
		
		//br
		else if (urlString.contains("ambv=br"))
		{
			startDefaultBrowser(webView, urlString);			
			bReturn = true;
		}
		
		//needlogin
		else if (urlString.contains("agpwcmd=needlogin"))
		{
			//ログインへ遷移したいという依頼
			finish();
			bReturn = true;
		}
		
		return bReturn;
	}
	
	//ホワイトリストにあるかチェック
	private boolean checkWhiteList(String urlString)
	{
		boolean bResult = false;
		
		if(_whiteList != null)
		{
			for(String white : _whiteList)
			{
				if(urlString.startsWith(white))
				{
					bResult = true;					
					break;
				}
			}
		}
		
		return bResult;
	}
	
	//WebView下部設定
	private void setWebViewBottom()
	{
		//ツールバー
		int webViewBottomId = getResources().getIdentifier(AGP_TOOL_BAR, RES_ID_FOLDER, getPackageName());
		
		//ツールバーのリソースが存在する場合
		if((_toolBar = (ImageView)findViewById(webViewBottomId)) != null)
		{
			// Uses CreateBitmap's screen-fit path, so the background spans the screen width as
			// scaled by AGPManager.
			_toolBar.setImageBitmap(CreateBitmap(TOOL_BAR_BG_PNG));			
		}
		
		//戻るボタン
		int backId = getResources().getIdentifier(AGP_BACK_BUTTON, RES_ID_FOLDER, getPackageName());
		
		//戻るボタンのリソースが存在する場合
		if((_backButton = (ImageButton)findViewById(backId)) != null)
		{
	    	// Scales the design margin and rounds it to the nearest pixel. With a scale of 1.5,
	    	// 30×1.5+0.5 = 45.5 truncates to 45, and with 1.125, 33.75+0.5 = 34.25 gives 34.
	    	int leftMargin = (int)((BACK_LEFT_MARGIN * AGPManager._screenScaleWidth) + 0.5f);
	    	FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(F_WC, F_WC);
	    	// These are FrameLayout params, so every toolbar item must sit directly inside a
	    	// FrameLayout in the inflated layout.
	    	lp2.gravity = Gravity.CENTER_VERTICAL;
			lp2.setMargins(leftMargin, 0, 0, 0);
			_backButton.setLayoutParams(lp2);
			_backButton.setImageBitmap(CreateBitmap(ICON_BACK_PNG));
			
		    _backButton.setOnClickListener
		    (
		    	new View.OnClickListener()
		    	{
		    		public void onClick(View v)
		    		{
		    			AGPWebViewActivity.this.runOnUiThread(new Runnable()
		    			{
		    				public void run()
		    				{
		    					if(_webView != null)
		    					{
		    						// 戻れる履歴がある場合はロードを中止して戻る
		    						if(_webView.canGoBack())
		    						{
		    							_webView.stopLoading();
		    							_webView.goBack();
		    						}
		    					}
		    				}
		    			});
		    		}
		    	}
		    );
		}
		
		//amebaロゴ
		int amebaLogoId = getResources().getIdentifier (AGP_AMEBA_LOGO, RES_ID_FOLDER, getPackageName());
		
		//amebaロゴのリソースが存在する場合  		
		if((_amebaLogo = (ImageView)findViewById(amebaLogoId)) != null)
		{		
			int leftMargin = (int)((LOGO_LEFT_MARGIN * AGPManager._screenScaleWidth) + 0.5f);
			// The vertical offset uses the height scale, while the horizontal one uses the width
			// scale.
			int topMargin = (int)((LOGO_TOP_MARGIN * AGPManager._screenScaleHeight) + 0.5f);
			FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(F_WC, F_WC);
			lp3.gravity = Gravity.CENTER_VERTICAL;
			lp3.setMargins(leftMargin, topMargin , 0, 0);
			_amebaLogo.setLayoutParams(lp3);
			
			_amebaLogo.setImageBitmap(CreateBitmap((AGPManager._logoType == AGPManager.AGPLogoTypeDefault) ? LOGO_COLOR_PNG : LOGO_WHITE_PNG));
		}
	    
		//更新ボタン
		int reloadId = getResources().getIdentifier(AGP_RELOAD_BUTTON, RES_ID_FOLDER, getPackageName());
		
		//更新ボタンのリソースが存在する場合		
		if((_reloadButton = (ImageButton)findViewById(reloadId)) != null)
		{		
			int leftMargin = (int)((RELOAD_LEFT_MARGIN * AGPManager._screenScaleWidth) + 0.5f);			
	        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(F_WC, F_WC);
	        lp3.gravity = Gravity.CENTER_VERTICAL;
			lp3.setMargins(leftMargin, 0, 0, 0);
			_reloadButton.setLayoutParams(lp3);			
			_reloadButton.setImageBitmap(CreateBitmap(ICON_RELOAD_PNG));
			
		    _reloadButton.setOnClickListener
		    (
		    	new View.OnClickListener()
				{
					public void onClick(View v)
					{
						AGPWebViewActivity.this.runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(_webView != null)
								{
									// Stops any load still in progress so the reload starts a
									// fresh request for the current URL.
									_webView.stopLoading();
									_webView.reload();
								}
							}
						});
					}
				}
		    );
		}
		
		//クローズボタン
		final Activity activity = this;
		int closeId = getResources().getIdentifier(AGP_CLOSE_BUTTON, RES_ID_FOLDER, getPackageName());
		
		//クローズボタンのリソースが存在する場合
		if((_closeButton = (ImageButton)findViewById(closeId)) != null)
		{		
			int leftMargin = (int)((CLOSE_LEFT_MARGIN * AGPManager._screenScaleWidth) + 0.5f);
			
			FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(F_WC, F_WC);
			lp1.gravity = Gravity.CENTER_VERTICAL;
			lp1.setMargins(leftMargin, 0 , 0, 0);
			_closeButton.setLayoutParams(lp1);
			_closeButton.setImageBitmap(CreateBitmap(ICON_CLOSE_PNG));
			
			_closeButton.setOnClickListener
		    (
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						if(_webView != null)
						{
							_webView.stopLoading();
						}
						
						// This is the finish override below, so closing also clears AGPManager's
						// text cache and plays the slide-out animation.
						activity.finish();
					}
				}
		    );
		}
		
		// One listener instance is built once and shared by all three buttons, so the press tint
		// behaves the same on each.
		createOnTouchListener();
		if(_onTouchListener != null)
		{
			if (_backButton  != null) _backButton.setOnTouchListener (_onTouchListener);
			if (_reloadButton != null) _reloadButton.setOnTouchListener(_onTouchListener);
			if (_closeButton != null) _closeButton.setOnTouchListener(_onTouchListener);
		}
	}
	
	//OnTouchListener作成
	private void createOnTouchListener()
	{
		if (_onTouchListener == null)
		{
			_onTouchListener = new View.OnTouchListener()
			{
				// ACTION_DOWN darkens the button, while MOVE, UP and CANCEL restore it, so any
				// drag drops the highlight. Other actions leave setColor at 0, and the update is
				// skipped.
				public boolean onTouch(View v, MotionEvent event)
				{
					if((v instanceof ImageButton))
					{
						final ImageButton ib = (ImageButton)v;
						
						int setColor = 0;
						switch(event.getAction())
						{
							case MotionEvent.ACTION_DOWN:
								setColor = BUTTON_COLOR_FILTER_ON;
								break;
							
							case MotionEvent.ACTION_MOVE:
								setColor = BUTTON_COLOR_FILTER_FLAT;
								break;
							
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								setColor = BUTTON_COLOR_FILTER_FLAT;
								break;
								
							default:
								break;
						}
						
						if(setColor != 0)
						{
							final int finalSetColor = setColor;
							AGPWebViewActivity.this.runOnUiThread(new Runnable()
							{
								public void run()
								{
									ib.setColorFilter(finalSetColor, PorterDuff.Mode.MULTIPLY);
								}
							});
						}
					}
					
					// イベントを消費せず、ボタン本来の処理に渡す
					return false;
				}
			};
		}
	}
	
	//Bitmapをresourceから作成
	private Bitmap CreateBitmap(String resName)
	{
		// For a name in _bitmapSize, the ratio cancels the density of the decoded bitmap, so the
		// result is the design size times the factor. For example, a 42-px icon decoded at 63 px
		// with a factor of 1.5 gets 1.5×42/63 = 1.0 and stays 63 px, which is 42×1.5. A name not
		// in the map is scaled from its decoded size, and a failed decode returns null.
		Resources res = getApplication().getResources();
		int resId = res.getIdentifier(resName, RES_DRAWABLE_FOLDER, getPackageName());
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId);

		if(bitmap == null)
		{
			return null;
		}
		
		int currentW = bitmap.getWidth();
		int currentH = bitmap.getHeight();
		
		float scaleW = AGPManager._bitmapScaleWidth;
		float scaleH = AGPManager._bitmapScaleHeight;
		
		if(_bitmapSize != null)
		{
			AGPManager.BitmapInfo sizeValue = _bitmapSize.get(resName);
			
			if(sizeValue != null)
			{
				int originalW = sizeValue._width;
				int originalH = sizeValue._height;
				
				if(sizeValue._forceScreenFit)
				{
					scaleW = AGPManager._screenScaleWidth;
					scaleH = AGPManager._screenScaleHeight;
				}
				
				if(currentW != originalW)
				{
					scaleW *= ((float)originalW / (float)currentW);
				}
				
				if(currentH != originalH)
				{
					scaleH *= ((float)originalH / (float)currentH);
				}
			}
		}
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleW, scaleH);
		// The true argument filters while scaling, which smooths edges when the factor is not 1.
		return Bitmap.createBitmap(bitmap, 0, 0, currentW, currentH, matrix, true);
	}
    
	@Override
	protected void onDestroy()
	{
		// Unsets the images and WebView clients before the WebView is destroyed. The fields are
		// nulled afterwards, so Runnables still queued see null and skip their work.
		super.onDestroy();
		
		if(_bitmapSize != null)
		{
			_bitmapSize.clear();
			_bitmapSize = null;
		}
		
		if(_closeButton != null)
		{
			_closeButton.setImageDrawable(null);
		}
    	
		if(_reloadButton != null)
		{
			_reloadButton.setImageDrawable(null);
		}
    	
		if(_amebaLogo != null)
		{
			_amebaLogo.setImageDrawable(null);
		}
    	
		if(_backButton != null)
		{
			_backButton.setImageDrawable(null);
		}
    	
		if(_toolBar != null)
		{
			_toolBar.setImageDrawable(null);
		}
    			
		if(_progressBar != null)
		{
			_progressBar.destroyDrawingCache();
		}
		
		if(_webView != null)
		{
			_webView.stopLoading();
			_webView.setWebViewClient(null);
			_webView.setWebChromeClient(null);		
			_webView.destroy();
		}
    			
    	_closeButton = null;
    	_reloadButton = null;
    	_amebaLogo = null;
    	_backButton = null;
    	_toolBar = null;
    	_webView = null;
    	_progressBar = null;
	}
	
	@Override
	public void finish()
	{
		// Every finish in this class, including the page commands and the close button, passes
		// through here and clears AGPManager's text cache first.
		AGPManager.agpTextCacheClear();
		
		String packageName = getPackageName();
		Resources res = getResources();
		int animSlideOutId = res.getIdentifier(AGP_ACTIVITY_SLIDE_OUT_XML, RES_ANIM_FOLDER, packageName);
		int animHoldOnId = res.getIdentifier(AGP_ACTIVITY_HOLD_ON_XML, RES_ANIM_FOLDER, packageName);
		
		super.finish();
		
		// Called after super.finish so that the pair sets the exit transition: the activity
		// underneath holds while this one slides out. An id of 0 from getIdentifier means no
		// animation for that side.
		overridePendingTransition(animHoldOnId, animSlideOutId);
	}
}
