/*
 * Foreground service driven by intent actions: "FOREGROUND" posts a persistent notification with
 * terminate and show actions, "BACKGROUND" removes it, and "REMOVE" stops the service and finishes
 * the running map activity. Any other intent, including the null intent of a sticky restart, just
 * starts the service and a timer. The notification's actions send intents back into
 * onStartCommand, so the action strings must match exactly.
 */
package com.cymefen.yotamap;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class KeepService extends Service {
    Handler handler = new Handler();
    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Sent both by the notification's terminate action and when the notification is dismissed.
        if (intent!=null && intent.getAction()!=null && intent.getAction().equals("REMOVE")) {
            Log.d("KeepService","Stop");
            stopForeground(true);
            stopSelf();
            // The activity finished here follows the same API-level split that MainActivity uses
            // to choose which activity to launch.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if (Main3Activity.Self != null) Main3Activity.Self.finishAndRemoveTask();
            } else
            if (MainBSActivity.Self!=null) MainBSActivity.Self.finishAndRemoveTask();
        } else
        if (intent!=null && intent.getAction()!=null && intent.getAction().equals("BACKGROUND")) {
            Log.d("KeepService","Background");
            stopForeground(true);
        } else
        if (intent!=null && intent.getAction()!=null && intent.getAction().equals("FOREGROUND")) {
            Log.d("KeepService","Foreground");

            Notification.Builder builder;
            PendingIntent pI;

            builder = new Notification.Builder(this);

            builder.setContentTitle(getString(R.string.notify));
            builder.setContentText(getString(R.string.running));
            // Tapping the notification reopens the app through MainActivity, which then picks the
            // right screen.
            builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 2, (new Intent(getApplicationContext(), MainActivity.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT));

            // One PendingIntent serves as both the delete intent and the terminate button, so
            // swiping the notification away has the same effect as pressing terminate.
            pI = PendingIntent.getService(this,1,new Intent("REMOVE",null,this,KeepService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(pI);
            builder.addAction(new Notification.Action(0,getString(R.string.terminate), pI));

            // Request code 2 and FLAG_UPDATE_CURRENT match the content intent above, so both refer
            // to the same PendingIntent.
            pI = PendingIntent.getActivity(getApplicationContext(), 2, (new Intent(getApplicationContext(), MainActivity.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(new Notification.Action(0, getString(R.string.show), pI));

            builder.setSmallIcon(R.drawable.map_icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

            // Notification id 1; stopForeground(true) in the other branches removes it again.
            startForeground(1, builder.build());

        } else {
            Log.d("KeepService","Start");
            super.onStartCommand(intent, flags, startId);
            // The runnable reposts itself every 60000 ms on the main looper and does nothing else.
            handler.postDelayed(new Runnable() { public void run() { handler.postDelayed(this, 60000); } }, 60000);
        }
        // START_STICKY makes the system recreate the service after it is killed and deliver a null
        // intent, which takes the default branch.
        return START_STICKY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("KeepService","Stop");
    }
}
