/*
 * Performs blocking HTTP GET and POST calls with HttpURLConnection and reports the outcome through
 * an HttpListener before returning. getHttpConnection builds the connection with timeouts, JSON
 * headers, optional extra headers and, through getProxy, an HTTP proxy when DeviceUtils reports a
 * CMWAP network. post and get read the whole body into memory, then check the status: 200 goes to
 * onSuccess with the body, any other status goes to onFail with the status and reason phrase, and
 * an IOException goes to onFail with -1. The response fields are per-instance state overwritten on
 * every call.
 */
package com.renvanex.cs.net;

import android.content.Context;
import android.os.Build;

import com.renvanex.cs.common.DeviceUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

public class HttpHelper {
    public static final int HTTP_GET = 1;
    public static final int HTTP_POST = 2;

    /**
     * Connect timeout in milliseconds (15 s); the next constant is the read timeout (25 s).
     */
    public static final int HTTP_REQ_LIMIT_TIME = 15000;
    public static final int HTTP_RES_LIMIT_TIME = 25000;

    /**
     * Read buffer of 51200 bytes; the body is gathered in a ByteArrayOutputStream, so larger
     * bodies just take more reads.
     */
    public static final int OPTIMIZE_SIZE = 1024 * 50;

    /**
     * Fixed once at class load; it selects how getProxy reads the proxy settings.
     */
    private static final boolean IS_ICS_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    private Context context;
    private int responseCode; // 返回的code值，若>=400，则返回的错误信息不是有效数据，而是返回的错误的描述信息。
    private String responseMsg;
    private String response;

    public HttpHelper(Context context) {
        this.context = context;
    }

    /**
     * Only opens and configures the connection; nothing is sent until a stream or the status is
     * requested. For GET, only timeouts and headers are set, and the default request method
     * applies.
     */
    public HttpURLConnection getHttpConnection(String url,
            HashMap<String, String> httpParams, int method) throws IOException {

        URL httpUrl = new URL(url);

        Proxy proxy = getProxy();
        HttpURLConnection conn;
        // With no proxy the connection follows the platform's default routing.
        if (proxy == null) {
            conn = (HttpURLConnection) httpUrl.openConnection();
        } else {
            conn = (HttpURLConnection) httpUrl.openConnection(proxy);
        }

        if (method == HTTP_POST) {
            // 设置允许输出
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Post 请求不能使用缓存
            conn.setUseCaches(false);
        }

        conn.setConnectTimeout(HTTP_REQ_LIMIT_TIME);
        conn.setReadTimeout(HTTP_RES_LIMIT_TIME);

        // Every request, GET included, is labelled as JSON in UTF-8.
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "application/json");

        Iterator<String> it;
        String keyStr;

        // Caller headers are applied last, so a key such as "Content-Type" overrides the defaults
        // above.
        if (httpParams != null) {

            it = httpParams.keySet().iterator();
            while (it.hasNext()) {
                keyStr = it.next();
                conn.setRequestProperty(keyStr, httpParams.get(keyStr));
            }
        }
        return conn;
    }

    /**
     * The listener is called at most once and synchronously, before this method returns; content
     * must be non-null, since getBytes is called on it.
     */
    public void post(String url, HashMap<String, String> paramsHash,
            String content, HttpListener listener) {
        HttpURLConnection conn = null;
        DataOutputStream os = null;
        BufferedInputStream bis = null;
        try {
            // 建立http连接
            conn = getHttpConnection(url, paramsHash, HTTP_POST);
            os = new DataOutputStream(new BufferedOutputStream(
                    conn.getOutputStream()));

            // The body is always encoded as UTF-8, matching the Charset header.
            byte[] data = content.getBytes("UTF-8");
            os.write(data);
            os.flush();

            // Opening the input stream sends the request and waits for the reply; for statuses of
            // 400 or above HttpURLConnection throws here, so such replies reach the listener as -1
            // through the IOException branch.
            bis = new BufferedInputStream(conn.getInputStream());
            byte[] buffer = new byte[OPTIMIZE_SIZE];

            int count = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((count = bis.read(buffer)) != -1) {
                baos.write(buffer, 0, count);
            } // end while
            // The status is read only after the body has been drained, so non-200 codes below 400
            // also pass through the full read first.
            responseCode = conn.getResponseCode();
            responseMsg = conn.getResponseMessage();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    // Converted with the platform default charset.
                    response = baos.toString();
                    listener.onSuccess(response);
                    break;
                default:
                    listener.onFail(responseCode, responseMsg);
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            listener.onFail(-1, "网络错误");
        } finally {
            // Streams are closed before disconnect; a failure while closing is only logged, since
            // the listener has already been called.
            try {
                if (os != null) {
                    os.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as post without a request body: the connection keeps its default GET method, and
     * the listener is called once before returning.
     */
    public void get(String url, HashMap<String, String> paramsHash,
            HttpListener listener) {

        HttpURLConnection conn = null;
        BufferedInputStream bis = null;
        try {
            // 建立http连接
            conn = getHttpConnection(url, paramsHash, HTTP_GET);

            bis = new BufferedInputStream(conn.getInputStream());
            byte[] buffer = new byte[OPTIMIZE_SIZE];

            int count = -1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((count = bis.read(buffer)) != -1) {
                baos.write(buffer, 0, count);
            }
            responseCode = conn.getResponseCode();
            responseMsg = conn.getResponseMessage();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    response = baos.toString();
                    listener.onSuccess(response);
                    break;
                default:
                    listener.onFail(responseCode, responseMsg);
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            listener.onFail(-1, "网络错误");
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null, meaning a direct connection, unless DeviceUtils reports a CMWAP network and
     * both a host and a port are known.
     */
    public Proxy getProxy() {

        Proxy proxy = null;
        if (DeviceUtils.isCmwapNet(context)) {
            String proxyHost;
            int port;
            // Newer systems expose the proxy through JVM properties; older ones are read through
            // android.net.Proxy.
            if (IS_ICS_OR_LATER) {
                proxyHost = System.getProperty("http.proxyHost");
                String portStr = System.getProperty("http.proxyPort");
                // A missing port property becomes -1, which makes the check below skip the proxy.
                if (portStr == null) {
                    portStr = "-1";
                }

                port = Integer.parseInt(portStr);
            } else {
                proxyHost = android.net.Proxy.getHost(context);
                port = android.net.Proxy.getPort(context);
            }
            if (proxyHost != null && port != -1) {
                SocketAddress sAddress = new InetSocketAddress(proxyHost,
                        port);
                proxy = new Proxy(Proxy.Type.HTTP, sAddress);
            }
        }
        return proxy;
    }
}
