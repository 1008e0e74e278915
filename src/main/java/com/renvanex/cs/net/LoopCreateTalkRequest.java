/*
 * Asks the loop create-connection endpoint to open a conversation for a client id and passes the
 * returned agent, client, session and time fields to Callback. doRequestSync builds a one-field
 * JSON body and hands it, with the listener field, to HttpHelper.post. The listener URL-decodes
 * and parses the reply. Result 1 yields onSuccess, while other results, bad reply data and
 * transport failures yield onFail.
 */
package com.renvanex.cs.net;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoopCreateTalkRequest {
	
	private static final int RESPONSE_SUCCESS_CODE = 1;
	
	private static final String RESPONSE_KEY_CODE = "result";
	private static final String RESPONSE_KEY_MSG = "message";
	private static final String RESPONSE_KEY_AGENTID = "agentId";
	private static final String RESPONSE_KEY_AGENTNAME = "agentName";
	private static final String RESPONSE_KEY_CLIENTID = "clientId";
	private static final String RESPONSE_KEY_SESSIONID = "sessionId";
	private static final String RESPONSE_KEY_TIME = "time";
	private Callback mCallback;
	
	private String mContent;
	
	private Context mContext;
	private String mClientId;
	
	public LoopCreateTalkRequest(Context context, Callback callback, String clientId) {
		mContext = context;
		mCallback = callback;
		mClientId = clientId;
	}
	
	public void doRequestSync() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("clientId", mClientId);
		} catch (JSONException e) {
			e.printStackTrace(); 
		}
		
		mContent = jObj.toString();
		System.out.println("LoopCreateConRequest request is " + mContent);
		HttpHelper httpHelper = new HttpHelper(mContext);
		httpHelper.post(NetConstant.URL_PUBLIC_LOOP_CREATECON, null, mContent, listener);
	}

	private HttpListener listener = new HttpListener() {
		
		@Override
		public void onSuccess(String value) {
			try {
				System.out.println("LoopCreateConRequest response is " + value);
				// UTF-8 is always available to the JVM, so the UnsupportedEncodingException branch
				// below is not expected to run.
				String decodedResult = URLDecoder.decode(value, "UTF-8");
				JSONObject jObj = new JSONObject(decodedResult);
				int code = jObj.getInt(RESPONSE_KEY_CODE);
				if (RESPONSE_SUCCESS_CODE != code) {
					// 发生预定义的错误
					String msg = jObj.optString(RESPONSE_KEY_MSG);
					mCallback.onFail(code, msg);
				} else {
					
					// Each field uses optString, so a success reply missing a key passes "" for it
					// instead of failing; e.g. a reply without "time" still calls onSuccess with
					// time "".
					String agentId = jObj.optString(RESPONSE_KEY_AGENTID);
					String agentName = jObj.optString(RESPONSE_KEY_AGENTNAME);
					String clientId = jObj.optString(RESPONSE_KEY_CLIENTID);
					String sessionId = jObj.optString(RESPONSE_KEY_SESSIONID);
					String time = jObj.optString(RESPONSE_KEY_TIME);
					
					// The clientId and sessionId passed here come from the server reply, not from
					// mClientId.
					mCallback.onSuccess(agentId, agentName, clientId, sessionId, time);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
				mCallback.onFail(-1, "error response data");
			}
		}
	
		@Override
		public void onFail(int errorCode, String errorMessage) {
			System.out.println("LoopCreateConRequest 网络错误" + errorCode + ":" + errorMessage);
			mCallback.onFail(errorCode, errorMessage);
		}
	};
	
	public interface Callback {
		void onSuccess(String agentId, String agentName, String clientId, String sessionId, String time);
		
		void onFail(int errorCode, String errorMsg);
	}
}
