/*
 * Static helpers the game calls for device data and update housekeeping, all using the running
 * Cocos2dxActivity as context. Work that touches dialogs or window flags is posted with
 * runOnUiThread, while plain queries run on the caller's thread. The upgrade helpers share the
 * folder from DownloadApkTask.getApkSavePath. doClearCache empties that folder, onStartup removes
 * the package named for the installed version, and showDownloadDialog starts the download that
 * fills it.
 */
package com.rendatix.sg;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class Device {
	public static void doClearCache()
	{
		Cocos2dxActivity activity=(Cocos2dxActivity)Cocos2dxActivity.getContext();
	     activity.runOnUiThread( new Runnable(){
				@Override
				public void run() {
		        	File save_dir=new File(DownloadApkTask.getApkSavePath());
			        if( save_dir.exists() && save_dir.isDirectory() )
			        {
			        	// Only direct entries are deleted; subdirectories are not walked.
			        	File []list=save_dir.listFiles();
			        	for( int i=0; i<list.length; ++i)
			        	{
			        		list[i].delete();
			        	}
			        }
				}
	     });
	}
	public static void doUpgrade(final boolean required,final String apkUrl,final String vsn,final String msg) {
		final Cocos2dxActivity activity=(Cocos2dxActivity)Cocos2dxActivity.getContext();
        Log.d("sg","do upgrade java method call, apkUrl="+apkUrl+", vsn:"+vsn);
 
        activity.runOnUiThread(new Runnable() {
            	@Override
            	public void run() {
            		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("Update");
                    // msg is appended with no separator, so any spacing must come from the caller.
                    String text=required?"New version "+vsn+" detected. Update now!":"New version "+vsn+" detected.";
                    text=text+msg;
                    Log.d("sg","upgrade:"+text);
                    builder.setMessage(text);    
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	Log.d("sg","click upgrade"+which);
                        	dialog.dismiss();
                            Uri uri = Uri.parse(apkUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // Hands apkUrl to whatever app handles ACTION_VIEW for it instead of
                            // downloading in-process.
                            activity.startActivity(intent);
                        }
                    });
                    // A required update gets no Cancel button, and because the dialog is also
                    // non-cancelable, OK is the only way to close it.
                    if( !required )
                    {
	                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                        }
	                    });
                    }
                    builder.setCancelable(false);
                    builder.create().show();
            	}
        	}
        );

	}
	public static String getPackageName() {
		Cocos2dxActivity activity=(Cocos2dxActivity)Cocos2dxActivity.getContext();
		return activity.getPackageName();
	}
	public static String getIMEI() {
		TelephonyManager telManager = (TelephonyManager) Cocos2dxActivity.getContext().getSystemService(Context.TELEPHONY_SERVICE);   
		String imei=telManager.getDeviceId();
		// Falls back to a fixed zero string when the service returns no ID.
		if( imei==null )
			imei="000000000000000";
		return imei;
	}
	public static String getMAC() {
		WifiManager wifi=(WifiManager)Cocos2dxActivity.getContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo=wifi.getConnectionInfo();
		// A missing connection info and a missing address both return the same fixed placeholder.
		if( wifiInfo==null )
		{
			return "00:00:00:00:00:00";
		}
		String mac=wifiInfo.getMacAddress();
		if( mac==null )
		{
			return "00:00:00:00:00:00";
		}
		return mac;
	}
	
	/**
	 * Points at a named folder in public external storage when that storage is mounted; otherwise
	 * returns an empty string.
	 */
	public static String getResourceSaveDir() {
        if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) )
        {
        	File save_dir_file=Environment.getExternalStoragePublicDirectory("com.rendatix.ShengGeRes_EN");
        	return save_dir_file.getPath();
        }
		return "";
	}
	
	public static String getVersion() {
		Cocos2dxActivity activity=(Cocos2dxActivity)Cocos2dxActivity.getContext();

		PackageInfo pinfo;
		// Returned unchanged if the package lookup fails.
		String version = "0.0.0.0";
		
		try {
			pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return version;
	}
	
	public static void onStartup() {
		Cocos2dxActivity activity=(Cocos2dxActivity)Cocos2dxActivity.getContext();
	     activity.runOnUiThread( new Runnable(){
			@Override
			public void run() {
				// The file named for the running version is the package already installed, so it
				// is removed at startup.
				String currentVsnApkFileName = DownloadApkTask.getCurrentVsnApkFileName();
				String apkSavePath = DownloadApkTask.getApkSavePath();
				File f = new File(apkSavePath, currentVsnApkFileName);
				if (f.exists()) {
					f.delete();
				}
			}
	     });
	 }
	
	private static void showDownloadDialog(String apkUrl,String vsn,Cocos2dxActivity activity) 
	{
		// Non-cancelable horizontal bar whose maximum and position DownloadApkTask updates; apkUrl
		// and vsn become the task's params[0] and params[1].
		ProgressDialog uiProgress=new ProgressDialog(activity);
		uiProgress.setTitle("游戏更新");
		uiProgress.setMessage("正在下载安装包, 请稍等..");
		uiProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		uiProgress.setCancelable(false);
		uiProgress.show();
		
		new DownloadApkTask(activity,uiProgress).execute(apkUrl,vsn);
	}
	
	public static boolean isWifi() {  
		ConnectivityManager cm =(ConnectivityManager) Cocos2dxActivity.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
        // True only for an active network of Wi-Fi type; no active network gives false.
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {  
            return true;  
        }  
        return false;  
	}
	
	public static void keepScreenOn() {
		final Cocos2dxActivity activity=(Cocos2dxActivity)Cocos2dxActivity.getContext();
		activity.runOnUiThread( new Runnable(){
			@Override
			public void run() {
				// Window flags must change on the UI thread, hence the posted runnable.
				activity.getWindow( ).addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
			}
        });
	}
	public static String getDeviceName() {
		return Cocos2dxHelper.getDeviceModel();
	}
}
