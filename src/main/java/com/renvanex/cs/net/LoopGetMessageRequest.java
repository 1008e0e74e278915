/*
 * Polls the loop message-list endpoint for a session and turns the returned "msglist" array into
 * MessageItem objects for Callback. doRequestSync posts the session id and version as JSON through
 * HttpHelper with the listener field. The listener URL-decodes and parses the reply. Result 1
 * yields onSuccess with the list, other results and bad data yield onFail, and transport failures
 * are forwarded unchanged.
 */
package com.renvanex.cs.net;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoopGetMessageRequest {
	
	private static final int RESPONSE_SUCCESS_CODE = 1;
	
	private static final String RESPONSE_KEY_CODE = "result";
	private static final String RESPONSE_KEY_MSG = "message";
	private static final String RESPONSE_KEY_MSGLIST = "msglist";
	
	private Callback mCallback;
	
	private String mContent;
	
	private Context mContext;
	private String mSessionId;
	private String mVersion;
	
	public LoopGetMessageRequest(Context context, Callback callback, String sessionId, String version) {
		mContext = context;
		mCallback = callback;
		mSessionId = sessionId;
		mVersion = version;
	}
	
	public void doRequestSync() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put("sessionId", mSessionId);
			jObj.put("version", mVersion);
		} catch (JSONException e) {
			e.printStackTrace(); 
		}
		
		mContent = jObj.toString();
		
		HttpHelper httpHelper = new HttpHelper(mContext);
		httpHelper.post(NetConstant.URL_PUBLIC_LOOP_MESSAGE, null, mContent, listener);
	}

	private HttpListener listener = new HttpListener() {
		
		@Override
		public void onSuccess(String value) {
			try {
				String decodedResult = URLDecoder.decode(value, "UTF-8");
				JSONObject jObj = new JSONObject(decodedResult);
				int code = jObj.getInt(RESPONSE_KEY_CODE);
				if (RESPONSE_SUCCESS_CODE != code) {
					// 发生预定义的错误
					String msg = jObj.optString(RESPONSE_KEY_MSG);
					mCallback.onFail(code, msg);
				} else {
					
					// optJSONArray returns null when "msglist" is missing or not an array, so such
					// a reply gives onSuccess with an empty list rather than an error.
					JSONArray jArr = jObj.optJSONArray(RESPONSE_KEY_MSGLIST);
					
					ArrayList<MessageItem> listMsgItems = new ArrayList<MessageItem>();
					if (null != jArr) {
						for (int i = 0; i < jArr.length(); i++) {
							MessageItem msgItem = new MessageItem();
							// getJSONObject throws JSONException if an element is not an object,
							// which abandons the whole list and ends in onFail(-1, ...).
							JSONObject jMsg = jArr.getJSONObject(i);
							
							// Missing item fields default to 0 for time and "" for the strings.
							msgItem.time = jMsg.optLong("time");
							msgItem.agentId = jMsg.optString("agentId");
							msgItem.sessionId = jMsg.optString("sessionId");
							msgItem.content = jMsg.optString("content");
							
							listMsgItems.add(msgItem);
						}
					}
					
					mCallback.onSuccess(listMsgItems);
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
			System.out.println("LoopGetMessageRequest 网络错误" + errorCode + ":" + errorMessage);
			mCallback.onFail(errorCode, errorMessage);
		}
	};
	
	/**
	 * Holds one message; its fields are filled straight from the JSON keys of the same names.
	 */
	public static class MessageItem {
		public long time;
		public String agentId;
		public String sessionId;
		public String content;
	}
	
	public interface Callback {
		void onSuccess(List<MessageItem> listMsgItems);
		
		void onFail(int errorCode, String errorMsg);
	}
}
