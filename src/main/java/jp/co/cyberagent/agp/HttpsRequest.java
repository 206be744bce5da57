/*
 * Runs one HTTP request on an AsyncTask worker and hands the result back on the UI thread. The
 * RequestKind given to the constructor picks the URLManager host, the path and how many name/value
 * pairs are read from the execute arguments: six for AGP_AUTH, three for AGP_TEXT and one for
 * SG_WHITELIST. The class is its own ResponseHandler, so handleResponse turns the response into
 * the result string, and onPostExecute passes it, or null after a failure, to the AsyncCallback.
 */
package jp.co.cyberagent.agp;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpsRequest extends AsyncTask<String, Void, String> implements ResponseHandler<String>
{
	//リクエストの種類
	public static enum RequestKind
	{
		AGP_AUTH	,
		AGP_TEXT	,
		SG_WHITELIST;
	};
	
	private static final String		STRING_ENCODE		= "UTF-8";				//文字列エンコード
	private static final String		SCHEME_HTTPS		= "https";				//SCHEME HTTPS
	private static final String		SCHEME_HTTP			= "http";				//SCHEME HTTP
	
	private RequestKind				_requestKind		= RequestKind.AGP_AUTH;	//リクエストの種類
	private AsyncCallback			_asyncCallback		= null;					//非同期要求のコールバック
	
	//コンストラクタ
	public HttpsRequest(RequestKind requestKind, AsyncCallback callbackClass)
	{
		super();
		
		_requestKind = requestKind;
		_asyncCallback = callbackClass;
	}
	
	//非同期の処理
	@Override
	protected String doInBackground(String... params)
	{
		String result = null;
		HttpPost post = null;
		HttpGet get = null;
		Uri.Builder builder = new Uri.Builder();
		final String textPath = "/tour/text" ;
		
		//AGP認証URL
		if(_requestKind == RequestKind.AGP_AUTH)
		{
			//URL組み立て
			builder.scheme(URLManager.IsOfficial() ? SCHEME_HTTPS : SCHEME_HTTP);
			builder.authority(URLManager.GetAuthAPI());
			builder.path("/auth/entry");
			// params must hold at least twelve strings, with names at even indexes and values at
			// odd ones. Fewer strings throw ArrayIndexOutOfBoundsException on the worker thread.
			builder.appendQueryParameter(params[0], params[1]);
			builder.appendQueryParameter(params[2], params[3]);
			builder.appendQueryParameter(params[4], params[5]);
			builder.appendQueryParameter(params[6], params[7]);
			builder.appendQueryParameter(params[8], params[9]);
			builder.appendQueryParameter(params[10], params[11]);
			
			Uri uri;
			try
			{
				uri = builder.build();
			}
			catch(UnsupportedOperationException e)
			{
				return result;
			}
			
			//HTTP POST
			post = new HttpPost(uri.toString());
			// The pairs travel in the URL query, and no entity is attached to the POST.
			post.addHeader("Content-Type", "application/x-www-form-urlencoded");
		}
		//テキスト取得URL
		else if(_requestKind == RequestKind.AGP_TEXT)
		{
			builder.scheme((URLManager.IsOfficial() ? SCHEME_HTTPS : SCHEME_HTTP));
			builder.authority(URLManager.GetTextAPI());
			builder.path(textPath);
			builder.appendQueryParameter(params[0], params[1]);
			builder.appendQueryParameter(params[2], params[3]);
			builder.appendQueryParameter(params[4], params[5]);

			Uri uri;
			
			try
			{
				uri = builder.build();
			}
			catch(UnsupportedOperationException e)
			{
				return result;
			}
			
			//HTTP GET
			get = new HttpGet(uri.toString());
		}
		//ホワイトリストURL
		else if(_requestKind == RequestKind.SG_WHITELIST)
		{
			builder.scheme(URLManager.IsOfficial() ? SCHEME_HTTPS : SCHEME_HTTP);
			builder.authority(URLManager.GetWhiteListAPI());
			builder.path("/setup/whitelist");
			builder.appendQueryParameter(params[0], params[1]);
			
			Uri uri;
			try
			{
				uri = builder.build();
			}
			catch(UnsupportedOperationException e)
			{
				return result;
			}
			
			//HTTP GET
			get = new HttpGet(uri.toString());
		}
		else
		{//あり得ない
			return result;
		}

		// The finally block shuts the connection manager down whether or not execute succeeded.
		// Protocol and I/O errors leave result null.
		HttpClient httpClient = new DefaultHttpClient();

		//HTTPアクセス
		try
		{
			//HTTPアクセス
			result = httpClient.execute((_requestKind == RequestKind.AGP_AUTH) ? post : get, this);
		}
		catch(ClientProtocolException e)
		{
		}
		catch(IOException e)
		{
		}
		finally
		{
			try
			{
				httpClient.getConnectionManager().shutdown();
			}
			catch(RuntimeException e)
			{
				
			}
			catch(Exception e)
			{
				
			}
		}
		
		return result;
	}
	
	@Override
	//ハンドルレスポンス
	public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException
	{
    	int statusCode = response.getStatusLine().getStatusCode();
		
    	// A non-200 reply is not thrown but encoded, for example as the AGPManager marker followed
    	// by ",404". Callers must tell it apart from a real body.
    	return (statusCode == HttpStatus.SC_OK) ?
    					EntityUtils.toString(response.getEntity(), STRING_ENCODE) :
    					String.format("%s,%d", AGPManager.StatusCodeOfResponseIsNot200, statusCode);
	}
	
	@Override
	//ポストエクスキューション
	protected void onPostExecute(String result)
	{
		if(_asyncCallback != null)
		{
			_asyncCallback.onPostExecute(result);
		}
	}
}
