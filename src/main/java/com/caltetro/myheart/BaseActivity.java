/*
 * Base activity that gives subclasses shared dialogs, notifications, a screen wake lock and a
 * binding to ECGWebBackgroundService. bindBackgroundService records whether binding started, and
 * the connection callback stores the binder and then calls the onServiceReady hook; isServiceReady
 * requires both. onCreate reads the screen metrics and registers the activity with the
 * application, and onDestroy unbinds only when a bind was reported.
 */
package com.caltetro.myheart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.caltetro.navigation.ActivityLauncher;
import com.caltetro.ecg.report.ScreenUtils;

public class BaseActivity extends Activity
{
    public final String logTag = "myHeart:BaseActivity";

    /**
     * In this class it is assigned only by serviceConnection, so it stays null between
     * bindBackgroundService and the connect callback.
     */
    protected ECGWebBackgroundService.ServiceBinder serviceBinder = null;
    /**
     * Holds what bindService returned, which is true once the bind request is accepted, before any
     * connection exists.
     */
    private Boolean isServiceBound = false;
    protected ScreenUtils.ScreenMetrics screenMetrics;
    PowerManager.WakeLock wakeLock;

    protected void showExitDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_exit);
        builder.setTitle(R.string.dialog_tip);
        builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                ActivityLauncher.killApp(BaseActivity.this);
            }
        });

        builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        // The dialog is shown only while the activity is not finishing, since a finishing
        // activity's window can no longer host one.
        if (!isFinishing()) {
            builder.create().show();
        }
    }

    protected Boolean isServiceReady()
    {
        return isServiceBound && serviceBinder != null;
    }

    protected void initScreenMetrics()
    {
        screenMetrics = ScreenUtils.getScreenMetrics(this);
    }

    /**
     * Each call makes a new screen-bright lock tagged with logTag, acquires it and keeps it in
     * wakeLock.
     */
    protected void acquireWakeLock()
    {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, logTag);
        wakeLock.acquire();
    }

    protected void bindBackgroundService()
    {
        Intent serviceIntent = new Intent(this, ECGWebBackgroundService.class);
        isServiceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {}

        @Override
        public void onServiceConnected(ComponentName cName, IBinder binder)
        {
            // The binder is stored before onServiceReady, so overrides can use it right away.
            serviceBinder = (ECGWebBackgroundService.ServiceBinder)binder;
            onServiceReady();
        }
    };

    /**
     * Hook for subclasses, called on each connection; it does nothing here.
     */
    protected void onServiceReady()
    {

    }

    /**
     * Reuses this activity's launching intent with SINGLE_TOP, so tapping the notification brings
     * back the running instance rather than a new one. From Android O on, the builder takes the
     * channel id from a string resource.
     */
    protected Notification buildNotification(String tickerText, String title, String message)
    {

        Intent notificationIntent = getIntent();
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        android.support.v4.app.NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_id = getResources().getString(R.string.channel_id);
            mBuilder = new NotificationCompat.Builder(this, channel_id);
        }
        else
            mBuilder = new NotificationCompat.Builder(this);

        return mBuilder.setTicker(tickerText).setSmallIcon(R.drawable.icon).setContentIntent(intent).setOngoing(true).setAutoCancel(true)
                .setContentTitle(title).setContentText(message).setPriority(NotificationCompat.PRIORITY_MAX).setDefaults(Notification.DEFAULT_ALL).build();
    }

    protected void showNotification(int notificationId, String tickerText, String title, String message)
    {
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, buildNotification(tickerText, title, message));
    }

    protected void cancelNotification(int notificationId)
    {
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    protected void showErrorAndFinish(String title, String message)
    {
        showMessageWithListener(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * OK runs the caller's listener, while Cancel only dismisses.
     */
    protected void showAlert(String title, String message, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(getString(R.string.dialog_ok), listener);
        builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        if (!isFinishing()) {
            builder.create().show();
        }
    }

    protected void showMessage(String title, String message)
    {
        showMessageWithListener(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * A null listener turns this into showErrorAndFinish, so OK then finishes the activity;
     * otherwise the dialog has a single OK button that runs the listener.
     */
    protected void showMessageWithListener(String title, String message, final DialogInterface.OnClickListener listener)
    {
        if (listener == null) {
            showErrorAndFinish(title, message);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok), listener);

        if (!isFinishing()) {
            builder.create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScreenMetrics();
		// Registers each created activity with the application instance.
		HKApplication.getInstance().registerActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        // Unbinds only when the bind succeeded, since unbinding a connection that was never bound
        // throws IllegalArgumentException.
        if (isServiceBound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

}
