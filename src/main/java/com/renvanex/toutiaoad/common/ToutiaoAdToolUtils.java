/*
 * Provides static helpers for the ad views. Two routines with the same body switch an Activity's
 * window to immersive full-screen mode. getMetaData reads a value from the app manifest's
 * meta-data as text. For every key except the two main-activity keys, it keeps only the part
 * before the first 'x', so a missing or empty value comes back as an empty string.
 */
package com.renvanex.toutiaoad.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.renvanex.ymnsdk.util.Logger;

public class ToutiaoAdToolUtils {

	/**
	 * 将activity切换为全屏模式并隐藏底部导航栏
	 **/
	public static void sysfunc_hide_BottomUIMenu(Activity thiz) {
		// API levels 12 to 18 get one setSystemUiVisibility call with View.GONE as the flag value,
		// 19 and above get immersive-sticky, fullscreen and hide-navigation together, and 11 or
		// below are left unchanged.
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
			// lower api
			View v = thiz.getWindow().getDecorView();
			v.setSystemUiVisibility(View.GONE);
		} else if (Build.VERSION.SDK_INT >= 19) {
			// for new api versions.
			View decorView = thiz.getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	public static String getMetaData(Context context, String key) {
		String msg = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			// Throws NullPointerException if the manifest has no meta-data block; a numeric value
			// is read as its text.
			Object value = appInfo.metaData.get(key);
			msg = value != null ? value.toString() : null;
		} catch (PackageManager.NameNotFoundException e) {
			// On this path msg stays null, and for ordinary keys getSplit then turns it into "".
			Logger.e("头条后台配置测试没有带x" + e.getMessage());
		}
		// 广告ID配置形如 IDx宽x高，只取ID部分
		if (!key.equals("BF_ACTIVITY_MAIN") && !key.equals("TOUTIAOAD_MAIN_ACTIVITY")) {
			// Example: "abc123x640x100" becomes "abc123"; BF_ACTIVITY_MAIN and
			// TOUTIAOAD_MAIN_ACTIVITY keep the whole value, which may be null.
			msg= getSplit(msg);
		}
		return msg;
	}

	private static String getSplit(String str){
		String strSplit="";
		// Null and empty input both yield "" rather than null.
		if (TextUtils.isEmpty(str)) {
			Logger.e("getSplit接到的字符串为空");
		}else{
			try {
				Logger.e("没有切割之前"+str);
				// A string with no 'x' comes back whole as element 0, and one starting with 'x'
				// yields "".
				String[] split = str.split("x");
				Logger.e("没有切割之后"+split[0]);
				strSplit=split[0];
			}catch (Exception e){
				Logger.e("getSplit"+e.getMessage());
			}
		}
		return strSplit;
	}
	
	
	
	/**
	 * 将activity切换为全屏模式并隐藏底部导航栏
	 **/
	public static void hide_BottomUIMenu(Activity thiz) {
		// Behaves exactly like sysfunc_hide_BottomUIMenu, with the same API-level branches.
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
			// lower api
			View v = thiz.getWindow().getDecorView();
			v.setSystemUiVisibility(View.GONE);
		} else if (Build.VERSION.SDK_INT >= 19) {
			// for new api versions.
			View decorView = thiz.getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	

	

}
