/*
 * Downloads an app update and runs the dialogs around it. The constructor registers a connectivity
 * receiver. It then builds a FileDownloader on a background thread, records the bytes already
 * present, and sends message 14 to the caller's handler. download() shows a progress dialog and
 * starts the loader on another thread. Loader callbacks post numbered messages to a main-looper
 * handler, which updates progress or, on success or error, applies the file through
 * ApkUtils.apkpath on a worker thread and caches the result per version. A status of 1 leads to
 * install; other outcomes notify the listener, report to Repoter and show a dialog whose button
 * exits the process.
 */
package com.renvanex.libuniverse.appUpdate.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.renvanex.libuniverse.appUpdate.apkpath.ApkUtils;
import com.renvanex.libuniverse.appUpdate.download.DownloadListener;
import com.renvanex.libuniverse.appUpdate.download.FileDownloader;

import java.io.File;
import java.util.ArrayList;

public class DownloadActivity {
	private static final String TAG="DownloadActivity";
	private Context context=null;
	private FileDownloader loader=null;
	/**
	 * Bytes the loader already had when it was created; later sizes subtract it so progress covers
	 * only this session. Stays 0 if creating the loader fails.
	 */
	private int hadDownLoadSize=0;
	private ProgressDialog progressDialog=null;
	private UpdateListener eventListener=null;
	/**
	 * The no-network dialog being tracked; null means none, and the receiver checks it so that
	 * repeated broadcasts do not stack dialogs.
	 */
	private  AlertDialog  newDialog=null;
	private String downloadVersion=null;
	/**
	 * Elapsed time for reports is computed as now minus this start time.
	 */
	private long mStartTime;
	private long mApiTime;
	
	/**
	 * Work starts at construction, but loader is assigned on another thread, so it may still be
	 * null when download() or the size getters run. Field initializers run before this body, so
	 * handler, downloadListener and mReceiver already exist here.
	 */
	public DownloadActivity(Context ctx,ArrayList<String> downUrl,String version,
			File savePath,final Handler updateUtilsHandler,
			UpdateListener eventListener,long startTime,long apiTime){
		context=ctx;
		this.eventListener=eventListener;
		this.downloadVersion=version;
		mStartTime = startTime;
		mApiTime = apiTime;
		// watch for connectivity changes while downloading
        IntentFilter mFilter = new IntentFilter();  
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);  
        context.registerReceiver(mReceiver, mFilter);
		
		class DownLoadRun implements Runnable{
			public DownLoadRun(){
			
			}
			
			@Override
			public void run() {
				try{
					// Any exception while building the loader posts 11; with loader still null,
					// that branch shows the exit dialog.
					loader=new FileDownloader(context,downUrl,savePath,downloadListener,version);
					
					if(loader != null)
					{
						hadDownLoadSize=loader.getDownLoadSize();
						Message msg=new Message();
						// Code 14 goes to the caller-supplied handler, not to this class's
						// handler, after hadDownLoadSize has been set.
						msg.what=14;
						updateUtilsHandler.sendMessage(msg);
					}
					
				}catch(Exception ex){
					handler.sendEmptyMessage(11);
				}
			}	
		}
		
