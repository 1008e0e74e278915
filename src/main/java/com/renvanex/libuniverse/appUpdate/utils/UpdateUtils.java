/*
 * Checks a remote endpoint for a newer build and then drives either a background download or an
 * install prompt. init must run first: it stores the update URL, starts ActionReceiverService and
 * UpdateService, and binds to UpdateService. checkUpdate fetches JSON on a worker thread, and
 * parseResult posts a message to a main-looper handler. That handler checks saved and service-held
 * patch status and then installs, downloads through the service, or builds a DownloadActivity. The
 * worker thread, the handler and the dialog callbacks share updateServiceBinder, mStartTime and
 * mApiTime, and onDestroy unbinds.
 */
package com.renvanex.libuniverse.appUpdate.utils;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.renvanex.libuniverse.Config;
import com.renvanex.libuniverse.appUpdate.apkpath.ApkUtils;
import com.renvanex.libuniverse.appUpdate.service.ActionReceiverService;
import com.renvanex.libuniverse.appUpdate.service.UpdateService;
import com.renvanex.libuniverse.appUpdate.service.UpdateServiceBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateUtils {
	private static final String TAG = "UpdateUtils";

	Context context = null;

	/**
	 * Created only in handler case 1 when no patch is ready, and read by showUpDateAlertDialog, so
	 * message 14 relies on that creation having happened.
	 */
	private DownloadActivity downloadActivity = null;

	/**
	 * Filled asynchronously by updateServiceConnection and cleared on disconnect, so every use
	 * checks for null, because a check result can arrive before binding completes.
	 */
	private UpdateServiceBinder updateServiceBinder = null;
	/**
	 * Stays empty until init sets it, so a checkUpdate before init fails when building the URL and
	 * is reported through the catch block.
	 */
	String checkURL = "";

	UpdateListener eventListener = null;

	/**
	 * Set when the check thread starts and passed, with mApiTime, to every report and to
	 * DownloadActivity.
	 */
	private long mStartTime = 0;
	/**
	 * Milliseconds from thread start to the response code, e.g. a start at 1000 and a response at
	 * 1350 gives 350.
	 */
	private long mApiTime = 0;

	/**
	 * 构造函数
	 * 
	 * @param c
	 *            上下文
	 * @param eventListener
	 *            update事件监听器
	 */
	public UpdateUtils(Context c, UpdateListener eventListener) {
		this.context = c;
		this.eventListener = eventListener;
	}

	/**
	 * 初始化
	 */
	public void init() {
		PackageManager manager = this.context.getPackageManager();
		String version = "";
		// If the package lookup fails, the trace is printed and version keeps its initial value.
		try {
			PackageInfo info = manager.getPackageInfo(this.context.getPackageName(), 0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		checkURL = Config.getFinalUpdateUrl();

		// Records the check URL under this build's version name in "checkURLInfo", and commit
		// writes it synchronously before the services start.
		SharedPreferences sharedPreferences = context.getSharedPreferences("checkURLInfo", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString(version, checkURL);
		editor.commit();

		startService(checkURL);
	}

	public void onDestroy() {
		stopService();
	}

	/**
	 * 检查更新
	 */
	public void checkUpdate() {
		// Runs on its own thread because Android rejects network I/O on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BufferedReader inputStream = null;
				mStartTime = System.currentTimeMillis();
				try {
					URL url = new URL(checkURL);
					HttpURLConnection conn = null;
					// Both branches end in an HttpURLConnection, and the protocol test only picks
					// the cast.
					if (url.getProtocol().toLowerCase().equals("https")) {
						conn = (HttpsURLConnection) url.openConnection();
					} else {
						conn = (HttpURLConnection) url.openConnection();
					}
					// Only the connect timeout (10 s) is set here.
					conn.setConnectTimeout(10000);
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
					conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
					conn.connect();
					int responseCode = conn.getResponseCode();
					mApiTime = System.currentTimeMillis() - mStartTime;

					if (responseCode == HttpURLConnection.HTTP_OK) {

						String result = "";
						inputStream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String line;
						// Lines are joined without separators, which the JSON parser accepts.
						while ((line = inputStream.readLine()) != null) {
							result += line;
						}

						// An empty 200 body is reported only when the X-Error-Code header holds a
						// nonzero value, and the header defaults to 0 when absent.
						if (result.length() <= 0) {
							int sErrorCode = conn.getHeaderFieldInt("X-Error-Code", 0);
							if (sErrorCode != 0) {
								// Network-stage failures pass 4 as the second report argument,
								// while parse errors pass 3, a missing patch passes 1 and bad JSON
								// fields pass 2.
								Repoter.getInstance().report(0, 4, "X-Error-Code = " + sErrorCode, System.currentTimeMillis() - mStartTime, mApiTime, 0);
							}
						} else {
							parseResult(result);
						}
					} else {
						Repoter.getInstance().report(0, 4, "response code = " + responseCode, System.currentTimeMillis() - mStartTime, mApiTime, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Catches everything on this thread, including a malformed URL, a timeout and
					// errors raised inside parseResult.
					Repoter.getInstance().report(0, 4, e.getMessage(), System.currentTimeMillis() - mStartTime, mApiTime, 0);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * 启动更新服务
	 * 
	 * @param checkURL 检查更新地址
	 */
	private void startService(String checkURL) {

		// 启动ActionReceiver Service、Local服务
		Intent actionReceiverServiceIntent = new Intent(context, ActionReceiverService.class);
		// ActionReceiverService is only started, while UpdateService is both started and bound so
		// it keeps running after unbindService.
		context.startService(actionReceiverServiceIntent);
		Intent intent = new Intent(context, UpdateService.class);
		intent.putExtra("checkURL", checkURL);
		context.startService(intent);
		context.bindService(intent, updateServiceConnection, Context.BIND_AUTO_CREATE);

	}

	/**
	 * 停止更新服务
	 */
	private void stopService() {
		// The connection field is assigned at construction, so this test always passes, and
		// unbinding without a prior bind from init throws IllegalArgumentException.
		if (updateServiceConnection != null) {
			context.unbindService(updateServiceConnection);
		}

	}

	/**
	 * 解析检查更新结果
	 * 
	 * @param result 结果
	 */
	void parseResult(String result) {
		Log.i(TAG, "result = " + result);
		if (result == null) {
			return;
		}

		if (result.length() > 0) {
			JSONTokener jsonTokener = new JSONTokener(result);
			JSONObject json = null;
			try {
				// A top-level value that is not a JSON object makes the cast throw, which is
				// reported like a syntax error.
				json = (JSONObject) jsonTokener.nextValue();
			} catch (Exception e) {
				e.printStackTrace();
				Repoter.getInstance().report(0, 3, "ERROR_ON_PARSE_JSON_ERROR", System.currentTimeMillis() - mStartTime, mApiTime, 0);
				return;
			}

			if (json == null) {
				Repoter.getInstance().report(0, 3, "ERROR_ON_PARSE_JSON_ERROR", System.currentTimeMillis() - mStartTime, mApiTime, 0);
				return;
			}

			try {
				// 更新新的api地址
				JSONArray apiUrls = json.optJSONArray("api_url");
				if (apiUrls != null && apiUrls.length() > 0) {
					ArrayList<String> urls = new ArrayList<String>();
					for (int i = 0; i < apiUrls.length(); i++) {
						urls.add(apiUrls.getString(i));
					}
					Config.getInstance().setNewUpdateUrl(urls);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}

			try {

				// 是否需要更新
				JSONArray patchURL = json.optJSONArray("patch_url");
				// A missing or empty patch_url means no update is offered, and nothing is
				// reported.
				if (patchURL == null || patchURL.length() == 0) {
					return;
				}
				int urlCount = patchURL.length();

				if (urlCount == 0) {
					Repoter.getInstance().report(0, 1, "ERROR_NOT_FIND_PATCH_URL", System.currentTimeMillis() - mStartTime, mApiTime, 0);
					return;
				}

				ArrayList<String> downloadURLList = new ArrayList<String>();
				for (int i = 0; i < urlCount; i++) {
					downloadURLList.add(patchURL.getString(i));
				}

				// version, size and update_type are required, so a missing one throws
				// JSONException, reported with category 2.
				String version = json.getString("version");
				int size = json.getInt("size");
				int updateType = json.getInt("update_type");

				// Stores the update type under the version in "UpdateType", including values other
				// than 0 and 1, which post no message.
				SharedPreferences sharedPreferences = context.getSharedPreferences("UpdateType", Context.MODE_PRIVATE);
				Editor editor = sharedPreferences.edit();
				editor.putInt(version, updateType);
				editor.commit();

				// Message.what copies the update type, and the message goes to the main-looper
				// handler because dialogs must be shown on the UI thread.
				if (updateType == 1) {
					if (updateUtilsHandler != null) {
						Message msg = new Message();
						msg.what = 1;
						msg.getData().putStringArrayList("downloadURL", downloadURLList);
						msg.getData().putString("version", version);
						updateUtilsHandler.sendMessage(msg);
					}
				} else if (updateType == 0) {
					if (updateUtilsHandler != null) {
						Message msg = new Message();
						msg.what = 0;
						msg.getData().putStringArrayList("downloadURL", downloadURLList);
						msg.getData().putString("version", version);
						updateUtilsHandler.sendMessage(msg);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Repoter.getInstance().report(0, 2, e.getMessage(), System.currentTimeMillis() - mStartTime, mApiTime, 0);
			}
		}
	}

	/**
	 * 显示更新AlertDialog
	 * 
	 * @param updateType 更新类型 
	 */
	private void showUpDateAlertDialog(int updateType) {
		// Picks a unit by size, e.g. 1572864 bytes gives "1.50M", 2048 gives "2.00K" and 500 gives
		// "500B".
		int totalSize = downloadActivity.getFileSize();
		String message;
		if (totalSize >= 1024 * 1024) {

			message = String.format("您的版本过低,需要进行资源更新,约%.2fM,即刻体验全新版本!", totalSize * 1.0 / (1024.0 * 1024.0));
		} else if (totalSize >= 1024) {

			message = String.format("您的版本过低,需要进行资源更新,约%.2fK,即刻体验全新版本!", totalSize * 1.0 / (1024.0));
		} else {
			message = String.format("您的版本过低,需要进行资源更新,约%dB,即刻体验全新版本!", totalSize);
		}

		// Only type 1 shows a prompt, and it cannot be cancelled, so its single button is the only
		// way out.
		if (updateType == 1) {
			new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton("省流量更新", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stops any download the service is running before DownloadActivity downloads
					// in this process.
					if (updateServiceBinder != null) {
						try {
							updateServiceBinder.stopDownloadFile();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					if (downloadActivity != null) {
						downloadActivity.download();
					}
				}
			}).show();
		}
	}

	/**
	 * 显示安装的AlertDialog
	 * 
	 * @param apkPath 补丁文件地址
	 * @param updateType 更新类型
	 */
	void showInstallAlertDialog(final String apkPath, final int updateType) {

		// Each install click launches the installer and then reopens the same dialog, so the
		// prompt returns if the user comes back without installing.
		if (updateType == 1) {
			new AlertDialog.Builder(context).setMessage("您的游戏版本过低！我们已经为您准备好了安装包，全新功能等你体验！").setCancelable(false).setPositiveButton("安装", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (eventListener != null) {
						// The listener gets 0 for install and, in the type 0 dialog, 1 for cancel.
						eventListener.onButtonClick(0);
					}
					ApkUtils.installApk(context, apkPath);
					showInstallAlertDialog(apkPath, updateType);

				}
			}).show();
		} else if (updateType == 0) {
			// Type 0 offers a way out: the positive button cancels and the negative button
			// installs.
			new AlertDialog.Builder(context).setMessage("您的游戏版本过低！我们已经为您准备好了安装包，全新功能等你体验！").setCancelable(false).setPositiveButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (eventListener != null) {
						eventListener.onButtonClick(1);
						
					}
				}
			}).setNegativeButton("安装", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (eventListener != null) {
						eventListener.onButtonClick(0);
					}
					ApkUtils.installApk(context, apkPath);
					showInstallAlertDialog(apkPath, updateType);
				}
			}).show();
		}

	}

	private ServiceConnection updateServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "服务连接成功：" + name.getClassName());
			// Turns the raw IBinder into the AIDL proxy used for download and status calls.
			updateServiceBinder = UpdateServiceBinder.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "服务终止：" + name.getClassName());
			updateServiceBinder = null;
		}
	};

	/**
	 * Bound to the main looper so parseResult can post from the worker thread and the dialogs open
	 * on the UI thread.
	 */
	private Handler updateUtilsHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				Log.i(TAG, "handleMessage what = UpdateConstants.WHAT_GENERAL_RENEWAL");
				ArrayList<String> downloadURL = msg.getData().getStringArrayList("downloadURL");
				String version = msg.getData().getString("version");

				SharedPreferences sharedPreferences = context.getSharedPreferences("HadPatchFile", Context.MODE_PRIVATE);
				// -4 stands for "no record": the local "HadPatchFile" value is read first, the
				// service's copy is asked only when that is not 1, and a final -4 skips the
				// listener callback.
				int result = sharedPreferences.getInt(version, -4);

				if (result != 1 && updateServiceBinder != null) {
					try {
						result = updateServiceBinder.getServiceLocalData("HadPatchFile", version);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				if (eventListener != null && result != -4) {
					eventListener.onPatchApkStatus(version, result);
				}

				// A status of 1 means a patch is ready, so the install dialog opens when ApkUtils
				// reports a non-empty path.
				if (result == 1) {
					String apkPath = ApkUtils.getDownLoadApkPath(context);
					if (apkPath != null && apkPath.length() > 0) {
						showInstallAlertDialog(apkPath, 0);
					}

				} else {
					// Otherwise the service downloads the URLs, and if it is not yet bound, this
					// check triggers nothing.
					if (updateServiceBinder != null) {
						try {
							updateServiceBinder.downloadFile(downloadURL.toArray(new String[0]), version);

						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case 1:
				// Same status lookup as case 0, but for update type 1, with a non-cancellable
				// install prompt.
				Log.i(TAG, "handleMessage what = UpdateConstants.WHAT_COMPULSORY_RENEWAL");
				ArrayList<String> downloadURL2 = msg.getData().getStringArrayList("downloadURL");
				String version2 = msg.getData().getString("version");

				SharedPreferences sharedPreferences2 = context.getSharedPreferences("HadPatchFile", Context.MODE_PRIVATE);
				int result2 = sharedPreferences2.getInt(version2, -4);

				if (result2 != 1 && updateServiceBinder != null) {
					try {
						result2 = updateServiceBinder.getServiceLocalData("HadPatchFile", version2);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}

				if (eventListener != null && result2 != -4) {
					eventListener.onPatchApkStatus(version2, result2);
				}

				if (result2 == 1) {
					String apkPath = ApkUtils.getDownLoadApkPath(context);
					if (apkPath != null && apkPath.length() > 0) {
						showInstallAlertDialog(apkPath, 1);
					}

				} else {
					// Type 1 downloads through DownloadActivity in this process, which receives
					// this handler, and case 14 later reads the file size from this instance.
					downloadActivity = new DownloadActivity(context, downloadURL2, version2, context.getFilesDir(), updateUtilsHandler, eventListener, mStartTime, mApiTime);
				}
				break;

			case 14:

				// Shows the size prompt for update type 1, using downloadActivity's file size.
				showUpDateAlertDialog(1);

				break;

			default:
				break;
			}
		}
	};
}
