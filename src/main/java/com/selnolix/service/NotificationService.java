/*
 * Keeps an ongoing foreground notification up while a bound MultiService reports a live device
 * connection, and turns taps on its buttons into control packets for that device. Start intents
 * with ACTION_NOTIFICATION_CONTROL carry a command: show binds to MultiService and builds the
 * notification, update rebuilds it, and remove takes it down and unbinds. The static multiService
 * field is set and cleared by the connection callbacks, and both the notification builder and the
 * click receiver read it. isShow is true while the receiver is registered and the service is in
 * the foreground, so createNotification and removeNotification must stay paired.
 */
package com.selnolix.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import com.selnolix.protocol.ATVRemotePacket;

public class NotificationService extends Service {

    /**
     * Used both as the action of the broadcasts behind the notification's buttons and as the
     * receiver's filter; the "com" extra names the view that was tapped.
     */
    public static final String STATUS_BAR_COVER_CLICK_ACTION = "status_bar_action";
    public static final int NOTIFICATION_ID = 111;
    public static final String COMMAND_KEY = "cmd_key";
    public static final String KEY_COMMAND_SHOW = "show_notification";
    public static final String KEY_COMMAND_UPDATE = "update_notification";
    public static final String KEY_COMMAND_REMOVE = "remove_notification";
    public static final String ACTION_NOTIFICATION_CONTROL = "action_notification_control";
    /**
     * Boolean extra read as isStart; it defaults to false when absent.
     */
    public static final String TIME_KEY = "time_key";

    private final static String TAG = "NotificationService";

    private Notification mNotification;

    /**
     * Guards receiver registration: it is registered once, on the first successful build, and
     * unregistered only while registered, because unregistering an unregistered receiver throws
     * IllegalArgumentException.
     */
    private boolean isShow = false;
    /**
     * Holds the bindService result, so ToStopServices unbinds only a binding that was made.
     */
    private boolean isBind = false;

