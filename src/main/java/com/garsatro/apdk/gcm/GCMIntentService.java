/*
 * Turns a received push intent into a system notification that opens ProjectActivity. The
 * "timestamp" extra becomes the notification id, so each message gets its own notification instead
 * of replacing the last one. If that extra is missing or not a valid int, a random id is used.
 * Only intents whose action is the C2DM RECEIVE action are shown. Tapping the notification
 * rebuilds ProjectActivity's parent back stack, and the receiver's wakeful intent is released
 * after the notification is posted.
 */
package com.garsatro.apdk.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.garsatro.apdk.Constants;
import com.garsatro.apdk.R;
import com.garsatro.apdk.activities.ProjectActivity;

import java.util.Random;

public class GCMIntentService extends IntentService {

  public static final int NOTIFICATION_ID = 1;

  private NotificationManager mNotificationManager;
  NotificationCompat.Builder builder;
  private final String TAG = GCMIntentService.class.getSimpleName();

  public GCMIntentService() {
    // The name given here only labels the IntentService's worker thread.
    super("string");
    Log.d(TAG, "Loaded Intent Service");
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    // Build the notification from whatever is sent from the server
    int timestamp;
    try {
      // A missing extra also lands in the catch, because parseInt(null) throws
      // NumberFormatException. A value beyond int range, such as a 13-digit millisecond count,
      // falls back to a random id as well.
      timestamp = Integer.parseInt(intent.getStringExtra("timestamp"));
    } catch (NumberFormatException e) {
      Random random = new Random();
      timestamp = random.nextInt();
    }
    Log.i(TAG,"Got Message" + timestamp);
    String messageType = intent.getAction();
    if (messageType.equals("com.google.android.c2dm.intent.RECEIVE")) {
      final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
      mBuilder.setSmallIcon(R.drawable.notification_icon);
      mBuilder.setContentTitle(intent.getStringExtra("name"));
      mBuilder.setContentText(intent.getStringExtra("message"));
      mBuilder.setAutoCancel(true);

      Intent resultIntent = new Intent(this, ProjectActivity.class);
       Bundle bundle = new Bundle();
       bundle.putString(Constants.EXTRA_ACCOUNT_ID,intent.getStringExtra("accountId"));
       bundle.putString(Constants.EXTRA_PROJECT_ID,intent.getStringExtra("appId"));
       bundle.putBoolean(Constants.EXTRA_PROJECT_IS_RELEASED,intent.getBooleanExtra("released",false));
       bundle.putBoolean(Constants.EXTRA_ENABLE_ANALYTICS,intent.getBooleanExtra("released",false));


      resultIntent.putExtras(bundle);

      TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
      stackBuilder.addParentStack(ProjectActivity.class);

      stackBuilder.addNextIntent(resultIntent);
      // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent,
      // and each new message replaces that intent's extras.
      PendingIntent resultPendingIntent =
              stackBuilder.getPendingIntent(
                      0,
                      PendingIntent.FLAG_UPDATE_CURRENT
              );
      mBuilder.setContentIntent(resultPendingIntent);
      NotificationManager mNotificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      mNotificationManager.notify(timestamp, mBuilder.build());

      // Releases the wake lock that GCMBroadcastReceiver took when it started this service.
      GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
  }
}
