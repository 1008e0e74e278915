/*
 * Posts one update-result report per call as signed JSON to the configured report URL. getInstance
 * returns a single instance created lazily through a holder class. report gathers config, app
 * version, device details, status, error and timings, signs them with sign and posts them
 * synchronously, so the calling thread blocks until the response arrives. Nothing is sent when the
 * URL is empty or building the JSON fails, and network exceptions are printed and swallowed.
 */
package com.renvanex.libuniverse.appUpdate.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renvanex.libuniverse.Config;
import com.renvanex.libuniverse.Device;
import com.renvanex.libuniverse.Universe;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Repoter {
    /**
     * The JVM initializes this nested class on the first getInstance call, which gives lazy,
     * thread-safe creation without locking.
     */
    private static class RepoterHolder {
        private final static Repoter INSTANCE = new Repoter();
    }

    public static final Repoter getInstance() {
        return RepoterHolder.INSTANCE;
    }

    private Repoter() {
    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset as lowercase hex, 32
     * characters long, or an empty string if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Joins key=value pairs with & over the keys in ascending order, skips keys whose string value
     * is empty, appends a fixed suffix and returns its MD5. For example, {b:2, a:1, c:""} gives
     * a=1&b=2 followed by the suffix.
     */
    private static String sign(JSONObject json) {
        if (json == null) return "";

        List<String> keys = new ArrayList<>();
        Iterator<String> iter = json.keys();
        while(iter.hasNext()) keys.add(iter.next());
        Collections.sort(keys);

        boolean isFirst = true;
        StringBuilder strBuilder = new StringBuilder();

        for (int i = 0; i < keys.size(); ++i) {
            String key = keys.get(i);
            // optString renders numbers as text, for example type 2 becomes "2", and nested values
            // as their JSON text.
            String value = json.optString(key);
            if (value.isEmpty()) continue;

            if (isFirst) isFirst = false;
            else strBuilder.append("&");

            strBuilder.append(key);
            strBuilder.append("=");
            strBuilder.append(value);
        }
        strBuilder.append("&REPORT_SIGN_SECRET");
        String content = strBuilder.toString();
        return md5(content);
    }

    /**
     * cdnTime is sent as cost_time.cdn, and callers here pass the loader's total time.
     */
    public void report(int status, int errorCode, String errorMsg,
                       long totalTime, long apiTime, long cdnTime) {
        Config cfg = Config.getInstance();
        String reportUrl = cfg.getReportUrl();
        // An empty report URL turns reporting off entirely.
        if (reportUrl.isEmpty()) return;

        String content = "";
        JSONObject json = new JSONObject();
        try {
            json.put("type", 2);
            json.put("appid", cfg.getAppId());
            json.put("channel", cfg.getChannel());
            json.put("engine_ver", cfg.getEngineVer());
            Context ctx = Universe.getContext();
            String verName = "";
            try {
                PackageManager manager = ctx.getPackageManager();
                PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
                verName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            json.put("version", verName);
            json.put("ip", Device.getIp());
            json.put("device_code", Device.getUUID());
            json.put("os", Device.getOsName());
            json.put("hardware", Device.getDeviceName());
            json.put("net_env", Device.getNetEnvName());
            json.put("status", status);
            json.put("err_code", errorCode);
            json.put("err_msg", errorMsg);

            JSONObject costTime = new JSONObject();
            costTime.put("total", totalTime);
            costTime.put("api", apiTime);
            costTime.put("cdn", cdnTime);
            costTime.put("manifest", 0);
            // cost_time is stored as a JSON string, not a nested object, so it enters the
            // signature as text.
            json.put("cost_time", costTime.toString());

            // The timestamp is in seconds, and it is added before signing so that it is covered by
            // sign.
            String curStamp = String.valueOf(System.currentTimeMillis() / 1000);
            json.put("time", curStamp);
            // The signature is computed before the sign key exists, so it does not cover itself.
            json.put("sign", sign(json));
            content = json.toString();
            Log.i("universe", "Reporter Content = " + content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (content.isEmpty()) return;

        try {
            URL url = new URL(cfg.getReportUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            byte[] byteData = content.getBytes("UTF-8");
            // Fixed-length mode sends the exact UTF-8 byte count of the body.
            connection.setFixedLengthStreamingMode(byteData.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            OutputStream os = connection.getOutputStream();
            os.write(byteData);
            os.close();
            // Reading the response code completes the request, and this call blocks until the
            // server answers.
            int statusCode = connection.getResponseCode();
            // A non-200 response is only logged; there is no retry.
            if (statusCode != 200) {
                Log.e("universe", "Reporter Error: StatusCode = " + statusCode);
                return;
            }

            // The server's error header is read as an int, with 0 when it is absent or not
            // numeric.
            int serverErrorCode = connection.getHeaderFieldInt("X-Error-Code", 0);
            Log.i("universe", "Reporter: X-Error-Code = " + serverErrorCode);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
