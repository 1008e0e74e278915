/*
 * Queries the loop queue endpoint with a request id and reports the request status and queue
 * length through Callback. doRequestSync posts a one-field JSON body, with the listener field,
 * through HttpHelper. The listener URL-decodes and parses the reply, maps result 1 to onSuccess
 * and maps everything else to onFail.
 */
package com.renvanex.cs.net;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoopGetQueRequest {
	
	private static final int RESPONSE_SUCCESS_CODE = 1;
	
	private static final String RESPONSE_KEY_CODE = "result";
	private static final String RESPONSE_KEY_MSG = "message";
	private static final String RESPONSE_KEY_REQUESTSTATUS = "requestStatus";
	private static final String RESPONSE_KEY_QUEUELENGTH = "queueLength";
	
	private Callback mCallback;
	
	private String mContent;
	
	private Context mContext;
	private String mRequestId;
	
	public LoopGetQueRequest(Context context, Callback callback, String requestId) {
		mContext = context;
		mCallback = callback;
		mRequestId = requestId;
	}
	
	public void doRequestSync() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("requestId", mRequestId);
		} catch (JSONException e) {
			e.printStackTrace(); 
		}
		
		mContent = jObj.toString();
		System.out.println("LoopGetQueRequest request is " + mContent);
		HttpHelper httpHelper = new HttpHelper(mContext);
		httpHelper.post(NetConstant.URL_PUBLIC_LOOP_GETQUE, null, mContent, listener);
	}

	private HttpListener listener = new HttpListener() {
		
		@Override
		public void onSuccess(String value) {
			try {
				System.out.println("LoopGetQueRequest response is " + value);
				String decodedResult = URLDecoder.decode(value, "UTF-8");
				JSONObject jObj = new JSONObject(decodedResult);
				// Parse errors and malformed % sequences both reach the
				// JSONException/IllegalArgumentException catch, which reports onFail(-1, "error
				// response data").
				int code = jObj.getInt(RESPONSE_KEY_CODE);
				if (RESPONSE_SUCCESS_CODE != code) {
					// 发生预定义的错误
					String msg = jObj.optString(RESPONSE_KEY_MSG);
					mCallback.onFail(code, msg);
				} else {
					// optString and optInt fall back to "" and 0, so a success reply without these
					// keys reports status "" and length 0, which the callback cannot tell apart
					// from a real length of 0.
					String requestStatus = jObj.optString(RESPONSE_KEY_REQUESTSTATUS);
					int queueLength = jObj.optInt(RESPONSE_KEY_QUEUELENGTH);
					mCallback.onSuccess(requestStatus, queueLength);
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
			System.out.println("LoopGetQueRequest 网络错误" + errorCode + ":" + errorMessage);
			mCallback.onFail(errorCode, errorMessage);
		}
	};
	
	public interface Callback {
		void onSuccess(String requestStatus, int queueLength);
		
		void onFail(int errorCode, String errorMsg);
	}
}
