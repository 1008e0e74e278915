/*
 * Registers a user id with the server and passes the returned client id to a Callback. The post
 * runs synchronously through HttpHelper, so the Callback fires on the calling thread before
 * doRequestSync returns. This request reads "code" and "msg" rather than the "result" and
 * "message" keys used elsewhere.
 */
package com.renvanex.cs.net;

import android.content.Context;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class InitRequest {
    private Context mContext;
    private String mUid;

    private Callback mCallback;
    private String mContent;

    private static final String RESPONSE_KEY_CODE = "code";
    /**
     * The success payload is the "clientId" field.
     */
    private static final String RESPONSE_KEY_DATA = "clientId";
    private static final String RESPONSE_KEY_MSG = "msg";

    /**
     * Reported for any parsing or decoding failure of a 200 reply.
     */
    private static final int RESPONSE_ERROR_CODE = -1;
    private static final int RESPONSE_SUCCESS_CODE = 1;

    public InitRequest(Context context, Callback callback, String uid) {
        mContext = context;
        mCallback = callback;
        mUid = uid;
    }

    public void doRequestSync() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A failed put is only logged, so the body may go out without "uid".
            jsonObject.put("uid", mUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mContent = jsonObject.toString();

        System.out.println("InitRequest request is " + mContent);
        HttpHelper httpHelper = new HttpHelper(mContext);
        httpHelper.post("http://cs.example:8003/kefu/init/", null, mContent,
                listener);
    }

    private HttpListener listener = new HttpListener() {

        @Override
        public void onSuccess(String response) {
            try {
                System.out.println("InitRequest response is " + response);
                // The reply is percent-decoded before JSON parsing.
                String data = URLDecoder.decode(response, "UTF-8");
                JSONObject jsonObject = new JSONObject(data);
                int code = jsonObject.getInt(RESPONSE_KEY_CODE);
                if (code != RESPONSE_SUCCESS_CODE) {
                    // getString throws when "msg" is missing; the catch below then reports -1
                    // instead of the server's code.
                    mCallback.onFail(code, jsonObject.getString(RESPONSE_KEY_MSG));
                } else {
                    // optString returns an empty string when "clientId" is absent, and onSuccess
                    // still receives it.
                    String clientId = jsonObject.optString(RESPONSE_KEY_DATA);
                    mCallback.onSuccess(clientId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mCallback.onFail(RESPONSE_ERROR_CODE, "error response data");
            }
        }

        @Override
        public void onFail(int responseCode, String response) {
            System.out.println("InitRequest 网络错误" + responseCode + ":" + response);
            mCallback.onFail(responseCode, response);
        }
    };

    public interface Callback {

        public void onSuccess(String clientId);

        public void onFail(int code, String data);
    }
}
