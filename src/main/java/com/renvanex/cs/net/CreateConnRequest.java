/*
 * Asks the server to open a connection for a client, sending client id, nickname, a timestamp and
 * the queue id from ToolUtils. The reply yields a queue length and a request id for the Callback.
 * As with the other requests here, HttpHelper runs synchronously, so the Callback is invoked on
 * the calling thread before doRequestSync returns.
 */
package com.renvanex.cs.net;

import android.content.Context;
import android.text.TextUtils;

import com.renvanex.cs.common.ToolUtils;
import com.renvanex.cs.utils.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateConnRequest {
    private Context mContext;
    private String mClientId;
    private String mNickname;

    private Callback mCallback;
    private String mContent;

    private static final String RESPONSE_KEY_CODE = "result";
    private static final String RESPONSE_KEY_QUEUELENGTH = "queueLength";
    private static final String RESPONSE_KEY_REQUESTID = "requestId";
    private static final String RESPONSE_KEY_MSG = "message";
    /**
     * "result" must be 1 for success; the queue length and request id are read only in that case.
     */
    private static final int RESPONSE_SUCCESS_CODE = 1;

    public CreateConnRequest(Context context, Callback callback, String clientId, String nickname) {
        mContext = context;
        mCallback = callback;
        mClientId = clientId;
        mNickname = nickname;

        // TextUtils.isEmpty treats null and "" alike, so both fall back to the fixed anonymous
        // nickname.
        if (TextUtils.isEmpty(mNickname)) {
            mNickname = "匿名用户";
        }
    }

    public void doRequestSync() {
        JSONObject jsonObject = new JSONObject();
        // Any JSONException from these puts is logged and the body is sent with whatever fields
        // were added before it.
        try {
            jsonObject.put("clientId", mClientId);
            jsonObject.put("nickname", mNickname);
            jsonObject.put("time", TimeUtils.getTimeStamps());
            // The queue id is read from the context each time the request is sent, not when the
            // request object is built.
            jsonObject.put("queueId", ToolUtils.getQueueId(mContext));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mContent = jsonObject.toString();

        System.out.println("CreateConRequest request is " + mContent);
        HttpHelper httpHelper = new HttpHelper(mContext);
        httpHelper.post("http://cs.example:8003/kefu/createcon/", null,
                mContent, listener);
    }

    private HttpListener listener = new HttpListener() {

        @Override
        public void onSuccess(String response) {
            try {
                System.out.println("CreateConRequest response is " + response);
                // The raw reply is percent-decoded before parsing; a malformed escape throws
                // IllegalArgumentException and is reported as -1 with "error response data".
                String data = URLDecoder.decode(response, "UTF-8");
                JSONObject jsonObject = new JSONObject(data);
                int code = jsonObject.getInt(RESPONSE_KEY_CODE);
                if (code != RESPONSE_SUCCESS_CODE) {
                    mCallback.onFail(code, jsonObject.optString(RESPONSE_KEY_MSG));
                } else {
                    // optInt and optString do not throw: a missing queue length gives 0 and a
                    // missing request id gives an empty string, both still delivered through
                    // onSuccess.
                    int queueLength = jsonObject.optInt(RESPONSE_KEY_QUEUELENGTH);
                    String requestId = jsonObject.optString(RESPONSE_KEY_REQUESTID);
                    mCallback.onSuccess(queueLength, requestId);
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
            System.out.println("CreateConRequest 网络错误" + responseCode + ":" + response);
            mCallback.onFail(responseCode, response);
        }
    };

    public interface Callback {

        public void onSuccess(int queueLength, String requestId);

        public void onFail(int code, String data);
    }
}
