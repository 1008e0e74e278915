/*
 * Posts a session id plus the current time through HttpHelper and maps the reply to a Callback.
 * HttpHelper blocks until the exchange ends, so onSuccess or onFail has already run on the
 * caller's thread when doRequestSync returns.
 */
package com.renvanex.cs.net;

import android.content.Context;

import com.renvanex.cs.utils.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseTalkSessionRequest {
    private Context mContext;
    private String mSessionId;

    private Callback mCallback;
    private String mContent;

    private static final String RESPONSE_KEY_CODE = "result";
    private static final String RESPONSE_KEY_MSG = "message";
    /**
     * A reply counts as success only when "result" is 1; other values reach onFail with the
     * reply's "message", or an empty string when that key is absent.
     */
    private static final int RESPONSE_SUCCESS_CODE = 1;

    public CloseTalkSessionRequest(Context context, Callback callback,
            String sessionId) {
        mContext = context;
        mCallback = callback;

        mSessionId = sessionId;
    }

    public void doRequestSync() {
        JSONObject jsonObject = new JSONObject();
        // A JSONException here is only logged, so the body may be posted missing one or both
        // fields.
        try {
            jsonObject.put("sessionId", mSessionId);
            // The time comes from TimeUtils at the moment of sending, not at construction.
            jsonObject.put("time", TimeUtils.getCurrentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mContent = jsonObject.toString();

        System.out.println("CloseConRequest request is " + mContent);
        HttpHelper httpHelper = new HttpHelper(mContext);
        httpHelper.post("http://cs.example:8003/kefu/closecon/", null,
                mContent, listener);
    }

    private HttpListener listener = new HttpListener() {

        @Override
        public void onSuccess(String response) {
            try {
                System.out.println("CloseConRequest response is " + response);
                // Decoding happens before JSON parsing, so the body may arrive percent-encoded; a
                // bad escape ends in onFail(-1, ...) via IllegalArgumentException.
                String data = URLDecoder.decode(response, "UTF-8");
                JSONObject jsonObject = new JSONObject(data);
                int code = jsonObject.getInt(RESPONSE_KEY_CODE);
                if (code != RESPONSE_SUCCESS_CODE) {
                    mCallback.onFail(code, jsonObject.optString(RESPONSE_KEY_MSG));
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
        public void onFail(int responseCode, String response) {
            System.out.println("CloseConRequest 网络错误" + responseCode + ":" + response);
            mCallback.onFail(responseCode, response);
        }
    };

    public interface Callback {

        public void onSuccess();

        public void onFail(int code, String data);
    }
}
