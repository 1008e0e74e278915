/*
 * Sends a session id to the loop push-vote endpoint and reports through Callback whether the
 * server accepted it. doRequestSync builds a one-field JSON body and hands it, with the listener
 * field, to HttpHelper.post. The listener decodes the reply, which is read only for a result code
 * and an optional message. Result 1 calls onSuccess(), and any other code calls onFail with the
 * server's "message", or "" if it is absent.
 */
package com.renvanex.cs.net;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoopPushVoteRequest {
	
	private static final int RESPONSE_SUCCESS_CODE = 1;
	
	private static final String RESPONSE_KEY_CODE = "result";
	private static final String RESPONSE_KEY_MSG = "message";
	private Callback mCallback;
	
	private String mContent;
	
	private Context mContext;
	private String mSessionId;
	
	public LoopPushVoteRequest(Context context, Callback callback, String sessionId) {
		mContext = context;
		mCallback = callback;
		mSessionId = sessionId;
	}
	
	public void doRequestSync() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("sessionId", mSessionId);
		} catch (JSONException e) {
			e.printStackTrace(); 
		}
		
		mContent = jObj.toString();
		System.out.println("LoopPushVoteRequest request is " + mContent);
		HttpHelper httpHelper = new HttpHelper(mContext);
		httpHelper.post(NetConstant.URL_PUBLIC_LOOP_PUSHVOTE, null, mContent, listener);
	}

	private HttpListener listener = new HttpListener() {
		
		@Override
		public void onSuccess(String value) {
			try {
				System.out.println("LoopPushVoteRequest response is " + value);
				String decodedResult = URLDecoder.decode(value, "UTF-8");
				JSONObject jObj = new JSONObject(decodedResult);
				// The reply must hold a numeric "result"; otherwise JSONException leads to
				// onFail(-1, "error response data").
				int code = jObj.getInt(RESPONSE_KEY_CODE);
				if (RESPONSE_SUCCESS_CODE != code) {
					// 发生预定义的错误
					String msg = jObj.optString(RESPONSE_KEY_MSG);
					mCallback.onFail(code, msg);
				} else {
					mCallback.onSuccess();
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
			// Transport failures pass through with HttpHelper's own code and message.
			System.out.println("LoopPushVoteRequest 网络错误" + errorCode + ":" + errorMessage);
			mCallback.onFail(errorCode, errorMessage);
		}
	};
	
	public interface Callback {
		void onSuccess();
		
		void onFail(int errorCode, String errorMsg);
	}
}
