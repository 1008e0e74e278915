/*
 * Reads the app id, update URL, report URL, channel, environment and engine version from a JSON
 * asset once, on first getInstance. Every field starts as "" and stays "" when the asset is
 * missing or unparsable, and optString also gives "" for absent keys. A list of update URLs saved
 * in the private file FULLUPDATE overrides the asset's patch_url; one entry is picked at random
 * each time the singleton is built. getFinalUpdateUrl appends URL-encoded app and device values as
 * query parameters. Universe.getContext() must return a usable context before the first
 * getInstance.
 */
package com.renvanex.libuniverse;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Lazy singleton holding the values read from the renvanex.data asset; getInstance is not
 * synchronized.
 */
public class Config {

    private static final String FILENAME = "renvanex.data";
    private static final String UPDATE_URL_FILENAME = "FULLUPDATE";

    private static Config INSTANCE = null;

    public static final Config getInstance() {
        if (INSTANCE == null)
            INSTANCE = new Config();

        return INSTANCE;
    }

    private String mAppId;
    private String mUpdateUrl;
    private String mReportUrl;
    private String mChannel;
    private String mEnv;
    private String mEngineVer;

    private Config() {
        mAppId = "";
        mUpdateUrl = "";
        mReportUrl = "";
        mChannel = "";
        mEnv = "";
        mEngineVer = "";

        JSONObject obj = readJson();
        if (obj == null) {
            return;
        }
        mAppId = obj.optString("appid");
        // The saved URL list takes precedence; patch_url is used only when the file is absent,
        // empty or not a usable array.
        mUpdateUrl = readFromFile();
        if (mUpdateUrl.isEmpty()) {
            mUpdateUrl = obj.optString("patch_url");
        }
        mReportUrl = obj.optString("monitor_url");
        mChannel = obj.optString("channel");
        mEnv = obj.optString("env");
        mEngineVer = obj.optString("engine_ver");
    }

    /**
     * Both IOException and JSONException end in null, and the constructor then keeps all fields as
     * "".
     */
    private JSONObject readJson() {
        AssetManager am = Universe.getContext().getAssets();

        InputStream fin = null;
        try {
            fin = am.open(FILENAME);

            // Read the entire asset into a local byte buffer.
            int size = fin.available();
            byte[] buffer = new byte[size];
            // Relies on available() and a single read returning the whole asset.
            fin.read(buffer);
            fin.close();

            // Convert the buffer into a string.
            String text = new String(buffer);
            // extract json obj
            return (JSONObject) new JSONTokener(text).nextValue();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getUpdateUrl() {
        return mUpdateUrl;
    }

    public String getReportUrl() {
        return mReportUrl;
    }

    public String getChannel() {
        return mChannel;
    }

    public String getEnv() {
        return mEnv;
    }

    public String getEngineVer() {
        return mEngineVer;
    }

    /**
     * A null or empty list is ignored. The whole list is persisted, but this process uses its
     * first element, while the next instance picks one at random.
     */
    public void setNewUpdateUrl(ArrayList<String> array) {
        if (array != null && array.size() > 0) {
            writeToFile(array);
            mUpdateUrl = array.get(0);
        }
    }

    /**
     * Returns "" when the file is missing (the open throws and is caught), empty, or not a
     * non-empty JSON array. A cast failure is caught by the generic catch as well.
     */
    private String readFromFile() {
        String ret = "";

        try {
            FileInputStream inputStream = Universe.getContext().openFileInput(UPDATE_URL_FILENAME);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String receiveString;
            StringBuilder stringBuilder = new StringBuilder();

            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
                // Lines are joined with newlines, which the JSON tokenizer treats as whitespace.
                stringBuilder.append("\n");
            }

            bufferedReader.close();
            inputStream.close();
            ret = stringBuilder.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (ret.length() == 0) {
            return "";
        }

        JSONTokener jsonParser = new JSONTokener(ret);
        try {
            JSONArray v = (JSONArray) jsonParser.nextValue();
            ArrayList<String> array = new ArrayList<>();
            int length = v.length();
            if (length == 0) {
                return "";
            }

            for (int i =0; i < length; ++i) {
                array.add(v.getString(i));
            }

            // Shuffling and taking the first element picks one saved URL at random: for ["a","b"]
            // either may be returned.
            Collections.shuffle(array);
            return array.get(0);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private void writeToFile(ArrayList<String> array) {
        JSONArray urls = new JSONArray(array);
        String data = urls.toString();

        try {
            // MODE_PRIVATE replaces any earlier list rather than appending to it.
            FileOutputStream fos = Universe.getContext().openFileOutput(UPDATE_URL_FILENAME, Context.MODE_PRIVATE);
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces
     * updateUrl?env=..&appid=..&channel=..&version=..&ip=..&device_code=..&os=..&hardware=.., with
     * each value URL-encoded as UTF-8.
     */
    public static String getFinalUpdateUrl() {
        Config s = Config.getInstance();
        StringBuilder sbUrl = new StringBuilder();

        sbUrl.append(s.getUpdateUrl());
        sbUrl.append("?");
        try {
            sbUrl.append("env=");
            sbUrl.append(URLEncoder.encode(s.getEnv(), "UTF-8"));
            sbUrl.append("&appid=");
            sbUrl.append(URLEncoder.encode(s.getAppId(), "UTF-8"));
            sbUrl.append("&channel=");
            sbUrl.append(URLEncoder.encode(s.getChannel(), "UTF-8"));
            String ver = "";
            Context ctx = Universe.getContext();
            try {
                // If the package is not found, version is sent as an empty value rather than
                // failing.
                ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            sbUrl.append("&version=");
            sbUrl.append(URLEncoder.encode(ver, "UTF-8"));
            sbUrl.append("&ip=");
            sbUrl.append(URLEncoder.encode(Device.getIp(), "UTF-8"));
            sbUrl.append("&device_code=");
            sbUrl.append(URLEncoder.encode(Device.getUUID(), "UTF-8"));
            sbUrl.append("&os=");
            sbUrl.append(URLEncoder.encode(Device.getOsName(), "UTF-8"));
            sbUrl.append("&hardware=");
            sbUrl.append(URLEncoder.encode(Device.getDeviceName(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Any encoding failure discards the whole URL and returns "".
            return "";
        }

        String retUrl = sbUrl.toString();
        Log.i("universe", "full update url = " + retUrl);
        return retUrl;
    }
}
