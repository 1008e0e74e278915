/*
 * Sends one text chat message, with client id, session id and time, to the send-message endpoint
 * and reports the server's verdict through Callback. The constructor rewrites line breaks in the
 * text before storing it. doRequestSync then puts all four fields into a JSON body and hands it,
 * with the listener field, to HttpHelper.post. Result 1 in the decoded reply calls onSuccess,
 * while other results, bad data and transport failures call onFail.
 */
package com.renvanex.cs.net;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageRequest {
	
	private static final int RESPONSE_SUCCESS_CODE = 1;
	
	private static final String RESPONSE_KEY_CODE = "result";
	private static final String RESPONSE_KEY_MSG = "message";
	private Callback mCallback;
	
	private String mContent;
	
	private Context mContext;
	private String mClientId;
	private String mSessionId;
	private long mTime;
	private String mText;
	
	public SendMessageRequest(Context context, Callback callback, String clientId, String sessionId, long time, String text) {
		mContext = context;
		mCallback = callback;
		mClientId = clientId;
		mSessionId = sessionId;
		mTime = time;
		
		// 替换换行符为\n
		int idx = text.indexOf("\n");
		if (-1 != idx) {
			// Each real newline becomes the two characters backslash and n, so "hi", newline,
			// "you" becomes hi\nyou with a literal backslash; split drops trailing empty pieces,
			// so "hi" followed by a newline becomes just "hi".
			String[] textArr = text.split("\n");
			text = textArr[0];
			for (int i = 1; i < textArr.length; i++) {
				text = text + "\\n";
				text = text + textArr[i];
			}
		}
		
		mText = text;
	}
	
	public void doRequestSync() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("clientId", mClientId);
			jObj.put("sessionId", mSessionId);
			jObj.put("time", mTime);
			// JSON encoding escapes the inserted backslash again, so the body carries it as \\n.
			jObj.put("text", mText);
		} catch (JSONException e) {
			e.printStackTrace(); 
		}
		
		mContent = jObj.toString();
		System.out.println("SendMessageRequest request is " + mContent);
		HttpHelper httpHelper = new HttpHelper(mContext);
		httpHelper.post(NetConstant.URL_PUBLIC_SEND_MESSAGE, null, mContent, listener);
	}

	private HttpListener listener = new HttpListener() {
		
		@Override
		public void onSuccess(String value) {
			try {
				System.out.println("SendMessageRequest response is " + value);
				String decodedResult = URLDecoder.decode(value, "UTF-8");
				JSONObject jObj = new JSONObject(decodedResult);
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
			System.out.println("SendMessageRequest 网络错误" + errorCode + ":" + errorMessage);
			mCallback.onFail(errorCode, errorMessage);
		}
	};
	
	public interface Callback {
		void onSuccess();
		
		void onFail(int errorCode, String errorMsg);
	}
}
