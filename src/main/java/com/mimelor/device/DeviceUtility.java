package com.mimelor.device;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.mimelor.SClientManager;
import com.mimelor.internal.Utility;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SEvent;
import com.mimelor.model.SObject;
import com.mimelor.receiver.AlarmReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class DeviceUtility {

	static NotificationStyle s_notificationType = null;
	static Boolean s_isInteractiveNotificationsEnable = null;
	
	enum NotificationStyle {SIMPLE,EXTENDED_DESCRIPTION,EXTENDED_IMAGE}
	
	private DeviceUtility() {
	}
	
	/**
	 *  This function show notification on statusbar with system specific default behaviour
	 *  
	 * @param context
	 * @param title - falls back to the app name when null
	 * @param msg
	 * @param extras - may be null
	 * @param sound - if true, play notification sound
	 * @param vibrate - if true, vibrate device
	 */
	public static void showNotification(Context context, String title, String msg, Bundle extras, boolean sound, boolean vibrate){
		
		// Passes an empty description, so the extended styles show the message followed by a
		// trailing line separator.
		showNotification(context, title, msg, "", extras, sound, vibrate);
	}
	
	/**
	 * Resolves the style once from the notification_style string resource ("1", "2" or "3") and
	 * caches it in a static. Any other value, or a missing resource, caches SIMPLE, so later calls
	 * never reread the resource.
	 */
	private static NotificationStyle getDefaultNotificationStyle(Context context) {
		if (s_notificationType == null) {//notification style retrieved first time and then instantiated for later calls so that every time it not go in to the function
			String notificationTypeStr = Utility.getStringResourceByName(context, "notification_style");
			if (notificationTypeStr != null) {
				if (notificationTypeStr.equals("1")) {
					s_notificationType = NotificationStyle.SIMPLE;
				} else if (notificationTypeStr.equals("2")) {
					s_notificationType = NotificationStyle.EXTENDED_DESCRIPTION;
				} else if (notificationTypeStr.equals("3")) {
					s_notificationType = NotificationStyle.EXTENDED_IMAGE;
				}
			}
		}
		
		if (s_notificationType == null) {
			s_notificationType = NotificationStyle.SIMPLE;
		}
		
		return s_notificationType;
	}
	
	/**
	 * Looks up the campaign ("c") or event campaign ("ec") named by a push payload. Returns null
	 * for a null type or id, an unknown type, or an id that does not parse to a positive int, such
	 * as "abc" or "0".
	 */
	private static SObject getSObject(Context context, String type, String idstr) {
		SObject result = null;
		
		if (type != null && idstr != null) {
			int id = 0;
			
			try {
				id = Integer.parseInt(idstr);
			}catch (Exception e) {}
			
			if (id > 0) {
				if (type.equals("c")) {
					result = SClientManager.getInstance().getCampaignById(context, id);
				} else if (type.equals("ec")) {
					result = SClientManager.getInstance().getEventCampaignById(context, id);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first image URL. Returns null when the object is neither exactly SCampaign nor
	 * exactly SEvent, since subclasses do not match, or when reading the first image throws, as
	 * with an empty array.
	 */
	private static String getImageUrl(SObject object) {
		String result = null;
		
		if (object != null) {
			try {
				if (object.getClass() == SCampaign.class) {
					result = ((SCampaign)object).getImages()[0];
				} else if (object.getClass() == SEvent.class) {
					result = ((SEvent)object).getImages()[0];
				}
			}catch(Exception e) {}
		}
    	
		return result;
	}
	
	/**
	 * Uses the same one-time caching as the style. Only the resource value "1" enables actions;
	 * anything else, or no resource, caches false.
	 */
	private static boolean isInteractiveNotificationsEnable(Context context) {
		if (s_isInteractiveNotificationsEnable == null) {//interactive notification style retrieved first time and then instantiated for later calls so that every time it not go in to the function
			String interactiveNotificationsEnableStr = Utility.getStringResourceByName(context, "interactive_notifications");
			if (interactiveNotificationsEnableStr != null) {
				if (interactiveNotificationsEnableStr.equals("1")) {
					s_isInteractiveNotificationsEnable = true;
				} else {
					s_isInteractiveNotificationsEnable = false;
				}
			}
		}
		
		if (s_isInteractiveNotificationsEnable == null) {
			s_isInteractiveNotificationsEnable = false;
		}
		
		return s_isInteractiveNotificationsEnable;
	}
	
	/**
	 *  This function show notification on statusbar with system specific default behaviour
	 *  
	 * @param context
	 * @param title - falls back to the app name when null
	 * @param msg
	 * @param description
	 * @param extras - may be null
	 * @param sound - if true, play notification sound
	 * @param vibrate - if true, vibrate device
	 */
	public static void showNotification(final Context context,final String title,final String msg, final String description, final Bundle extras, final boolean sound,final boolean vibrate) {
		// This runs on its own thread because the image style downloads a picture over the
		// network, which Android forbids on the main thread. Callers return before the
		// notification is posted.
		new Thread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				showNotificationSync(context, title, msg, description, extras, sound, vibrate);
			}
		}).start();
	}
	
	/**
	 *  This function show notification on statusbar with system specific default behaviour
	 *  
	 * @param context
	 * @param title - falls back to the app name when null
	 * @param msg
	 * @param description
	 * @param extras - may be null
	 * @param sound - if true, play notification sound
	 * @param vibrate - if true, vibrate device
	 */
	@SuppressWarnings("deprecation")
	private static void showNotificationSync(Context context,String title,String msg, String description, Bundle extras, boolean sound,boolean vibrate) {
		Date date = new Date();
		long inSec = date.getTime();
		// The millisecond clock is folded into an int here. nid is both the notification id and
		// the request code of every PendingIntent built below. With flags 0, a PendingIntent whose
		// request code and intent match an existing one is reused with the old extras, so a
		// different nid per call keeps a tap from opening stale data.
		if(inSec >= Integer.MAX_VALUE){
			int wraps = (int) (Math.floor(inSec / Integer.MAX_VALUE));
			inSec -= (Integer.MAX_VALUE * wraps);
		}
		int nid = (int) (inSec);

		int drawableResourceId = context.getResources().getIdentifier(
				"ic_launcher", "drawable", context.getPackageName());
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (title == null) {
			title = Utility.getAppName(context);
		}

		String type = null, id = null;
		SObject object = null;
		// Payload values are copied onto the launch intent, with "message" stored under "msg". nid
		// is attached only when extras exist.
		if (extras != null) {
			type = extras.getString("type");
			String msgStr = extras.getString("message");
			id = extras.getString("id");

			if (type != null) {
				notificationIntent.putExtra("type", type);
			}
			
			if (msgStr != null) {
				notificationIntent.putExtra("msg", msgStr);
			}

			if (id != null) {
				notificationIntent.putExtra("id", id);
			}
			
			object = getSObject(context, type, id);
			notificationIntent.putExtra("nid", nid);
		}

		// If the launched activity is already on top, it receives this intent through onNewIntent
		// instead of a new instance being started, and activities above it are cleared.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context,nid, notificationIntent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

		builder.setContentIntent(contentIntent).setSmallIcon(drawableResourceId).setTicker(msg)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(title).setContentText(msg);
		
		NotificationStyle notifStyle = getDefaultNotificationStyle(context);
		if (notifStyle == NotificationStyle.SIMPLE) {
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
		} else if (notifStyle == NotificationStyle.EXTENDED_DESCRIPTION) {
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg + System.getProperty("line.separator") + description));
		} else if (notifStyle == NotificationStyle.EXTENDED_IMAGE) {
			String url = getImageUrl(object);
			boolean imageAvailable = false;
			// If the image cannot be fetched or decoded, whether by IOException or by decodeStream
			// returning null, the notification falls back to the description text.
			if (url != null) {
				Bitmap remotePicture = null;
				InputStream pictureStream = null;
				try {
					pictureStream = (InputStream)new URL(url).getContent();
					remotePicture = BitmapFactory.decodeStream(pictureStream);
				} catch (IOException e) {
				} finally {
					if (pictureStream != null) {
						try {
							pictureStream.close();
						} catch (IOException e) {}
					}
				}
				
				if (remotePicture != null) {
					NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
					notiStyle.setBigContentTitle(title);
					notiStyle.setSummaryText(msg);
					notiStyle.bigPicture(remotePicture);
					
			        builder.setStyle(notiStyle);
			        
			        imageAvailable = true;
				}
			}
			
			if (!imageAvailable) {
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg + System.getProperty("line.separator") + description));
			}
		} 
		
		//add interactive notification action
		if (SClientManager.getInstance().isSignedIn(context) && isInteractiveNotificationsEnable(context)) {
			// Action buttons need a signed-in user and interactive notifications enabled. They are
			// added only for an object of exact class SCampaign whose subtype is NON_TRANSACTIONAL
			// or BUY_ZERO_DOLLAR, and the first button reads "Buy Now" only for BUY_ZERO_DOLLAR.
			if (object != null && object.getClass() == SCampaign.class) {
				SCampaign thisObject = (SCampaign)object;
				if (thisObject.getSubType() != null && (thisObject.getSubType() == SCampaign.SubType.NON_TRANSACTIONAL || thisObject.getSubType() == SCampaign.SubType.BUY_ZERO_DOLLAR)) {
					//get Now intent
					Intent getNowIntent = new Intent(context, AlarmReceiver.class);
					getNowIntent.putExtra("ALARM_TYPE_KEY", "INTERACTIVE_NOTIFICATION");
					getNowIntent.putExtra("intentType", 1);	//1 for get now action
					getNowIntent.putExtra("type", type);
					getNowIntent.putExtra("notificationId", nid);
					getNowIntent.putExtra("id", id);
					PendingIntent getNowPendingIntent = PendingIntent.getBroadcast(context, nid, getNowIntent, 0);
					
					//dismiss intent
					Intent dismissIntent = new Intent(context, AlarmReceiver.class);
					dismissIntent.putExtra("ALARM_TYPE_KEY", "INTERACTIVE_NOTIFICATION");
					dismissIntent.putExtra("intentType", 2);	//2 for dismiss action
					dismissIntent.putExtra("type", type);
					dismissIntent.putExtra("notificationId", nid);
					dismissIntent.putExtra("id", id);
					dismissIntent.setAction("Dismiss");	//another intent than get now, so it gets its own PendingIntent
					PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, nid, dismissIntent, 0);
					
					int iconId = 0;
					builder.addAction(iconId, (thisObject.getSubType() == SCampaign.SubType.BUY_ZERO_DOLLAR)?"Buy Now":"Get Now", getNowPendingIntent);
					builder.addAction(iconId, "Dismiss", dismissPendingIntent);
				}				
			}						
		}
		
		Notification notification = builder.build();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Sound and vibration are OR-ed into defaults after build(), adding to whatever the
		// builder already set.
		if (sound)
			notification.defaults |= Notification.DEFAULT_SOUND;
		
		if (vibrate)
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		notificationManager.notify(nid, notification);
	}
}
