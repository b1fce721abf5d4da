/*
 * Fetches a URL on a background thread and turns a release-data response into a map that is handed
 * to the registered callbacks. execute starts a task with the URL and the request kind; its
 * background step reads the whole body into one string, or returns "" on a URL or I/O error. Back
 * on the main thread the task stops without notifying anyone if the app's initState is not 0.
 * Otherwise it parses the body only when the kind is RELEASE_DATA and passes the same map to each
 * callback in the shared list, even when parsing threw a JSONException and the map is empty or
 * partly filled.
 */
package tv.draviren.ulangotv.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.MainThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import tv.draviren.ulangotv.DravirenTVApplication;

public class JSONParser {
	
	public static final String RELEASE_DATA = "release_data";
	
	private String mUrl;
	private String mWhat;
	
	
	/**
	 * Shared with the task; only callbacks present when a task finishes receive its map, in list
	 * order, and addCallback keeps each callback at most once.
	 */
	private final ArrayList<Callback> mCallbacks = new ArrayList<Callback>();
	
	public interface Callback {
		public void onPostExecuteFromJSONParser(HashMap<String, Object> map);
	}
	

	
	public JSONParser(String url, String what) {
		mUrl = url;
		mWhat = what;
	}
	

	public void execute() {
		// Each call starts a new task, so two calls fetch twice and notify the callbacks twice.
		new JSONTask().execute(mUrl, mWhat);
	}
	
	@MainThread
	public synchronized void addCallback(Callback cb) {
		if (!mCallbacks.contains(cb))
			mCallbacks.add(cb);
	}
	
	@MainThread
	public synchronized void removeCallback(Callback cb) {
		mCallbacks.remove(cb);
	}
	
	private class JSONTask extends AsyncTask<String, String, String> {
		
		private HashMap<String, Object> mMap = new HashMap<String, Object>();
		/**
		 * Set from the second task parameter in the background step and read in onPostExecute; it
		 * is a separate field from the outer mWhat.
		 */
		private String mWhat;
		
		@Override
		protected String doInBackground(String... params) {
			
			HttpURLConnection connection = null;
			BufferedReader reader = null;
			 
			
			try {
				URL url = new URL(params[0]);
				mWhat = params[1];
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				
				InputStream stream = connection.getInputStream();
				reader = new BufferedReader(new InputStreamReader(stream));
				
				StringBuilder buffer = new StringBuilder();
				String line = "";
				// readLine strips line endings and nothing puts them back, so a multi-line body is
				// joined into a single line.
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				
				return buffer.toString();
				
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			
			// Reached only after an exception; parsing this empty string throws, so the callbacks
			// then get an empty map.
			return "";
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.KITKAT)
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// While initState is not 0 the result is dropped and no callback is called.
			if (DravirenTVApplication.getAppContext().initState() != 0)
				return;
			
			mMap = new HashMap<String, Object>();
			
			try {
				
				if (RELEASE_DATA.equals(mWhat)) {
					
					JSONObject parentObject = new JSONObject(result);
					
					JSONObject user = parentObject.getJSONObject("user");
				
					int user_id = user.getInt("id");

					HashMap<String,Object> user_data = new HashMap<String,Object>();
					// An id of 0 gives status "0" and skips the account fields, so user_data then
					// holds only the time, terms, player and rating fields filled in below.
					if (user_id == 0) {
						mMap.put("user_status", Integer.toString(0));
					} else {
						String premium_bis = user.getString("premium_bis");
						// An admin role with no premium date counts as premium: premium_bis ""
						// with roles containing "admin" becomes "no limit" and status "2", while
						// an empty date without that role gives status "1".
						if (premium_bis.equals("") && user.getString("roles").indexOf("admin") >= 0)
							premium_bis = "no limit";
						
						if (premium_bis.equals(""))
							mMap.put("user_status", Integer.toString(1));
						else
							mMap.put("user_status", Integer.toString(2));
							
						user_data.put("premium_bis", premium_bis);
						user_data.put("email", user.getString("email"));
						user_data.put("partner_subdomain", user.getString("partner_link"));
						user_data.put("language", user.getString("language"));
						user_data.put("mac_addresses", user.getString("mac_addresses"));
					
						user_data.put("roles", user.getString("roles"));


						user_data.put("created_at", user.getString("created_at"));
					
					}
					
					String tv_time_total = user.getString("tv_time_total");
					// Each time count turns the text "null" or an empty string into 0 and parses
					// any other value as an int.
					user_data.put("tv_time_total", !"null".equals(tv_time_total) && !"".equals(tv_time_total) ? Integer.parseInt(tv_time_total) : 0);
					
					String tv_time_total_max_value = user.getString("tv_time_total_max_value");
					user_data.put("tv_time_total_max_value", !"null".equals(tv_time_total_max_value) && !"".equals(tv_time_total_max_value) ? Integer.parseInt(user.getString("tv_time_total_max_value")) : 0);
					
					String tv_time_today = user.getString("tv_time_today");
					user_data.put("tv_time_today", !"null".equals(tv_time_today) && !"".equals(tv_time_today) ? Integer.parseInt(user.getString("tv_time_today")) : 0);
					
					user_data.put("tv_time_today_last_update", user.getString("tv_time_today_last_update"));
					
					String tv_time_today_max_value = user.getString("tv_time_today_max_value");
					user_data.put("tv_time_today_max_value", !"null".equals(tv_time_today_max_value) && !"".equals(tv_time_today_max_value) ? Integer.parseInt(user.getString("tv_time_today_max_value")) : 0);
					
					user_data.put("agb_accepted_at", user.getString("agb_accepted_at"));
		
					user_data.put("use_alternate_player", user.getString("use_alternate_player"));
				
					user_data.put("rated_at", user.getString("rated_at"));
				
					user_data.put("should_rate", user.getString("should_rate"));
					
					user_data.put("feature_code", user.getString("feature_code"));

					mMap.put("user_data", user_data);
					
					JSONObject releases_by_version = parentObject.getJSONObject("releases_by_version");
					
					// Each version key goes straight into the top-level map with its own release
					// map, next to the user_status, user_data and what keys.
					for(Iterator<String> iter = releases_by_version.keys(); iter.hasNext();) {
						HashMap<String,Object> release = new HashMap<String,Object>();
						
						String version = iter.next();
						JSONObject release_json = releases_by_version.getJSONObject(version);
						
						release.put("id", release_json.getString("id"));
						release.put("changes_html", release_json.getString("changes_html"));
						release.put("url", release_json.getString("url"));
						release.put("created_at", release_json.getString("created_at"));
		
						
						mMap.put(version, release);
					}
					
					// Set last, so a JSONException thrown anywhere above leaves "what" out of the
					// map.
					mMap.put("what", mWhat);
					
				}
				
			} catch(JSONException e) {
				e.printStackTrace();
			}
			
			for (Callback callback : mCallbacks) {
				callback.onPostExecuteFromJSONParser(mMap);
			}
		}
	}
}