    private MultiServiceConnection serviceConnection;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every remote call
     * first checks it.
     */
    public static IMultiService multiService;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Unregisters the click receiver and leaves the foreground before the service's context is
        // torn down.
        removeNotification();
        super.onDestroy();
        this.stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service is driven only through startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes when the system restarts the service after its process was killed;
        // it is ignored.
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_NOTIFICATION_CONTROL.equals(action)) {
                String commandValue = intent.getStringExtra(COMMAND_KEY);
                boolean isStart = intent.getBooleanExtra(TIME_KEY, false);
                Log.i(TAG, "[onStartCommand] action:" + action + ",cmd:" + commandValue + ",isStart:" + isStart);
                if (KEY_COMMAND_SHOW.equals(commandValue)) {
                    // Binding is asynchronous. createNotification does nothing while multiService
                    // is still null; onServiceConnected shows it then.
                    ToStartServices();
                    showNotification(isStart);
                } else if (KEY_COMMAND_UPDATE.equals(commandValue)) {
                    updateNotification(isStart);
                } else if (KEY_COMMAND_REMOVE.equals(commandValue)) {
                    // The notification is removed before unbinding, so the receiver is gone by the
                    // time multiService loses its connection.
                    removeNotification();
                    ToStopServices();
                }
            } else {
                Log.e(TAG, "illegality action:" + action);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void showNotification(boolean isStart) {
        createNotification(isStart);
    }

    private void updateNotification(boolean isStart) {
        createNotification(isStart);
    }

    public void removeNotification() {
        if (isShow) {
            unregisterReceiver(onClickReceiver);
            // Passing true also cancels the posted notification.
            stopForeground(true);
            isShow = false;
        }
    }

    /**
     * Registered with MultiService.COMMAND_PERMISSION, so only senders that hold that permission
     * reach it.
     */
    BroadcastReceiver onClickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(STATUS_BAR_COVER_CLICK_ACTION)) {
                String action = intent.getStringExtra("com");
                Log.e(TAG, action);
                ATVRemotePacket remotePacket = new ATVRemotePacket();
                // Sized by sizeOf so that format can fill the whole buffer.
                byte[] data = new byte[remotePacket.sizeOf()];
                if (action.equals("btn1")) {
                    remotePacket.SetData((short) 115);
                } else if (action.equals("btn2")) {
                    remotePacket.SetData((short) 114);
                } else if (action.equals("btn3")) {
                    remotePacket.SetData((short) 403);
                } else if (action.equals("btn4")) {
                    remotePacket.SetData((short) 402);
                } else if (action.equals("text_lay")) {
                }
                remotePacket.format(data);
                try {
                    // The packet is sent only while a device is connected; the 50 ms vibration is
                    // feedback that a send happened.
                    if (multiService != null && multiService.isDevConnect()) {
                        multiService.sendCtrCmd(data);
                        Vibrator vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
                        vibrator.vibrate(50);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    try {
                        multiService.closeDevConnect();
                    } catch (RemoteException e1) {
                        e1.printStackTrace();
                    }
                }

            }
        }
    };

    /**
     * Does nothing unless multiService is bound and a device is connected. A call made while the
     * notification is already shown replaces it under the same NOTIFICATION_ID and skips
     * registering the receiver again.
     */
    public void createNotification(boolean isStart) {
        try {
            if (multiService != null) {
                if (multiService.isDevConnect()) {
                    String name = multiService.getConnSvrName();
                    Log.e(TAG, name);
                    long when = System.currentTimeMillis();
                    mNotification = new Notification(R.drawable.icon, "已连接电视:" + name, when);
                    mNotification.icon = R.drawable.icon;
                    // Ongoing flag stops the user from swiping the notification away.
                    mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

                    RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
                    contentView.setImageViewResource(R.id.icon, R.drawable.icon);

                    Intent intentMain = new Intent(Intent.ACTION_MAIN);
                    intentMain.addCategory(Intent.CATEGORY_LAUNCHER);
                    intentMain.putExtra("jump_page", 1);
                    // Tapping the notification body opens another package's launcher activity with
                    // a jump_page extra of 1.
                    intentMain.setClassName("com.selnolix.MultiScreen", "com.selnolix.MultiScreen.MainActivity");
                    intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentMain, 1);
                    mNotification.contentIntent = contentIntent;

                    IntentFilter filter = new IntentFilter();
                    filter.addAction(STATUS_BAR_COVER_CLICK_ACTION);
                    if (!isShow) {
                        registerReceiver(onClickReceiver, filter, MultiService.COMMAND_PERMISSION, null);
                    }
                    // One Intent is reused and each putExtra overwrites "com" before getBroadcast.
                    // The request codes 0 to 4 keep the five PendingIntents apart: intents that
                    // differ only in extras would match one existing PendingIntent, and with flags
                    // 0 that PendingIntent would keep its old extras.
                    Intent intent = new Intent(STATUS_BAR_COVER_CLICK_ACTION);
                    contentView.setOnClickPendingIntent(R.id.btn1, PendingIntent.getBroadcast(this, 0,
                            intent.putExtra("com", "btn1"), 0));
                    contentView.setOnClickPendingIntent(R.id.btn2, PendingIntent.getBroadcast(this, 1,
                            intent.putExtra("com", "btn2"), 0));
                    contentView.setOnClickPendingIntent(R.id.btn3, PendingIntent.getBroadcast(this, 2,
                            intent.putExtra("com", "btn3"), 0));
                    contentView.setOnClickPendingIntent(R.id.btn4, PendingIntent.getBroadcast(this, 3,
                            intent.putExtra("com", "btn4"), 0));
                    contentView.setOnClickPendingIntent(R.id.text_lay, PendingIntent.getBroadcast(this, 4,
                            intent.putExtra("com", "text_lay"), 0));
                    mNotification.contentView = contentView;
                    mNotification.contentView.setTextViewText(R.id.text2, multiService.getConnSvrName());
                    mNotification.contentView.setTextViewText(R.id.text3, "(已连接)");
                    // Posts the notification and moves the service to the foreground under the
                    // same id that removeNotification clears.
                    startForeground(NOTIFICATION_ID, mNotification);
                    isShow = true;
                }
            } else {
                Log.e(TAG, "mNotification ssss");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            try {
                multiService.closeDevConnect();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Acts only while no binder is held. Calling startService before bindService keeps
     * MultiService running after a later unbind, and setPackage makes the intent explicit.
     */
    public void ToStartServices() {
        Log.e(TAG, "ToStartServices");
        if (multiService == null) {
            Intent intent = new Intent("com.selnolix.multiservice").setPackage(getPackageName());
            if (serviceConnection == null) {
                serviceConnection = new MultiServiceConnection();
            }
            if (intent != null && serviceConnection != null) {
                startService(intent);
                isBind = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                if (isBind) {
                    Log.v(TAG, "bind MultiService succeed");
                } else {
                    Log.v(TAG, "bind MultiService failed");
                }
            }
        }
    }

    /**
     * Only unbinds; MultiService, started by ToStartServices, keeps running.
     */
    public void ToStopServices() {

        if (serviceConnection != null) {
            if (isBind) {
                unbindService(serviceConnection);
                isBind = false;
            }
            Log.e(TAG, "ToStopServices");
        }
    }

    private class MultiServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The build with false shows the notification for show requests that arrived before
            // binding finished.
            multiService = IMultiService.Stub.asInterface(service);
            if (multiService != null) {
                Log.v(TAG, "multiService :" + multiService);
                createNotification(false);
            } else {
                Log.v(TAG, "multiService : null");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the remote process dies; clearing the field makes the builder and the
            // receiver skip remote calls until a rebind.
            multiService = null;
        }
    }
}
