/*
 * Fetches the FAQ configuration for a queue id, a type and the app's channel id, then hands the
 * reply object to the Callback. The reply uses "code" with 0 as success, unlike the "result" = 1
 * convention of the other requests here. The post is synchronous, so the Callback runs on the
 * calling thread.
 */
package com.renvanex.cs.net;

import android.content.Context;

import com.renvanex.cs.common.ToolUtils;
import com.renvanex.platform.executor.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FaqConfigRequest {
    private Context mContext;

    /**
     * Sent as a string, e.g. type 2 is posted as "2".
     */
    private int mType = 0;

    private Callback mCallback;
    private String mContent;

    private static final String RESPONSE_KEY_TIMESTAMP = "time";
    private static final String RESPONSE_KEY_CODE = "code";
    private static final String RESPONSE_KEY_MESSAGE = "message";

    private static final int RESPONSE_SUCCESS_CODE = 0;

    public FaqConfigRequest(Context context, Callback callback, int type) {
        mContext = context;
        mCallback = callback;
        mType = type;
    }

    public void doRequestSync() {
        JSONObject jsonObject = new JSONObject();
        // A JSONException from these puts is only logged, leaving the posted body without the
        // failed field.
        try {
            jsonObject.put("id", ToolUtils.getQueueId(mContext));
            jsonObject.put("type", String.valueOf(mType));
            jsonObject.put("channelId", AppConfig.getChannelId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mContent = jsonObject.toString();

        System.out.println("FaqConfig request is " + mContent);
        HttpHelper httpHelper = new HttpHelper(mContext);
        httpHelper.post("http://cs.example:8003/kefu/feedback/getfaq.php", null, mContent,
                listener);

    }

    private HttpListener listener = new HttpListener() {

        @Override
        public void onSuccess(String response) {
            try {
                // Rewrites each '%' not followed by two hex digits as "%25", so URLDecoder turns
                // it back into a plain '%' instead of throwing; e.g. "50% off" becomes "50%25 off"
                // and decodes to "50% off", while "%41" is left to decode to "A".
                response = response.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                String data = URLDecoder.decode(response, "UTF-8");
                JSONObject jsonObject = new JSONObject(data);
                int code = jsonObject.getInt(RESPONSE_KEY_CODE);
                if (code != RESPONSE_SUCCESS_CODE) {
                    mCallback.onFail(code, jsonObject.optString(RESPONSE_KEY_MESSAGE));
                } else {
                    // optLong gives 0 when "time" is absent.
                    long timestamp = jsonObject.optLong(RESPONSE_KEY_TIMESTAMP);
                    // Removing the status keys leaves only the payload fields in the object passed
                    // to onSuccess, including "time".
                    jsonObject.remove(RESPONSE_KEY_CODE);
                    jsonObject.remove(RESPONSE_KEY_MESSAGE);
                    mCallback.onSuccess(timestamp, jsonObject);
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is guaranteed, so this branch is not expected to run; no Callback
                // method is called from it.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                mCallback.onFail(-1, "error response data");
            }

        }

        @Override
        public void onFail(int responseCode, String response) {
            System.out.println("FaqConfig 网络错误" + responseCode + ":" + response);
            mCallback.onFail(responseCode, response);
        }
    };

    public interface Callback {

        public void onSuccess(long timestamp, JSONObject jsonObject);

        public void onFail(int code, String data);
    }
}
