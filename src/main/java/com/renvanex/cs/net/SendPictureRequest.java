/*
 * Uploads one image file as an encoded bitmap string inside a JSON body to the send-picture
 * endpoint and reports the server's verdict through Callback. doRequestSync builds the body by
 * hand. It derives the image name from the time and file path and the data prefix from the file
 * extension, then posts the body with the listener field through HttpHelper. The listener handles
 * the reply as the other requests do: result 1 calls onSuccess, and anything else calls onFail.
 */
package com.renvanex.cs.net;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvanex.cs.utils.BitmapUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SendPictureRequest {
	
	/**
	 * Each row pairs a lowercase extension with its data URI prefix; the first row whose extension
	 * ends the path wins.
	 */
	private static final String[][] MIME_TYPE = {
		{"jpeg", "data:image/jpeg;base64,"},
		{"jpg", "data:image/jpeg;base64,"},
		{"png", "data:image/png;base64,"},
	};
	
	private static final int RESPONSE_SUCCESS_CODE = 1;
	
	private static final String RESPONSE_KEY_CODE = "result";
	private static final String RESPONSE_KEY_MSG = "message";
	private Callback mCallback;
	
	private String mContent;
	
	private Context mContext;
	private String mClientId;
	private String mSessionId;
	private long mTime;
	private String mImgPath;
	
	public SendPictureRequest(Context context, Callback callback, String clientId, String sessionId, long time, String imgPath) {
		mContext = context;
		mCallback = callback;
		mClientId = clientId;
		mSessionId = sessionId;
		mTime = time;
		
		mImgPath = imgPath;
	}
	
	/**
	 * Returns the text between the last slash and the last dot, e.g. "/sdcard/a/pic.jpg" gives
	 * "pic"; when the last dot comes before the last slash, as in "/a.b/pic", the name runs to the
	 * end of the path and is again "pic".
	 */
	private String getFileName(String filePath) {
		int nPosStart = filePath.lastIndexOf('/') + 1;
		int nPosEnd = filePath.lastIndexOf('.');
		if (nPosEnd < nPosStart) {
			nPosEnd = filePath.length();
		}
		return filePath.substring(nPosStart, nPosEnd);
	}
	
	public void doRequestSync() {
		
		// String fields go through JSONObject.quote, so quotes and backslashes in them are
		// escaped; imgData is written between literal quotes without it.
		StringBuilder sbContent = new StringBuilder();
		sbContent.append("{");
		
		sbContent.append("\"clientId\":" + JSONObject.quote(mClientId) + ",");
		sbContent.append("\"sessionId\":" + JSONObject.quote(mSessionId) + ",");
		sbContent.append("\"time\":" + mTime + ",");
		
		// The time is put in front of the file name, e.g. time 1500 and "pic" give "1500pic".
		String imgName = mTime + getFileName(mImgPath);
		
		sbContent.append("\"imgName\":" + JSONObject.quote(imgName) + ",");
		
		// data URI prefix chosen by file extension
		StringBuilder sb = new StringBuilder();
		String path = mImgPath.toLowerCase();
		// A path with none of the listed extensions gets no prefix, and imgData then holds only
		// the bitmap string.
		for (int i = 0; i < MIME_TYPE.length; i++) {
			if (path.endsWith(MIME_TYPE[i][0])) {
				sb.append(MIME_TYPE[i][1]);
				break;
			}
		}
		// BitmapUtil is given the path and the arguments 240 and 320, and its result is turned
		// into the string that follows the prefix.
		Bitmap bmp = BitmapUtil.getSmallBitmap(mImgPath, 240, 320);
		sb.append(BitmapUtil.bitmapToString(bmp));
		
		sbContent.append("\"imgData\":\"" + sb.toString() + "\"");
		
		sbContent.append("}");
		mContent = sbContent.toString();
		
		System.out.println("SendPictureRequest request is " + mContent);
		HttpHelper httpHelper = new HttpHelper(mContext);
		httpHelper.post(NetConstant.URL_PUBLIC_SEND_PICTURE, null, mContent, listener);
	}

	private HttpListener listener = new HttpListener() {
		
		@Override
		public void onSuccess(String value) {
			try {
				System.out.println("SendPictureRequest response is " + value);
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
			System.out.println("SendPictureRequest 网络错误" + errorCode + ":" + errorMessage);
			mCallback.onFail(errorCode, errorMessage);
		}
	};
	
	public interface Callback {
		void onSuccess();
		
		void onFail(int errorCode, String errorMsg);
	}
}
