package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

//Обработчик событий для запланированных уведомлений Push-сообщений (работает вне зависимости от того запущено ли приложение в данный момент и может разбудить устройство)
public class PSReceiver extends BroadcastReceiver{
	final static String LOG_TAG = "psvpush_UnityPlugin";

//Установка односторонних уведомлений
	public static void SetNotification(Context context, long delay, String title, String text, String ticker, int sound, int vibrate, int lights, String s_icon_name){
		// The short form has no large icon and uses background colour 0xAA66CC.
		SetNotification(context, delay, title, text, ticker, sound, vibrate, lights, s_icon_name, "", 0xAA66CC);
	}		
	public static void SetNotification(Context context, long delay, String title, String text, String ticker, int sound, int vibrate, int lights, String smallIconResource, String largeIconResource, int bgColor){
		//Функция для планирования локальных уведомлений
		int lastnotif = getlastnotif(context);
		int id=lastnotif + 1;
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PSReceiver.class); 
	    intent.putExtra("pushid", id); 
	    intent.putExtra("gamepackage", context.getPackageName());
	    // Empty muid skips the UID match, empty url opens the app, and flag 0 posts under the
	    // fixed id 1.
	    intent.putExtra("muid", "");
	    intent.putExtra("title", title);
	    intent.putExtra("text", text);
	    intent.putExtra("url", "");
	    intent.putExtra("version", ""); 
	    intent.putExtra("flag", 0);
	    intent.putExtra("s_icon", smallIconResource);
	    intent.putExtra("l_icon", largeIconResource);
	    intent.putExtra("vibrate", (vibrate == 1)); 
	    intent.putExtra("sound", (sound == 1));
	    intent.putExtra("lights", (lights == 1));	//Не реализовано
	    intent.putExtra("ticker", ticker);
	    intent.putExtra("color", bgColor);
		
		// With flags 0 a PendingIntent with an existing request code is reused with its old
		// extras; nextrequest hands out a fresh code each time.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, nextrequest(context), intent, 0);
		// Delay is in milliseconds of wall-clock time from now, and the alarm wakes the device.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pIntent);
	}	
	