		new Thread(new DownLoadRun()).start();
		
	}
	
	/**
	 * Bytes left to fetch this session, for example a total of 5000 with 2000 already present
	 * gives 3000. If the total is not larger, it returns 1, never 0; it returns -1 while loader is
	 * unset.
	 */
	public int getFileSize(){
		if(loader==null)return -1;
		return loader.getFileSize()>hadDownLoadSize?(loader.getFileSize()-hadDownLoadSize):1;
	}
	
	/**
	 * Bytes fetched this session, for example 3500 counted with 2000 at start gives 1500. If the
	 * count has not passed the start value, the raw count is returned.
	 */
	public int getDownLoadSize(){
		if(loader==null)return -1;
		return loader.getDownLoadSize()>hadDownLoadSize?(loader.getDownLoadSize()-hadDownLoadSize):loader.getDownLoadSize();
	}
	
	/**
	 * A non-cancellable dialog that the receiver shows when no network is active. The negative
	 * button opens the system Settings screen, and the positive button only dismisses it.
	 */
	private void showAlertDialog(){
       newDialog = new AlertDialog.Builder(context)
		       .setMessage("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u6b63\u5e38?")
		       .setCancelable(false)
		       .setPositiveButton("\u53d6\u6d88",null)
		       .setNegativeButton("\u8bbe\u7f6e", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					context.startActivity(intent);
				}
			   
		       }).show();
		
	}
	
	/**
	 * Runs on the main looper so dialogs can be updated from callbacks and threads off the UI
	 * thread. Codes used are 10, 11 and 12 from the download, and 1 and -2 from the patch step.
	 */
	private Handler handler=new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg){
			switch(msg.what){
			// a download error, or a loader that could not be made or started, ends like a
			// download whose file is not whole
			case 11:
			case 10:
				 // Unregister once and null the field, because a second 10 or 11 would otherwise
				 // unregister twice, which Android rejects with an exception.
				 if(mReceiver != null)
	            { 
			       context.unregisterReceiver(mReceiver); 
				   mReceiver = null;
			    }
				
				// With no loader or no saved file, there is nothing to apply, so the exit dialog
				// is shown.
				if(loader==null||loader.getSaveFile()==null){
					showAlertDialog("\u8bf6\u5440,\u4e0b\u8f7d\u8fc7\u7a0b\u4e2d\u9047\u5230\u4e86\u70b9\u5c0f\u95ee\u9898, \u8bf7\u9000\u51fa\u5e94\u7528\u91cd\u65b0\u4e0b\u8f7d.");
				}else{
					 // File work runs off the main thread, and its outcome comes back as message 1
					 // or -2.
					 new Thread(new Runnable(){

						@Override
						public void run() {
							try{
								
								SharedPreferences sharedPreferences = context.getSharedPreferences("HadPatchFile", 
										Context.MODE_PRIVATE); 
								
								// This is the status cached for this version, with -4 when none is
								// stored. A cached 1 skips apkpath and goes straight to install.
								int hadpatch=sharedPreferences.getInt(downloadVersion, -4);
								
								if(hadpatch==1){
									Message msg=new Message();
									msg.what=1;
									msg.getData().putInt("status", hadpatch);
									handler.sendMessage(msg);
								}
								else{
									// The status is committed under the version before it is acted
									// on, so a later run reuses only a 1; any other value is
									// replaced on the next attempt.
									int status=ApkUtils.apkpath(context, ApkUtils.getApkPath(context),loader.getSaveFile().getAbsolutePath());

									SharedPreferences.Editor editor = sharedPreferences.edit(); 							  						
									editor.putInt(downloadVersion,status);
									editor.commit(); 
									
									if(status==1){
									   Message msg=new Message();
									   msg.what=1;
									   msg.getData().putInt("status", status);
									   handler.sendMessage(msg);
									}else{
										Message msg=new Message();
										msg.what=-2;
										msg.getData().putInt("status", status);
										handler.sendMessage(msg);

										// A failed patch is reported as status 0 with code 6, plus
										// elapsed, api and loader times.
										Repoter.getInstance().report(0, 6, "status = " + status, System.currentTimeMillis() - mStartTime, 
												mApiTime, loader.getTotalTime());
									}
								}
							}catch(Exception ex){
								// Any exception, including one from apkpath, takes the same -2
								// path as a failed status.
								Message msg=new Message();
								msg.what=-2;
								msg.getData().putInt("status", -2);
								Repoter.getInstance().report(0, 6, ex.getMessage(), System.currentTimeMillis() - mStartTime, 
										mApiTime, loader.getTotalTime());
								handler.sendMessage(msg);
							}
						}
						 
					 }).start();
					
				}
				
	
				break;
			case -2:
				int status=msg.getData().getInt("status",-2);
				// The listener receives the failing status before the exit dialog appears.
				if(eventListener!=null){
				  eventListener.onPatchApkStatus(downloadVersion, status);
				}
				
				showAlertDialog("\u8bf6\u5440,\u4e0b\u8f7d\u8fc7\u7a0b\u4e2d\u9047\u5230\u4e86\u70b9\u5c0f\u95ee\u9898, \u8bf7\u9000\u51fa\u5e94\u7528\u91cd\u65b0\u4e0b\u8f7d.");
				break;
			case 1:
				int tempstatus=msg.getData().getInt("status",1);
				
				// On success, the listener gets onButtonClick(0) and the status, the success is
				// reported, install is launched and the install prompt is shown.
				if(eventListener!=null){
					eventListener.onButtonClick(0);
				    eventListener.onPatchApkStatus(downloadVersion, tempstatus);
				}
				
				if(progressDialog!=null){
					String str=null;
					// Both values come from getFileSize, so the bar ends at 100, for example
					// 3000/3000 gives 100.
					int downsize=getFileSize();
					int totalSize=getFileSize();
					int progress=(int)((downsize*1.0) / (totalSize*1.0)*100);	
					// Sizes of at least 1 MiB show in M, sizes of at least 1 KiB show in K, and
					// smaller ones show in bytes; for example, 2621440 shows as 2.50M/2.50M.
					if(totalSize>=1024*1024){
						 str=String.format("%.2fM/%.2fM",(downsize*1.0)/(1024*1024),(totalSize*1.0)/(1024*1024));
					}
					else if(totalSize>=1024){
						 str=String.format("%.2fK/%.2fK",(downsize*1.0)/(1024),(totalSize*1.0)/(1024));
					}
					else {
						 str=String.format("%dB/%dB",downsize,totalSize);
					}
					progressDialog.setMessage(str);
					progressDialog.setProgress(progress);
				}
				
				Repoter.getInstance().report(1, 0, "success", System.currentTimeMillis() - mStartTime, 
						mApiTime, loader.getTotalTime());
				
				ApkUtils.installApk(context, ApkUtils.getApkPath(context));
				showInstallAlertDialog(ApkUtils.getApkPath(context));
				break;
			case 12:
				// These values come from onProgress and are already offset by hadDownLoadSize plus
				// 1.
				int downsize=msg.getData().getInt("downloadSize",0);
				int  totalSize=msg.getData().getInt("totalSize",0);
				
				// hold back 1% of the total from the displayed progress
				double tempDownsize;
				// For example, with a total of 10000, a count of 3000 shows 2900 and 29%, and
				// anything below 100 shows 0. A full count shows 99%, so 100 is reached only
				// through message 1.
				if (downsize * 1.0 >= totalSize * 0.01)
					tempDownsize=downsize * 1.0 - totalSize * 0.01;
				else
					tempDownsize=0.0;
				
				String str=null;
				int progress=(int)(tempDownsize / (totalSize*1.0)*100);	
				if(totalSize>=1024*1024){
					 str=String.format("%.2fM/%.2fM",tempDownsize/(1024*1024),(totalSize*1.0)/(1024*1024));
				}
				else if(totalSize>=1024){
					 str=String.format("%.2fK/%.2fK",tempDownsize/(1024),(totalSize*1.0)/(1024));
				}
				else {
					 str=String.format("%dB/%dB",(int)tempDownsize,totalSize);
				}
				
				if(progressDialog!=null){
					progressDialog.setMessage(str);
					progressDialog.setProgress(progress);
				}
				break;
			}
		}
	};
	
	
	
	/**
	 * Turns loader callbacks into handler messages so that the UI work happens on the main looper.
	 */
	private DownloadListener downloadListener=new DownloadListener(){

		@Override
		public void onProgress(int downloadSize,int totalSize) {
			if(handler != null)
			{
				Message msg=new Message();
				msg.what=12;
				
				// Both values are shifted the same way; for example, with 2000 present and 2500 of
				// 5000 counted, the message carries 501 of 3001.
				msg.getData().putInt("downloadSize",downloadSize-hadDownLoadSize+1);
				msg.getData().putInt("totalSize",totalSize-hadDownLoadSize+1);
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onSuccess() {
			Log.i(TAG, "onSuccess");
			if(handler != null)
			{
				Message msg=new Message();
				msg.what=10;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onError(int errCode, String message) {
			Log.i(TAG, "onError errCode = " + errCode + " message = " + message);
			if(handler != null)
			{
				Message msg=new Message();
				msg.what=11;
				msg.getData().putString("msg", message);
				handler.sendMessage(msg);
			}
			// The report is a blocking HTTP post in Repoter, run on the callback's thread after
			// the message is queued.
			Repoter.getInstance().report(0, errCode, message, System.currentTimeMillis() - mStartTime, 
					mApiTime, loader.getTotalTime());
		}	
	};
	
	/**
	 * Each connectivity broadcast either forgets the tracked dialog, when a network is available,
	 * or shows one if none is tracked. Forgetting the dialog does not dismiss one that is still
	 * open.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){  
  	  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            String action = intent.getAction();  
              
            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){  
            	Log.d("mark", "\u7f51\u7edc\u72b6\u6001\u5df2\u7ecf\u6539\u53d8");
                ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
                // A null result means no active network and is handled like an unavailable one.
                NetworkInfo info = connectManager.getActiveNetworkInfo();  
                if(info != null && info.isAvailable()) {  
                	Log.d("mark", "\u5f53\u524d\u7f51\u7edc\u53ef\u7528");
                    newDialog =  null;

                    
                } else {  
                	
                	if(newDialog== null)
                	 showAlertDialog(); 
                    Log.e("mark", "\u6ca1\u6709\u53ef\u7528\u7f51\u7edc");  
                }  
            }  
        }  
    };  	
	
	
	/**
	 * Call this from the UI thread, because it builds a dialog. If the constructor's thread has
	 * not set loader yet, the dialog shows -1B/-1B and the thread starts nothing.
	 */
	public void download(){
		showProgress();
		class DownLoadThread implements Runnable{
			public DownLoadThread(){
			
			}
			
			@Override
			public void run() {
				try{
					if(loader!=null){
						loader.startDownload();
					}
					
				}catch(Exception ex){
					// A failure to start ends in the same branch as a download error.
					handler.sendEmptyMessage(11);
				}
			}

			
		}
		
		new Thread(new DownLoadThread()).start();
		
	}
	
	/**
	 * Starts the bar at 100, with the remaining size shown as both parts of the text; message 12
	 * overwrites both once progress arrives.
	 */
	private void showProgress(){
		String str=null;
		if(getFileSize()>=1024*1024){
			 str=String.format("%.2fM/%.2fM",(getFileSize()*1.0)/(1024*1024),(getFileSize()*1.0)/(1024*1024));
		}
		else if(getFileSize()>=1024){
			 str=String.format("%.2fK/%.2fK",(getFileSize()*1.0)/(1024),(getFileSize()*1.0)/(1024));
		}
		else {
			 str=String.format("%dB/%dB",getFileSize(),getFileSize());
		}
		
		 progressDialog = new ProgressDialog(context);

		  progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		  progressDialog.setProgress(100);

		  progressDialog.setMessage(str);

		  progressDialog.setIndeterminate(false);

		  progressDialog.setCancelable(false);

		  progressDialog.show();
		  progressDialog.setProgress(100);
		  progressDialog.setMessage(str);	
	}
	
	/**
	 * Each press of the button relaunches install and opens the same prompt again, so a
	 * non-cancellable prompt stays on screen.
	 */
	private void showInstallAlertDialog(final String path){
		new AlertDialog.Builder(context)
	       .setMessage("\u5168\u65b0\u7248\u672c\u4e0b\u8f7d\u5b8c\u6210,\u5373\u523b\u4f53\u9a8c!")
	       .setCancelable(false)
	       .setPositiveButton("\u5b89\u88c5", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				if(eventListener!=null){
					eventListener.onButtonClick(0);
				}
				ApkUtils.installApk(context, path);
				showInstallAlertDialog(path);
			}
	   
       }).show();
		
	}
	
	/**
	 * The only button ends the process with System.exit(0), and every unrecoverable path uses this
	 * dialog.
	 */
	private void showAlertDialog(final String strMSG){
		new AlertDialog.Builder(context)
	       .setMessage(strMSG)
	       .setCancelable(false)
	       .setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener(){
	 
			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				System.exit(0);
			}
		   
	   }).show();
	}
}
