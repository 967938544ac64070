/*
 * Runs four HTTP calls to game servers as Android AsyncTasks, all started through one shared
 * SDKServer instance: a Facebook reachability check, a Facebook session fetch, a session-to-token
 * exchange and a purchase verification. Each public method builds a task and starts it at once.
 * doInBackground does the blocking request off the main thread, and onPostExecute hands a string,
 * or null on failure, to the caller's callback on the main thread. The tasks are inner classes and
 * share the instance's fields: the token exchange writes m_accessToken and m_cpid, and the charge
 * check reads the m_tipsSite that verifyChargeReslut stored just before starting it.
 */
package com.rendatix.sg;

import android.os.AsyncTask;
import android.util.Log;

import com.welneza.ageoftitan.Main;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKServer {
	
	/**
	 * Created once when the class loads, so every getInstnce caller shares the same fields.
	 */
	private static SDKServer s_instance = new SDKServer();
	
	/**
	 * Base URL for the charge check; set by verifyChargeReslut and read by TaskVerifyCharge when
	 * its background step runs, not when the task is built.
	 */
	private String m_tipsSite = null;
	private int m_appId = 0;
	/**
	 * Player id from the last successful token exchange: the "id" field on fb, "gid" otherwise.
	 */
	private String m_cpid = null;
	/**
	 * Session value from the last successful exchange, which is also that task's result.
	 */
	private String m_accessToken = null;
	
	public static SDKServer getInstnce(){
		return s_instance;
	}
	
	public void exchangeTokenAndSession(String resourceSite, String sessionId, IExchangeTokenAndSessionCallback cb){
		// The session id is the task's only argument and is read back as args[0].
		new ExchangeTokenAndSessionTask(resourceSite, cb).execute(sessionId);
	}
	
	public void facebookConnectCheck(String resourceSite, IFacebookCallback callback){
		new FacebookConnectCheck(resourceSite, callback).execute();
	}
	
	public void facebookSession(String resourceSite, IFacebookCallback cb){
		new FacebookSessionTask(resourceSite, cb).execute();
	}
	
	public void verifyChargeReslut(String tipsSite, String extInfo, String data , String signature, IVerifyChargeCallback cb){
		m_tipsSite = tipsSite;
		// Argument order matters: the task reads params[0], [1] and [2] as extInfo, data and
		// signature.
		new TaskVerifyCharge(cb).execute(extInfo, data, signature);
	}
	
	class FacebookConnectCheck extends AsyncTask<String, String, String> {
		
		private String m_resourceSite = null;
		private IFacebookCallback m_cb = null;
		
		public FacebookConnectCheck(String resourceSite, IFacebookCallback cb){
			m_resourceSite = resourceSite;
			m_cb = cb;
		}
		
		/**
		 * Returns "ok" whenever the whole body is read, and the body is only logged. Returns "time
		 * out" when connecting or reading times out and null on any other failure. Connecting and
		 * reading may each wait up to 5000 ms.
		 */
		@Override
		protected String doInBackground(String... args) {
			try {
				URL url = new URL(m_resourceSite);
				Log.d("sg", "tplSite:" + m_resourceSite);
				HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
				httpConn.setConnectTimeout(5000);
				httpConn.setReadTimeout(5000);
				String result = "";
				InputStreamReader input = new InputStreamReader(httpConn.getInputStream(), "utf-8");
				// Reads one decoded char at a time and appends it, so the whole body is built
				// before the connection closes.
				for (int char1;(char1 = input.read()) != -1;){
					result += (char) char1;
				}
				input.close();
				httpConn.disconnect();
				Log.d("sg", "fb check result:" + result);
				return "ok";
			} catch(SocketTimeoutException e){
				Log.d("sg", "fb check result:" + "SocketTimeoutException");
				return "time out";
			} catch (MalformedURLException e) {
				Log.e("sg", "catch:" + e.getMessage());				
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("sg", "catch:" + e.getMessage());
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String info){
			Log.d("sg", "fb check result:" + info);
			// Runs on the main thread, so the callback gets "ok", "time out" or null there.
			m_cb.onResponse(info);
		}
	}
	
	class ExchangeTokenAndSessionTask extends AsyncTask<String, String, String> {
		
		private String m_resourceSite = null;
		private IExchangeTokenAndSessionCallback m_cb = null;
		
		public ExchangeTokenAndSessionTask(String resourceSite, IExchangeTokenAndSessionCallback cb){
			m_resourceSite = resourceSite;
			m_cb = cb;
		}
		
		@Override
		protected String doInBackground(String... args) {
			try {
				// Any platform value other than "fb" selects the "gps" endpoints.
				String platform = Main.mPlatform.equals("fb")?"fb":"gps";
				// Example: sessionId "a b" on gps gives "/gps/validate_session_id.php?sid=a+b",
				// since URLEncoder turns a space into a plus.
				String queryStr = "/" + platform + "/validate_session_id.php?sid=" + URLEncoder.encode(args[0], "UTF-8");
				// On fb, args[0] is appended unencoded as the whole query string, so the caller
				// passes it already in key=value form.
				if(platform.equals("fb"))
					queryStr = "/" + platform + "/verify_token.php?" + args[0];
				URL url = new URL(m_resourceSite + queryStr);
				Log.d("sg", "tplSite:" + m_resourceSite + queryStr);
				HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
				httpConn.setConnectTimeout(5000);
				httpConn.setReadTimeout(5000);
				String result = "";
				InputStreamReader input = new InputStreamReader(httpConn.getInputStream(), "utf-8");
				for (int char1;(char1 = input.read()) != -1;){
					result += (char) char1;
				}
				input.close();
				httpConn.disconnect();
				Log.d("sg", "login validate result:" + result);
				
				//解析
				JSONObject returnObj = new JSONObject(result);
				int errcode = returnObj.optInt("error_code");
				// optInt yields 0 when error_code is absent, so a body without that key is handled
				// as success.
				if(errcode == 0){
					// getString throws JSONException when a key is missing, which lands in the
					// catch below and yields null.
					m_accessToken = returnObj.getString("session");
					if(platform.equals("fb"))
                        m_cpid = returnObj.getString("id");
                    else
                    	m_cpid = returnObj.getString("gid");
					Log.e("sg", "session received, gid:" + m_cpid);
				}
				else{
					String err = returnObj.optString("error");
					Log.e("sg", "sdk " + platform + " login fail:" + err);
					return null;
				}
				return m_accessToken;
			} catch (MalformedURLException e) {
				Log.e("sg", "catch:" + e.getMessage());				
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("sg", "catch:" + e.getMessage());
				e.printStackTrace();
			} catch (JSONException e) {
				Log.e("sg", "catch:" + e.getMessage());
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String accesstoken){
			Log.d("sg", "********>>>>>>>>>>>>>>>>>>>onPostExecute uc 返回 m_cpid="+ m_cpid 
					+ " hasAccessToken="+(accesstoken != null));
			// The callback receives m_cpid even when accesstoken is null; m_cpid then holds
			// whatever an earlier success stored, or null.
			m_cb.onResponse(m_cpid, accesstoken);
		}
	}
	
	class FacebookSessionTask extends AsyncTask<String, String, String> {
		
		private String m_resourceSite = null;
		private IFacebookCallback m_cb = null;
		
		public FacebookSessionTask(String resourceSite, IFacebookCallback cb){
			m_resourceSite = resourceSite;
			m_cb = cb;
		}
		
		@Override
		protected String doInBackground(String... args) {
			try {
				URL url = new URL(m_resourceSite);
				Log.d("sg", "tplSite:" + m_resourceSite);
				HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
				httpConn.setConnectTimeout(5000);
				httpConn.setReadTimeout(5000);
				
				String result = "";
				InputStreamReader input = new InputStreamReader(httpConn.getInputStream(), "utf-8");
				for (int char1;(char1 = input.read()) != -1;){
					result += (char) char1;
				}
				input.close();
				httpConn.disconnect();
				Log.d("sg", "login validate result:" + result);
				// Unlike the check task, the raw body itself is the result passed to the callback.
				return result;
			} catch (MalformedURLException e) {
				Log.e("sg", "catch:" + e.getMessage());				
				e.printStackTrace();
			} catch (IOException e) {
				Log.e("sg", "catch:" + e.getMessage());
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String accesstoken){
			Log.d("sg", "********>>>>>>>>>>>>>>>>>>>onPostExecute uc 返回 m_cpid="+ m_cpid 
					+ " hasAccessToken="+(accesstoken != null));
			// Hands the body, or null after an exception, to the caller on the main thread.
			m_cb.onResponse(accesstoken);
		}
	}
	
	class TaskVerifyCharge extends AsyncTask<String, String, String>{
		
		private IVerifyChargeCallback m_cb = null;
		public TaskVerifyCharge(IVerifyChargeCallback cb){
			m_cb = cb;
		}
		@Override
		protected String doInBackground(String... params) {
			String extInfo = params[0];
			String data = params[1];
			String signature = params[2];
			String queryStr = "";
			try {
				// Only data and signature are sent; extInfo stays on the device and is only
				// returned on success.
				queryStr = "?data=" + URLEncoder.encode(data, "UTF-8") + "&signature=" + URLEncoder.encode(signature, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				// If encoding fails, queryStr stays empty and the request goes out without
				// parameters.
				e1.printStackTrace();
			}
			try {
				URL url = new URL(m_tipsSite + "/pay_callback_gps.php" + queryStr);
				Log.d("sg", url.toString());
				HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
				String result = "";
				InputStreamReader input = new InputStreamReader(httpConn.getInputStream(), "utf-8");
				for (int char1;(char1 = input.read()) != -1;){
					result += (char) char1;
				}
				input.close();
				httpConn.disconnect();
				Log.d("sdkServer response:",result);
				//解析
				JSONObject returnObj = new JSONObject(result);
				int errcode = returnObj.optInt("error_code");
				if (errcode == 0){
					Log.d("sg", "tips sdk charge success");
					// Success returns the caller's extInfo, not the body; every other path returns
					// null.
					return extInfo;
				}
				else{
					// A missing error_msg throws JSONException, which also ends in null.
					String error_msg = returnObj.getString("error_msg");
					Log.e("sg", "tips sdk charge fail:" + error_msg);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result){
			Log.e("sg", "onPostExecute : " + result);
			// The callback gets the extInfo of a confirmed charge, or null.
			m_cb.onResponse(result);
		}
		
	}
}