//Установка повторяющихся уведомлений
	public static void SetRepeatingNotification(Context context, long delay, String title, String text, String ticker, long rep, int sound, int vibrate, int lights, String smallIconResource, String largeIconResource, int bgColor){
		//Функция для планирования локальных уведомлений
		int lastnotif = getlastnotif(context);
		int id=lastnotif + 1;
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, PSReceiver.class); 
		intent.putExtra("pushid", id); 
		intent.putExtra("gamepackage", context.getPackageName());
		intent.putExtra("muid", "");
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("url", "");
		intent.putExtra("version", ""); 
		intent.putExtra("flag", 0);
		intent.putExtra("s_icon", smallIconResource);
		intent.putExtra("l_icon", largeIconResource);
		intent.putExtra("vibrate", (vibrate == 1)); 
		intent.putExtra("sound", (sound == 1));
		intent.putExtra("lights", (lights == 1));	//Не реализовано
		intent.putExtra("ticker", ticker);
		intent.putExtra("color", bgColor);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, nextrequest(context), intent, 0);
		// rep is the repeat interval in milliseconds.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, rep, pIntent);
	}	

	@SuppressLint("UseValueOf")
	private static int getlastnotif (Context context){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); //Работа с настройками в памяти устройства
		int lastnotif = 1;
		// Stored as a string; a missing or unparsable value gives 1.
		try {lastnotif = new Integer(sp.getString("lastnotifid", "1"));} //пытаемся получить ID последнего пуша чтобы его не отобразить
		catch (Exception ex){}
		return lastnotif;
	}
	
	private static int nextrequest (Context context){	//each scheduled notification its own request code, so that a later one replaces none
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Grows until CancelNotification resets it to 0. The commit happens before returning, so
		// the next call sees the new value.
		int request = sp.getInt("lastrequest", 0) + 1;
		sp.edit().putInt("lastrequest", request).commit();
		return request;
	}
	
	private void setlastnotif (Context context, int id){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); //открываем сохранилище данных в памяти устройства
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("lastnotifid",  "" + id);
		ed.commit();		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager nManager;  //объявляем основной объект для уведомлений
		int PSID_Notification = 1;
		// Only ids above the recorded one are shown; repeated or older ids are dropped.
		int lastnotif = getlastnotif(context);	//получаем последний известый id, для того чтобы не отобразить повторно старое уведомление
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); //открываем сохранилище данных в памяти устройства
		String psuid = sp.getString("UID", "");
		int id;
		id = intent.getIntExtra("pushid", 0);	//из присланной сразу все параметры сигнала достаем
		String muid = intent.getStringExtra("muid");//если есть у уведомления уид адрес - сверяемся с текущим пушуидом устройства
		boolean donotif = true;
		// A muid of 3 or more characters limits the notification to the device with that UID;
		// shorter ones go to every device.
		if (muid != null && muid.length() > 2)
			if (!muid.equals(psuid))
				donotif = false;
		if ((id > lastnotif) & donotif)//Проверяем все ли норм с ID последнего push-уведомления
		{
			String gamepackage = intent.getStringExtra("gamepackage");	//для передачи на главный экран
			String title = intent.getStringExtra("title");
			String text = intent.getStringExtra("text");
			String url = intent.getStringExtra("url");
			String version = intent.getStringExtra("version");
			int flag = intent.getIntExtra("flag", 0);
			String s_icon = intent.getStringExtra("s_icon");
			String l_icon = intent.getStringExtra("l_icon");
			String ticker = intent.getStringExtra("ticker");
			Boolean sound = intent.getBooleanExtra("sound", false);
			Boolean vibrate = intent.getBooleanExtra("vibrate", false);
			// Icon and title under 2 characters fall back to the defaults saved by PSStart.
			if (s_icon == null || s_icon.length() < 2)
				s_icon = sp.getString("s_app_icon", ""); //Иконка по умолчанию
			if (title == null || title.length() < 2)
				title = sp.getString("blank_title", ""); //Текст по умолчанию
			if (l_icon == null)
				l_icon = "";
			nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); //прймем для него инструменты
			//Контентное сообщение
			Uri address = Uri.parse("");
			Intent go_app;
			if (url.length()>0)	{if (url.length() > 7)
					if ((url.substring(0, 7).equals("http://")) | (url.substring(0, 8).equals("https://")) | (url.substring(0, 8).equals("market:/")))
						address = Uri.parse(url);
					else address = Uri.parse("http://" + url);
				else address = Uri.parse("http://" + url);
				go_app = new Intent(Intent.ACTION_VIEW,address); 
			} //Если имеется URL - то информационное
			else  go_app = new Intent(gamepackage);	//Если нету URL - то просто запускаем игру
			Resources res = context.getResources();
			Notification.Builder builder = new Notification.Builder(context); 
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, go_app,0); 
			builder.setContentIntent(contentIntent) 
	         .setWhen(System.currentTimeMillis())
	         .setAutoCancel(true)
	         .setContentTitle(title)
	         .setContentText(text);
			if ((s_icon != null) && (s_icon.length() > 0)) { 
					try {
						int s_icon_id = res.getIdentifier(s_icon,"drawable", context.getPackageName());	//Загрузка изображения ЗНАЧКА из системных ресурсов приложения.
						// A missing drawable gives 0, which is turned into an exception so the
						// default icon is used.
						if (s_icon_id == 0) throw new Resources.NotFoundException(s_icon);	//getIdentifier answers 0 for a missing icon
						builder.setSmallIcon(s_icon_id);
					}
					catch (Exception ex) {
						s_icon = sp.getString("s_app_icon", ""); //Иконка по умолчанию - если что-то не так с иконкой из сообщения
						builder.setSmallIcon(res.getIdentifier(s_icon,"drawable", context.getPackageName()));
					}
					
			}
			if ((l_icon != null) && (l_icon.length() > 0)) 
				try {builder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(l_icon,"drawable", context.getPackageName())));
				}	//Загрузка изображения из системных ресурсов приложения.
				catch (Exception ex){}		
			if (sound) 
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (vibrate)
				builder.setVibrate(new long[] { 1000, 1000});
			Notification notification = builder.build();
			// Flag 0 posts under id 1 and records nothing, so each such notification replaces the
			// previous one. Other flags post under their own id and record it only when shown.
			// Unknown flags show nothing.
			switch (flag)
			{
			case 0: //Если хотим отправлять всем
				nManager.notify(PSID_Notification, notification);
				break;	
			case 1: //Если такого пакета нету на устройстве - значит можно спамить
				String newpackageName="";
				// Takes the package name from character 20 of url onward. A shorter url leaves it
				// empty; an empty name is not found, so the notification is shown.
				try {newpackageName = url.substring(20,url.length());}
				catch (Exception ex) {Log.d(LOG_TAG,"PSReceiver.onReceive.Flag=1, Bad reklama " + newpackageName);}
				if (!isPackageInstalled(context, newpackageName)){
					setlastnotif(context, id);
					nManager.notify(id, notification);}
				break;
			case 2: //Просто отображаем пуш
				setlastnotif(context, id);
				nManager.notify(id, notification);
				break;
			case 3: //Если версия игры не совпадает, то отображаем
				String current_version = "";
				try {
					PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					current_version = pInfo.versionName;
					}catch(Exception ex){}
				// If the version lookup fails, current_version stays empty and any non-empty
				// version extra shows the notification.
				if (!version.equals(current_version))
				{
					setlastnotif(context, id);
					nManager.notify(id, notification);
				}
				break;
			case 4:
				setlastnotif(context, id);
				nManager.notify(id, notification);
				break;
			}				
		}
		Log.d(LOG_TAG,"PSReceiver.onReceive.ok");
	}
	
	boolean isPackageInstalled(Context context, String packageName) {
	    PackageManager pm = context.getPackageManager();
	    boolean available = false;
	    try {
	    	pm.getPackageInfo(packageName, 0);
	    	available = true;
	        } catch (Exception e) {
	        	available = false;}
	    return available;
	}
	
	public static void CancelNotification(Context context){
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(context, PSReceiver.class); 
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Matching ignores extras, so this plain intent finds each scheduled alarm by request code
		// alone.
		for (int request = 1, last = sp.getInt("lastrequest", 0); request <= last; request++) {	//every notification scheduled since the last cancel
			PendingIntent pIntent = PendingIntent.getBroadcast(context, request, intent, 0);
			am.cancel(pIntent);
			pIntent.cancel();	//so that a later notification under this request code carries its own extras
		}
		// Request codes restart at 1 after a cancel.
		sp.edit().putInt("lastrequest", 0).commit();
	}
	
}
