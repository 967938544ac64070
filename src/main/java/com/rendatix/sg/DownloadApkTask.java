/*
 * Downloads an upgrade APK into the shared upgrade folder, resuming a partial file, and hands the
 * result to the system installer. doInBackground first checks that the URL's last path segment
 * equals the name built from package, SDK type and version. It then requests the missing byte
 * range and appends to the local file. Progress goes out as pairs through onProgressUpdate into
 * the ProgressDialog passed in, and onPostExecute either shows an error or launches the install.
 * The result string is either a file path or a code starting with ERROR_.
 */
package com.rendatix.sg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadApkTask extends AsyncTask<String,Integer,String> {
	private static final String ERROR_BAD_APK_NAME="ERROR_BAD_APK_NAME";
	private static final String ERROR_NO_SDCARD="ERROR_NO_SDCARD";
	private static final String ERROR_EACCESS="ERROR_EACCESS";
	private static final String ERROR_NO_FREE_SPACE="ERROR_NO_FREE_SPACE";
	private static final String ERROR_DOWNLOAD_FAIL="ERROR_DOWNLOAD_FAIL";
	
	private ProgressDialog m_uiProgress=null;
	private Activity m_activity=null;
	
	public DownloadApkTask(Activity activity,ProgressDialog uiProgress)
	{
		m_uiProgress=uiProgress;
		m_activity=activity;
	}

	public static String getCurrentVsnApkFileName() {
		String currentVsn=Device.getVersion();
		return getSpecApkFileName(currentVsn);
	}
	
	/**
	 * For package com.example.game, SDK type gp and vsn 1.2 this yields
	 * com.example.game_gp_v1.2.apk.
	 */
	public static String getSpecApkFileName(String vsn) {
		String sdkType = SDK.nativeGetSDKType();
		return Device.getPackageName()
				+ "_" + sdkType + "_" + "v" + vsn + ".apk";
	}

	@Override
	protected String doInBackground(String ...params) {
		final String apkURL = params[0];
		final String vsn = params[1];
        		
		// A URL with no slash cannot yield a file name, so it is rejected.
		int slash=apkURL.lastIndexOf('/');
		if( slash==-1 )
		{
			return ERROR_BAD_APK_NAME;
		}

		String apkName=apkURL.substring(slash+1);
		
		String specApkName = getSpecApkFileName(vsn);
		Log.d("sg","(apkName:"+apkName+", specName:"+specApkName+")");
		
		// Only a file named exactly like getSpecApkFileName(vsn) is accepted, so onStartup can
		// later find and delete it by the same rule.
		if( !apkName.equals(specApkName) )
		{
			return ERROR_BAD_APK_NAME;
		}
		
		try{		
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	        {
				String saveDir=getApkSavePath();
				File save_dir_file= new File(saveDir);
				
				if(!save_dir_file.exists() &&!save_dir_file.mkdir() )
				{
					return ERROR_EACCESS;
				}
				
				if( !save_dir_file.canRead() || !save_dir_file.canWrite() )
				{
					return ERROR_EACCESS;
				}
				
				File apk_file= new File(saveDir,apkName);
				// Bytes already on disk; 0 when the file does not exist.
				int progress =(int)apk_file.length();
				Log.d("sg","local file"+apk_file.getPath()+" length:"+progress);

				URL url = new URL(apkURL);
				Log.d("sg","request download:"+url.toString());
				HttpURLConnection conn= (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(8*1000);
				conn.setConnectTimeout(5*1000);
				conn.setRequestMethod("GET");
				// resume from the end of a partially downloaded file
				if( progress>0 )
				{
					conn.setRequestProperty("Range", "bytes="+progress+"-");
				}
				conn.connect();
				
				int total=0;
				// A 200 means the server ignored the range and sends the whole file, so progress
				// restarts at 0 and the stream below overwrites the file instead of appending.
				if( conn.getResponseCode()==200 )
				{
					progress=0;
					total=conn.getContentLength();
				}
				else
				{
					String range_info=conn.getHeaderField("Content-Range");
					if( range_info!=null )
					{
						Log.d("sg","range info:"+range_info);
						int slash_pos=range_info.lastIndexOf('/');
						// Takes the full size after the last slash, so "bytes 1000-4999/5000"
						// gives 5000.
						total=Integer.parseInt(range_info.substring(slash_pos+1));
						Log.d("sg","total:"+total);
					}
					else
					{
						progress=0;
						total=conn.getContentLength();
					}
				}
				
				// A first value of 0 sets the dialog maximum; 1 sets the current position.
				publishProgress(0,total);
				
				publishProgress(1,progress);
				
				int local_progress=progress;
				
				Log.d("sg","check update resp code="+conn.getResponseCode()+", progress="+progress+", total="+total);

				if( ( conn.getResponseCode()==200 ||conn.getResponseCode()==206 ) && progress<total )
				{
					// Requires the remaining bytes plus a 10240-byte margin: with total 5000 and
					// 1000 bytes local, 14240 free bytes are needed.
					if( total-local_progress+10240>save_dir_file.getFreeSpace() )
					{
						conn.disconnect();
						return ERROR_NO_FREE_SPACE;
					}

					// Appends only when resuming from a nonzero offset.
					FileOutputStream fos=new FileOutputStream(apk_file,progress>0);
    				InputStream stream = conn.getInputStream();
    				byte data[] = new byte[8092];
    				int len = stream.read(data);
    				while (len > 0) {
    					local_progress+=len;
    					publishProgress(1,local_progress);
    					fos.write(data, 0, len);
    					len = stream.read(data);
    				}
    				fos.close();
    				stream.close();
    				conn.disconnect();
    				return apk_file.getPath();
				}
				conn.disconnect();
				// Nothing was transferred, so the existing file counts as done only if its size
				// already equals total.
				if( local_progress==total )
				{
					return apk_file.getPath();
				}
				return ERROR_DOWNLOAD_FAIL;
			}
	        else
	        {
	            return ERROR_NO_SDCARD;
	        }
		}
		catch(IOException e) {
			e.printStackTrace();
			// These messages match no known code and are shown as-is in the dialog.
			return "ERROR_"+e.getMessage();
		}
	}
	
	public static String getApkSavePath() {
		return Environment.getExternalStoragePublicDirectory("com.rendatix.ShengGeRes").getPath()+"/upgrade";
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		if( values[0]==0 )
		{
			m_uiProgress.setMax(values[1]);
		}
		else
		{
			m_uiProgress.setProgress(values[1]);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if( result!=null )
    	{
    		if( result.startsWith("ERROR_") )
    		{
    			m_uiProgress.setTitle("抱歉，更新失败");
    			// Known codes are replaced by readable messages; any other ERROR_ text is
    			// displayed unchanged.
    			if( result==ERROR_NO_SDCARD )
    			{
    				result="查找SD卡失败，可能没有SD卡或正在以存储模式加接电脑。";
    			}
    			else if( result==ERROR_EACCESS )
    			{
    				result="没有权限读写SD卡。";
    			}
    			else if( result==ERROR_NO_FREE_SPACE )
    			{
    				result="SD卡空间不足，无法存储更新包。";
    			}
    			else if( result==ERROR_DOWNLOAD_FAIL )
    			{
    				result="下载失败，网络异常或其它错误，请关闭程序稍后重试";
    			}
    			m_uiProgress.setMessage(result);
    		}
    		else
    		{
    			File apkFile = new File(result);
    			// Without the file no install is started, and the dialog keeps this message.
    			if (!apkFile.exists()) {
    				m_uiProgress.setMessage("ERROR_READ_APK_FAIL");
    				return;
    			}

    			m_uiProgress.setTitle("下载完成，正在安装");
				m_uiProgress.setMessage("正在调用安装程序("+apkFile.getName()+")，这可能需要花费大约半分钟时间，请耐心等待安装界面出现...");
    			
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Starts the package installer as a new task, with a file URI and the APK MIME
				// type.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(
						Uri.parse("file://" + apkFile.toString()),
						"application/vnd.android.package-archive");
				m_activity.startActivity(intent);
    		}
    	}
	}
}
