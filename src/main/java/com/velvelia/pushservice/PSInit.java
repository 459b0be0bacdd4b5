/*
 * Registers the device for push delivery and makes sure the delivery service is running. PSStart
 * settles on a device UID: the one passed in, else the stored one, else a freshly generated one.
 * It saves that UID with the default notification title and icon, sends a signed registration GET
 * on a background thread, then starts PSService unless a matching process is already running. The
 * signature is the hex MD5 of package name, UID, local date-time, hour offset and the secret key,
 * joined in that order. The stored title and icon are the fallbacks PSReceiver uses when a message
 * lacks them.
 */
package com.velvelia.pushservice;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

//Библиотека для регистрации устройства для приема Push-сообщений и запуска сервиса PSService
public class PSInit extends Application{

	static final String LOG_TAG = "psvpush_UnityPlugin";
	/**
	 * Appended last to the hashed string; it is never put into the query itself.
	 */
	private static String secretKey = "YOUR_SECRET_KEY";	//Секретное слово
	/**
	 * Ends in "?", so the parameters are appended directly.
	 */
	private static String PSURL="http://push-registrar.example/PushScripts/psregistrar.php?"; //куда стучаться для регистрации

	public static String PSStart (Context context, String s_app_icon, String myapp_blank_title, String lastpsuid){	//Основная функция регистрации и запуска сервиса
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);//Работа с настройками в памяти устройства
		// A UID under 2 characters counts as absent, and the stored one is read instead; an empty
		// stored value falls through to generation below.
		if (lastpsuid.length() < 2) 
			lastpsuid = sp.getString("UID", "");	//Пытаемся получить UID из памяти
		SharedPreferences.Editor ed = sp.edit();
		// Any UID under 30 characters, passed or stored, is replaced by a new 128-character one.
		if (lastpsuid.length() < 30)		//в случае отсутствия - генерируем новый (а если есть просто записываем)
		{
			lastpsuid = GetPushUID();
		}
		// Written on every call, so a UID passed by the caller replaces the stored one.
		ed.putString("UID", lastpsuid);
		ed.putString("blank_title", myapp_blank_title);	//запоминаем настройку имени по умолчанию
		ed.putString("s_app_icon", "" + s_app_icon);	//запоминаем настройку иконки по умолчанию
		// commit writes synchronously, so the values are saved before registration and service
		// start run.
		ed.commit(); 
		//Начинаем регистрироваться для получения уведомлений
		PSSendGetRequest (context.getPackageName(), lastpsuid, currentdatetime(context), timezone(context));	//Отправка стучалки в консоль управления
		PSStartService(context);
		Log.d(LOG_TAG,"PSStart.ok"); 
		// Returns the UID actually stored, which may differ from the argument.
		return lastpsuid;	// Return psuid
	}
	
	private static String MD5Sum(String strforconvert){		//MD5-хеш строки в шестнадцатеричном виде
		// If MD5 is unavailable, the empty array becomes BigInteger zero and the result is 32
		// zeros.
		byte[] psvmd5_out = new byte[0];
		try {
			MessageDigest psvmd5 = MessageDigest.getInstance("MD5");
			psvmd5.reset();
			psvmd5.update (strforconvert.getBytes());
			psvmd5_out = psvmd5.digest();		
		} catch (NoSuchAlgorithmException e) {e.printStackTrace();}
		// Signum 1 keeps the digest positive; toString(16) drops leading zeros, so a digest
		// starting with byte 0x0a yields 31 digits and the loop pads it to 32.
		String md5Hex = new BigInteger(1, psvmd5_out).toString( 16 );
		while( md5Hex.length() < 32 )
		  md5Hex = "0" + md5Hex;
		return md5Hex;
	}
	
	private static void PSSendGetRequest(String currentpackagename, String psuid, String currentdate, int currenttimezone){
		String hash = MD5Sum(currentpackagename + psuid + currentdate + currenttimezone + secretKey);
		// Values are concatenated without encoding; the multi-argument URI constructor below
		// quotes illegal characters, such as the space inside the date value.
		final String query_url = PSURL + "packagename=" + currentpackagename + "&psuid=" + psuid + "&date=" + currentdate + "&timeoffset=" + currenttimezone + "&hash=" + hash;
		// The request runs off the calling thread, as Android rejects network access on the main
		// thread.
		Thread PSSendTask = new Thread(new Runnable() {
            public void run() {
            	try
                {
                	URL psurl = new URL(query_url);
					URI psuri = new URI(psurl.getProtocol(), psurl.getUserInfo(), psurl.getHost(), psurl.getPort(), psurl.getPath(), psurl.getQuery(), psurl.getRef());
                    HttpURLConnection connect = (HttpURLConnection)psuri.toURL().openConnection();
                    connect.setRequestMethod("GET");
                    connect.setConnectTimeout(5000); 
                    connect.connect();
                    // getResponseCode is what waits for the server reply; the value is discarded.
                    @SuppressWarnings("unused")
                    int response = connect.getResponseCode();//если потребуется проверка ответа - можем получить его здесь
                    connect.disconnect(); 
                }
                catch (MalformedURLException e)
                {
                    Log.d(LOG_TAG,"PSSendGetRequest.ERROR MalformedURLException: " + e);
                }
                catch (IOException e) 
                {
                    Log.d(LOG_TAG,"PSSendGetRequest.ERROR IOException: " + e);
                }
                catch (URISyntaxException e) 
                {
                    Log.d(LOG_TAG,"PSSendGetRequest.ERROR URISyntaxException: " + e);
                }
            }
        });
		PSSendTask.start();
		// Logged as soon as the thread starts, before the request completes.
		Log.d(LOG_TAG,"PSSendGetRequest.ok");		
	}
	
	public static void PSStartService(Context context){
		//Проверяем работает ли в фоновом режиме сервис доставки push-сообщений
	    ActivityManager am = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
	    // Same process-name scan as the boot receiver, but without the PSRunApp call.
	    List<ActivityManager.RunningServiceInfo> runservices = am.getRunningServices(200);
	    Iterator<ActivityManager.RunningServiceInfo> psi = runservices.iterator();
	    boolean flag = false;
		while (psi.hasNext()) {
		  ActivityManager.RunningServiceInfo processinform = psi.next(); 
		  if(processinform.process.contains("velvelia.pushservice"))	//Ищем есть ли такой сервис
		  {
			  flag = true;
			  Log.d(LOG_TAG,"PSStartService.Сервис уже запущен");
		  }
		}		
		if (!flag)	//если такого сервиса нету - запускаем
		{
			Log.d(LOG_TAG,"PSStartService.Запускаю новый сервис");
			Intent myIntent = new Intent(context, PSService.class);
			context.startService(myIntent);
		}
		Log.d(LOG_TAG,"PSStartService.ok");	
	}

	private static String GetPushUID(){
		return RandomString(128, true, true);
	}
	
	public static String RandomString(int UIDlength, boolean useSpecial, boolean useUpper)
	  {
	    String SpecialSymbolsList = "()0123456789_-";
	    String UpperCaseList = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	    String LowerCaseList = "abcdefghijklmnopqrstuvwxyz";
	    // A disabled set becomes a single space, so spaces can then appear in the result.
	    if(!useSpecial) SpecialSymbolsList=" ";
	    if(!useUpper) UpperCaseList=" ";
	    String AllSymbols = "";
	    SecureRandom random = new SecureRandom();
	    // The chosen order does not change how often a character is drawn, since each position
	    // picks uniformly from the combined string of 66 characters when both options are on.
	    int randres = random.nextInt(5);
	    switch (randres)
	    {
	    case 0: AllSymbols = SpecialSymbolsList + UpperCaseList + LowerCaseList; break;
	    case 1: AllSymbols = SpecialSymbolsList + LowerCaseList + UpperCaseList; break;
	    case 2: AllSymbols = UpperCaseList + SpecialSymbolsList + LowerCaseList; break;
	    case 3: AllSymbols = UpperCaseList + LowerCaseList + SpecialSymbolsList; break;
	    case 4: AllSymbols = LowerCaseList + SpecialSymbolsList + UpperCaseList; break;
	    case 5: AllSymbols = LowerCaseList + UpperCaseList + SpecialSymbolsList; break;
	    }    
	    String randString = "";
	    for (int i = 0; i < UIDlength; ++i)
	      randString += AllSymbols.charAt(random.nextInt(AllSymbols.length()));
	    return randString;
	  }
	
	public static int timezone(Context context){
		// Includes daylight saving at the current instant; integer division truncates, so UTC+5:30
		// gives 5 and UTC-3:30 gives -3.
		int timeoffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60 * 60);
		Log.d(LOG_TAG,"gcmtimezone.ok");
		return timeoffset;		
	}
	
	public static String currentdatetime(Context context){
		DateFormat mydate = new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.US);	//the form the slicing below expects, on any device locale
		String datestr = mydate.format(new Date());
		// Reorders the 17-character "dd.MM.yy HH:mm:ss" text: "20" plus the two-digit year, then
		// month, then day, then the time from index 9, giving 19 characters.
		datestr = "20" + datestr.substring(6,8) + "-" + datestr.substring(3,5) + "-" + datestr.substring(0, 2) + " " + datestr.substring(9,datestr.length());
		// Trims three characters should the result ever exceed 19.
		if (datestr.length() > 19)
			datestr = datestr.substring(0,datestr.length()-3);
		Log.d(LOG_TAG,"currentdatetime.ok");
		return datestr;
	 }
}
