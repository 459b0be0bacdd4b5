/*
 * Runs a background poller as an Android service, fetching push messages from a web endpoint and
 * re-broadcasting each one as an intent. The first onStartCommand starts one worker thread, which
 * arms a wake-up alarm and sends a rerun broadcast, then loops: it sleeps, and in the evening it
 * polls the server. Each poll uses the device's Android ID, read in onCreate, and an MD5 hash of
 * that ID joined with a key. getPSData splits the reply into lines and sends one broadcast per
 * line. The volatile isRunning flag is set by onStartCommand and cleared by onDestroy, and the
 * loop stops the service once the flag is false.
 */
package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class PSService extends Service {	
		
	
	final static String LOG_TAG = "psvpush_UnityPlugin";
	
	/**
	 * Sleep between polls in milliseconds; 300000 ms is 5 minutes, so an evening window of four
	 * hours allows about 48 polls.
	 */
	private static int updateTime = 300000; //5 min
	/**
	 * Concatenated after the Android ID before hashing, so the hash query parameter depends on
	 * both values.
	 */
	private static String secretKey = "YOUR_SECRET_KEY";
	/**
	 * Ends in '?', so the query parameters are appended with no separator.
	 */
	private static String PSURL = "http://pushhost.example/PushScripts/psgetdata.php?";
	/**
	 * Action set on the alarm's broadcast to PSBootReceiver.
	 */
	private static String ACTION_WATCHDOG_OF_SERVICE = "com.velvelia.pushservice.PSBootReceiver";
	
	/**
	 * Volatile because it is written by lifecycle callbacks on the main thread and read by the
	 * worker thread.
	 */
	private volatile boolean isRunning = false;	
	private String android_id = "";
	
	public PSService() {
		
	}

	public IBinder onBind(Intent intent) {
		return null;
	}	
	
	public void onCreate() {
		super.onCreate();		
		// onCreate runs before onStartCommand, so the ID is set before the worker thread starts
		// and reads it.
		android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);	
	}		

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "PSService.onStartCommand.Start ok");
		readFlags(flags);
		isRunning = true;				
		if (PSServiceTask.getState() == Thread.State.NEW)	// a later start finds the thread already running
			PSServiceTask.start();		
		// If the process is killed, the system restarts the service and redelivers the last
		// intent; readFlags then logs START_FLAG_REDELIVERY.
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * Diagnostic only: logs which restart flags the system passed.
	 */
	void readFlags(int flags)
	{
		if((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY) 
			Log.d(LOG_TAG, "START_FLAG_REDELIVERY");		
		if((flags & START_FLAG_RETRY) == START_FLAG_RETRY) 
			Log.d(LOG_TAG, "START_FLAG_RETRY");
	}

	/**
	 * Created once per service instance, and a Thread can be started only once, so each instance
	 * runs this loop at most once.
	 */
	Thread PSServiceTask = new Thread(new Runnable() {
		public void run() {			
			// Runs once per thread: arms a one-shot alarm 900000 ms (15 minutes) ahead and sends
			// the rerun broadcast before the first sleep.
			PSRunApp(getApplicationContext(), true, 900000);
			while (isRunning) {
				try {
					Thread.sleep(updateTime);
					// Rechecked after the sleep because onDestroy may have cleared the flag
					// meanwhile; break then skips the poll.
					if(isRunning)
					{
						// Only poll between 17:00 and 21:00
						Calendar c = Calendar.getInstance();  
						int currhour = c.get(Calendar.HOUR_OF_DAY);  
						// Uses local 24-hour time: 20:59 gives hour 20 and polls, while 21:00
						// gives hour 21 and skips.
						if ((currhour >= 17) & (currhour<21))
						{
							String hash = MD5Sum(android_id+secretKey);
							String query_url = PSURL+"psaid="+android_id+"&hash="+hash;
							String psencoding = "UTF-8";
							getPSData(psencoding, query_url );
						}
					} else {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			stopSelf();
		}
	});
	
	/**
	 * With set true, schedules an RTC_WAKEUP alarm at now plus timeout that broadcasts to
	 * PSBootReceiver; with set false, cancels it. An equal intent with request code 0 yields a
	 * matching PendingIntent, so set replaces any pending alarm and cancel finds it. In both cases
	 * it then broadcasts this package's push action with pushid 0 and an empty muid.
	 */
	@SuppressLint("InlinedApi")
	public static void PSRunApp(Context context, boolean set, int timeout) {
		 Intent intent = new Intent();
		 intent.setAction(ACTION_WATCHDOG_OF_SERVICE);
		 intent.setClass(context, PSBootReceiver.class);
		 PendingIntent mAlarmSender = PendingIntent.getBroadcast(context,
		   0, intent, PendingIntent.FLAG_UPDATE_CURRENT);	 
		 AlarmManager mAlarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		 if (set) {
		    mAlarmMgr.set(AlarmManager.RTC_WAKEUP,
		    System.currentTimeMillis()+timeout, mAlarmSender);
		  } else {
		    mAlarmMgr.cancel(mAlarmSender);
		  }		 		 	 
		 
     	 int pushid = 0;
     	 String muid = "";	     	 
     	 String pushAction = "PSService." + context.getPackageName();      	 
         Intent ssint = new Intent();	     	                     	 
         ssint.setAction(pushAction);
         // Lets receivers in apps that are in the stopped state receive the broadcast.
         ssint.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
         ssint.putExtra("pushid", pushid);
         ssint.putExtra("muid", muid);          
         Log.d(LOG_TAG, "PSService.PSServiceTask.rerun");	                      
     	 context.sendBroadcast(ssint);
	}
		
	 
	/**
	 * Reads the reply only on status 200 or 201 and broadcasts one intent per line. It returns
	 * false on every path, and run ignores the result.
	 */
	@SuppressLint({ "UseValueOf", "InlinedApi" }) 
	public boolean getPSData(String _encoding, String _url) { 
	 
	        HttpURLConnection connect; 
	        try { 
	                URL uri = new URL(_url); 
	                connect = (HttpURLConnection)uri.openConnection(); 
	                connect.setRequestMethod("GET"); 
	                connect.setConnectTimeout(40*1000); 
	                connect.connect(); 

	                int status = connect.getResponseCode(); 
	                if(status == 200 || status == 201) { 
	                        BufferedReader br = new BufferedReader(new InputStreamReader(connect.getInputStream(), _encoding)); 
	                        StringBuilder sb = new StringBuilder(); 
	                        String line; 

	                        while((line = br.readLine()) != null) { 
	                                // readLine strips line terminators, including "\r\n", so each
	                                // line is re-terminated with "\n" for the split below.
	                                sb.append(line + "\n"); 
	                        } 
	                        br.close(); 

	                        String httpanswer = sb.toString(); 
	                        if(httpanswer.length()>0)
	                        {	  
	                        	// split drops trailing empty strings, so "a\nb\n" gives two
	                        	// entries, not three.
	                        	String[] notifarrayall = httpanswer.split("\n");
	                        	if(notifarrayall==null)	return false;
	                        	else
	                        	{
	                        		int nalength = notifarrayall.length;	                        		
	                        		int[] d_pushid = new int[nalength];
	                        		String[] d_gamepackage = new String[nalength];
	                        		String[] d_muid = new String[nalength];
	                        		String[] d_title = new String[nalength];
	                        		String[] d_text = new String[nalength];
	                        		String[] d_url = new String[nalength];
	                        		String[] d_version = new String[nalength]; 
	                        		int[] d_flag = new int[nalength];
	                        		String[] d_small_icon_name = new String[nalength];
	                        		Intent[] PushIntent = new Intent[nalength];
	                        		String[] pushAction = new String[nalength];                     		
	                        		// Each line needs at least nine ';' fields; a shorter line
	                        		// throws out of this method before its broadcast, and later
	                        		// lines are not sent.
	                        		String[] currentnotif;
	                        		
	                        	    // Each line: pushid;package;muid;title;text;url;version;flag;icon (text fields carry one trailing char)
	                        	    for (int s = 0; s < nalength; s++) {
	                        	    	currentnotif = notifarrayall[s].split(";");
	                        	    	try {
	                        	    		 // A decimal pushid parses as is, so "42" gives 42; an
	                        	    		 // unparseable value such as "x" falls back to 0.
	                        	    		 d_pushid[s] = new Integer(currentnotif[0]);  
	                        	    	} catch (Exception e) {
	                        	    		d_pushid[s] = 0;
	                        	    	}
	                        	    	
	                        	    	// Drops the last character of each text field, so "abcX"
	                        	    	// becomes "abc"; an empty field makes substring(0, -1)
	                        	    	// throw.
	                        	    	d_gamepackage[s] = currentnotif[1].substring(0, currentnotif[1].length()-1 );
	                        	    	d_muid[s] = currentnotif[2].substring(0, currentnotif[2].length()-1 );
	                        	    	d_title[s] = currentnotif[3].substring(0, currentnotif[3].length()-1 );
	                        	    	d_text[s] = currentnotif[4].substring(0, currentnotif[4].length()-1 );
	                        	    	d_url[s] = currentnotif[5].substring(0, currentnotif[5].length()-1 );
	                        	    	d_version[s] = currentnotif[6].substring(0, currentnotif[6].length()-1 );
	                        	    	try {
	                        	    		 d_flag[s] = new Integer(currentnotif[7]);  
	                        	    	} catch (Exception e) {
	                        	    		// An unparseable flag defaults to 2, which takes the
	                        	    		// else branch below.
	                        	    		d_flag[s] = 2;
	                        	    	}	 	                        	    	                        	    	
	                        	    	d_small_icon_name[s] = currentnotif[8].substring(0, currentnotif[8].length()-1 );
	                        	    	
	                        	    	pushAction[s] = ""; 
	                        	    	// Flag 1 routes the push to this app's own action and
	                        	    	// forces the icon name; any other flag targets
	                        	    	// "PSService." plus the line's package, the same form
	                        	    	// PSRunApp builds.
	                        	    	if(d_flag[s] == 1) {
	                        	    		pushAction[s] = "PSService." + getApplicationContext().getPackageName(); 
	                        	    		d_small_icon_name[s] = "small_icon_notify";
	                        	    	} else {	                        	    		
	                        	    		pushAction[s] = "PSService." + d_gamepackage[s];
	                        	    	}
	                        	    	
		                        		PushIntent[s] = new Intent();
		                        		PushIntent[s].setAction(pushAction[s]);
		                        		PushIntent[s].addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		                        		PushIntent[s].putExtra("pushid", d_pushid[s]);
		                        		PushIntent[s].putExtra("gamepackage", d_gamepackage[s]);
		                        		PushIntent[s].putExtra("muid", d_muid[s]);
		                        		PushIntent[s].putExtra("title", d_title[s]);
		                        		PushIntent[s].putExtra("text", d_text[s]);
		                        		PushIntent[s].putExtra("url", d_url[s]);
		                        		PushIntent[s].putExtra("version", d_version[s]);
		                        		PushIntent[s].putExtra("flag", d_flag[s]);
		                        		PushIntent[s].putExtra("s_icon", d_small_icon_name[s]);
		                        		// Every push carries these fixed values: vibrate on, sound
		                        		// and lights off.
		                        		PushIntent[s].putExtra("vibrate", true);
		                        		PushIntent[s].putExtra("sound", false);
		                        		PushIntent[s].putExtra("lights", false);
		                        		sendBroadcast(PushIntent[s]);	                        		
	                        		}
	                        	}	                        	
	                        }
	                } 
	                connect.disconnect();
	         } catch(MalformedURLException e) { 
	         } catch(IOException e) { 
	         } 
	        // Malformed URL and I/O errors are caught above and end here silently.
	        return false; 
	 }		
	
	/**
	 * Returns the lowercase hex MD5 of the string's default-charset bytes. BigInteger with signum
	 * 1 reads the digest as positive, and toString(16) drops leading zeros, so a digest starting
	 * 0x0a yields 31 digits until the loop pads it back to 32.
	 */
	private static String MD5Sum(String strforconvert) {
		byte[] digest = new byte[0];
		try {
			MessageDigest MD5 = MessageDigest.getInstance("MD5");
			MD5.reset();
			MD5.update(strforconvert.getBytes());
			digest = MD5.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		BigInteger bigInt = new BigInteger(1, digest);
		String md5Hex = bigInt.toString(16);
		while (md5Hex.length() < 32)
			md5Hex = "0" + md5Hex;
		return md5Hex;
	}	
	
	public void onDestroy() {
		// The sleeping worker is not interrupted; it sees the cleared flag after its current
		// sleep, up to 5 minutes later, and then calls stopSelf.
		isRunning = false;
		super.onDestroy();
	}

}
