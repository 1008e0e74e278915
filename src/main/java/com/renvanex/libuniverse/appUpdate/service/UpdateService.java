/*
 * Periodically checks a remote URL for app patches over Wi-Fi, then downloads and applies them.
 * onStartCommand stores the check URL and starts a timer. The connectivity receiver also reruns
 * the check when Wi-Fi returns. Each check runs on its own thread, parses the JSON reply in
 * parseResult, and posts message 13 to the handler. The handler either resumes a FileDownloader
 * whose URL list matches or builds a new one on a worker thread, and message 15 then starts it. On
 * success apkpath applies the file unless the stored status for that version in "HadPatchFile" is
 * already 1; bound clients drive the same path through the binder stub.
 */
package com.renvanex.libuniverse.appUpdate.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.renvanex.libuniverse.Config;
import com.renvanex.libuniverse.Universe;
import com.renvanex.libuniverse.appUpdate.apkpath.ApkUtils;
import com.renvanex.libuniverse.appUpdate.download.DownloadListener;
import com.renvanex.libuniverse.appUpdate.download.FileDownloader;
import com.renvanex.libuniverse.appUpdate.utils.Repoter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateService extends Service {

	private static final String TAG = "UpdateService";

	/**
	 * Shared across threads: assigned on the worker thread in downloadPathFile, read by the
	 * handler and binder calls, and set back to null after onSuccess so the next check builds a
	 * new downloader.
	 */
	private FileDownloader fileDownloader = null;
	private String checkURL = "";
	private Timer timer = null;
	private boolean stopDownloadFile = false;
	/**
	 * Set while a FileDownloader is being constructed so a second request cannot start another
	 * one; cleared by message 15 or when the constructor throws.
	 */
	private boolean creatingFileDownloader = false;
	/**
	 * Version of the current download; it is the key under which apkpath reads and writes the
	 * patch status.
	 */
	private String mVersion = "";
	private long mStartTime = 0;
	/**
	 * Both timings are set by checkUpdate and passed to every report, including reports from the
	 * download listener.
	 */
	private long mApiTime = 0;

	/**
	 * Created on the service's main thread, so handleMessage runs there and serialises the
	 * downloadPathFile calls that arrive from check threads.
	 */
	private Handler updateServiceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 13:
				ArrayList<String> downloadURL = msg.getData().getStringArrayList("downloadURL");
				String version = msg.getData().getString("version");
				// A client that called stopDownloadFile blocks downloads triggered by later checks
				// until it calls downloadFile, restartDownloadFile or unbinds.
				if(!stopDownloadFile) {
					downloadPathFile(downloadURL, version);
				}
				break;
			case 15:
				Log.i(TAG, "handleMessage  startDownload");
				// Clearing the flag here, once the constructor has returned, lets the next
				// downloadPathFile call go ahead.
				creatingFileDownloader = false;
				startDownload();
				break;
			default:
				break;
			}
		}
	};

	private DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void onSuccess() {
			Log.i(TAG, "onSuccess");
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The report is sent only when apkpath returns 1; the downloader is released
					// whatever the status.
					if(apkpath() == 1) {
						Repoter.getInstance().report(1, 0, "success", System.currentTimeMillis() - mStartTime, mApiTime, fileDownloader.getTotalTime());
					}
					fileDownloader = null;
				}
			}).start();
		}

		@Override
		public void onProgress(int downloadSize, int totalSize) {
			Log.i(TAG, "DownLoad Size = " + downloadSize + "/" + totalSize);
		}

		@Override
		public void onError(int errCode, String msg) {
			Log.i(TAG, "onError errCode = " + errCode + " msg = " + msg);
			Repoter.getInstance().report(0, errCode, msg, System.currentTimeMillis() - mStartTime, mApiTime, fileDownloader.getTotalTime());
		}
	};

	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any connectivity change triggers this, but only the Wi-Fi state decides between
			// stopping and checking again.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.i(TAG, "网络状态改变广播...");
				if (!checkWifiConnected()) {
					Log.i(TAG, "wifi断开...");
					stopDownload();
				} else {
					Log.i(TAG, "wifi连上...");
					// checkURL is still empty until onStartCommand runs, and checkUpdate ignores
					// empty URLs.
					checkUpdate(checkURL);
				}
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");
		stopDownloadFile = false;
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		if (connectionReceiver != null) {
			registerReceiver(connectionReceiver, filter);
		}
		Universe.setServiceContext(this);
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_REDELIVER_INTENT makes the system redeliver this intent after a restart, so the
		// extra is available again.
		checkURL = intent.getStringExtra("checkURL");
		// Only the first start creates the timer, so later start commands with another URL change
		// checkURL for the receiver but not the URL the timer uses.
		startCheckUpdateSchedule(checkURL);
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Exceptions here are swallowed, for example when unregistering a receiver that is not
		// registered.
		try {
			if (connectionReceiver != null) {
				unregisterReceiver(connectionReceiver);
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Exception e) {

		}
		Universe.setServiceContext(null);
		super.onDestroy();
	}

	private void startCheckUpdateSchedule(final String checkUrl) {
		if (timer == null) {
			timer = new Timer();
			// 定时器，延迟10分钟执行，然后每30分钟检测一次
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					checkUpdate(checkUrl);
				}
			}, 1000 * 60 * 10, 1000 * 60 * 30);
		}
	}

	public void startDownload() {
		// A download starts only when a downloader exists, Wi-Fi is up and the downloader reports
		// that it is not already downloading.
		if (fileDownloader != null && checkWifiConnected() && !fileDownloader.getIsDownLoad()) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					fileDownloader.startDownload();
				}
			}).start();
		}
	}

	public void stopDownload() {
		if (fileDownloader != null) {
			fileDownloader.stopDownload();
		}
	}

	/**
	 * Wi-Fi must be up and no downloader may be under construction, otherwise the request is
	 * dropped.
	 */
	public void downloadPathFile(final ArrayList<String> urls, String version) {
		if(checkWifiConnected() && !creatingFileDownloader) {
			// ArrayList.equals compares element by element in order, so ["a","b"] against
			// ["b","a"] counts as new and builds a fresh downloader.
			if(fileDownloader != null && urls.equals(fileDownloader.getDownloadURL())) {
				Log.i(TAG, "downloadPathFile  startDownload");
				startDownload();
			} else {
				// The old downloader is stopped before it is replaced.
				stopDownload();
				creatingFileDownloader = true;
				// Stored before the thread starts because both the constructor and apkpath read
				// it.
				mVersion = version;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							fileDownloader = new FileDownloader(UpdateService.this.getApplicationContext(), urls, UpdateService.this.getApplicationContext().getFilesDir(), downloadListener, mVersion);
							if (fileDownloader != null) {
								Message msg = new Message();
								msg.what = 15;
								updateServiceHandler.sendMessage(msg);
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Nothing is posted on failure, so the download stays idle until
							// another request arrives.
							creatingFileDownloader = false;
						}
					}
				}).start();
			}
		}
	}

	private void checkUpdate(final String checkUrl) {
		Log.i(TAG, "URL = " + checkUrl);
		// A null or empty URL is ignored; the request itself runs on a new thread because Android
		// forbids network calls on the main thread.
		if (checkUrl != null && checkUrl.length() > 0) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Wi-Fi is checked again inside the thread because the state may have changed
					// since the call.
					if (checkWifiConnected()) {
						BufferedReader inputStream = null;
						mStartTime = System.currentTimeMillis();
						try {
							URL url = new URL(checkUrl);
							HttpURLConnection conn = null;
							if (url.getProtocol().toLowerCase().equals("https")) {
								conn = (HttpsURLConnection) url.openConnection();
							} else {
								conn = (HttpURLConnection) url.openConnection();
							}
							conn.setConnectTimeout(10 * 1000);
							conn.setRequestMethod("GET");
							conn.setRequestProperty("Accept", "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
							conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
							conn.connect();
							int resCode = conn.getResponseCode();
							// This measures only the time until the response code arrives, not the
							// time spent reading the body.
							mApiTime = System.currentTimeMillis() - mStartTime;
							if (resCode == 200) {
								inputStream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
								String line = "";
								String result = "";
								// readLine drops the line breaks, so a multi-line body is joined
								// into one line before parsing.
								while ((line = inputStream.readLine()) != null) {
									result += line;
								}
								if(result.length() <= 0) {
									// An empty 200 body is reported only when the X-Error-Code
									// header holds a non-zero value, because 0 is the default.
									int serverErrorCode = conn.getHeaderFieldInt("X-Error-Code", 0);
									if(serverErrorCode != 0) {
										Repoter.getInstance().report(0, 4, "X-Error-Code = " + serverErrorCode, System.currentTimeMillis() - mStartTime, mApiTime, 0);
									}
								} else {
									parseResult(result);
								}
							} else {
								Repoter.getInstance().report(0, 4, "response code = " + resCode, System.currentTimeMillis() - mStartTime, mApiTime, 0);
							}
						} catch (Exception e) {
							e.printStackTrace();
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
				}
			}).start();
		}
	}

	/**
	 * Only the Wi-Fi network counts; a device on mobile data alone gives false.
	 */
	private boolean checkWifiConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetInfo != null && wifiNetInfo.isConnected()) {
			return (true);
		} else {
			return (false);
		}
	}

	private void parseResult(String result) {
		Log.i(TAG, "result = " + result);
		if(result != null && result.length() > 0) {
			JSONObject json = null;
			JSONTokener jsonParser = new JSONTokener(result);
			try {
				// A reply whose top-level value is not a JSON object fails the cast and returns
				// here without a report.
				json = (JSONObject) jsonParser.nextValue();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			if (json == null) {
				Repoter.getInstance().report(0, 3, "ERROR_ON_PARSE_JSON_ERROR", System.currentTimeMillis() - mStartTime, mApiTime, 0);
				return;
			}
			try {
				// api_url is optional; when present, its strings replace the update URLs kept in
				// Config.
				JSONArray newUpdateUrls = json.optJSONArray("api_url");
				if (newUpdateUrls != null && newUpdateUrls.length() > 0) {
					ArrayList<String> updateUrls = new ArrayList<String>();
					for (int i = 0; i < newUpdateUrls.length(); i++) {
						updateUrls.add(newUpdateUrls.getString(i));
					}
					Config.getInstance().setNewUpdateUrl(updateUrls);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			try {
				JSONArray jsonPatchUrls = json.optJSONArray("patch_url");
				// Without patch_url nothing is downloaded; with it, a missing version or
				// update_type throws JSONException and is reported with code 2.
				if (jsonPatchUrls != null && jsonPatchUrls.length() != 0) {
					int urlCount = jsonPatchUrls.length();
					if(urlCount == 0) {
						Repoter.getInstance().report(0, 1, "ERROR_NOT_FIND_PATCH_URL", System.currentTimeMillis() - mStartTime, mApiTime, 0);
						return;
					}
					ArrayList<String> patchUrls = new ArrayList<String>();
					for (int i = 0; i < urlCount; i++) {
						patchUrls.add(jsonPatchUrls.getString(i));
					}
					String updateVersion = json.getString("version");
					json.getInt("size");
					int updateType = json.getInt("update_type");
					
					SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("UpdateType", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// The type is stored per version string before the type filter, so types that
					// are not downloaded are recorded too.
					editor.putInt(updateVersion, updateType);
					editor.commit();
					
					// Only update types 0 and 1 go on to download.
					if(updateType != 1 && updateType != 0) {
						return;
					}
					
					Message msg = new Message();
					msg.what = 13;
					msg.getData().putStringArrayList("downloadURL", patchUrls);
					msg.getData().putString("version", updateVersion);
					updateServiceHandler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Repoter.getInstance().report(0, 2, e.getMessage(), System.currentTimeMillis() - mStartTime, mApiTime, 0);
			}
		}
	}
	
	private int apkpath() {
		// Returns -2 when there is no downloader or saved file; the -4 default marks a version
		// with no stored status.
		if(fileDownloader != null && fileDownloader.getSaveFile() != null) {
			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("HadPatchFile", Context.MODE_PRIVATE);
			int hadpatch = sharedPreferences.getInt(mVersion, -4);
			Log.i(TAG, " hadpatch = " + hadpatch);
			if(hadpatch == 1) {
				return 1;
			}
			// The result is stored whatever its value, so only a stored 1 skips applying the patch
			// again for that version.
			int status = ApkUtils.apkpath(getApplicationContext(), ApkUtils.getApkPath(getApplicationContext()), fileDownloader.getSaveFile().getAbsolutePath());
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(mVersion, status);
			editor.commit();
			return status;
		} else {
			return -2;
		}
	}

	/**
	 * Binder calls arrive on binder threads and call downloadPathFile directly rather than going
	 * through the handler.
	 */
	private final UpdateServiceBinder.Stub mBinder = new UpdateServiceBinder.Stub() {

		@Override
		public void downloadFile(String[] urls, String version) throws RemoteException {
			stopDownloadFile = false;
			// Converted to an ArrayList so the equals check in downloadPathFile can match a
			// downloader's existing URL list.
			ArrayList<String> urlList = new ArrayList<String>(Arrays.asList(urls));
			downloadPathFile(urlList, version);
		}

		@Override
		public void restartDownloadFile() throws RemoteException {
			stopDownloadFile = false;
			startDownload();
		}

		@Override
		public void stopDownloadFile() throws RemoteException {
			stopDownloadFile = true;
			stopDownload();
		}

		@Override
		public int getServiceLocalData(String filename, String key) throws RemoteException {
			SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("HadPatchFile",
					Context.MODE_PRIVATE);
			// Reads the same "HadPatchFile" preferences that apkpath writes, returning -4 when the
			// key has no stored value.
			return sharedPreferences.getInt(key, -4);
		}

	};
}
