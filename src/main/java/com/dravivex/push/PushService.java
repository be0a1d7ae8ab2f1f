/*
 * Keeps an MQTT connection over SSL to a push broker, subscribes to the device's own topic and a
 * public topic, and turns incoming JSON payloads into app broadcasts or notifications. Every
 * request arrives as a start-service intent (start, stop, keep-alive, reconnect) and is dispatched
 * in onStartCommand. The blocking connect and disconnect calls run on a dedicated HandlerThread. A
 * repeating wake-up alarm publishes a one-byte keep-alive every three minutes, and a failed
 * publish or a lost connection leads to a reconnect while the service is marked started. The
 * started flag and last connection time are mirrored into private SharedPreferences, so a
 * recreated service can resume, and start() connects only if the last attempt was over five
 * minutes ago.
 */
package com.dravivex.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dravivex.aside.R;
import com.dravivex.aside.common.Preferences;
import com.dravivex.aside.topic.TopicListActivity;
import com.dravivex.aside.topic.TopicTimelineActivity;
import com.dravivex.aside.ui.BrowserActivity;
import com.dravivex.aside.ui.DetailActivity;
import com.dravivex.aside.ui.HotCommentActivity;
import com.dravivex.aside.ui.HotUserActivity;
import com.dravivex.aside.ui.MainActivity;
import com.dravivex.aside.ui.PrivateMessageActivity;
import com.dravivex.aside.ui.SplashActivity;
import com.dravivex.aside.ui.SystemMessageActivity;
import com.dravivex.aside.ui.TruthActivity;
import com.dravivex.util.Connectivity;
import com.dravivex.util.UncaughtExceptionHandler;

import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * 推送服务
 */
public class PushService extends Service implements MqttCallback {

    /**
     * Three minutes (180000 ms). This is both the delay before the first keep-alive alarm and its
     * repeat period.
     */
    private static final long KEEP_ALIVE_INTERVAL = 1000 * 60 * 3;
    /**
     * A single zero byte, published to the device topic as the keep-alive payload.
     */
    private static final byte[] KEEP_ALIVE_MESSAGE = {0};
    public static String PUSH_URL_FORMAT = "ssl://%s:%d";
    /**
     * The production host, used when the "push_domain" preference is absent and test mode is off.
     */
    public static String PUSH_DOMAIN = "push.example";
    /**
     * Used instead of PUSH_DOMAIN when Preferences.isTestMode() is true and no "push_domain"
     * preference is stored.
     */
    public static String PUSH_DOMAIN_DEV = "push-dev.example";
    public static int PUSH_PORT = 28283;
    private static final String PUSH_THREAD_NAME = "ASIDE.DRAVIVEX[PushService]";

    private static final String ACTION_START = "ASIDE.DRAVIVEX.START";
    private static final String ACTION_STOP = "ASIDE.DRAVIVEX.STOP";
    private static final String ACTION_KEEPALIVE = "ASIDE.DRAVIVEX.KEEP_ALIVE";
    private static final String ACTION_RECONNECT = "ASIDE.DRAVIVEX.RECONNECT";

    /**
     * Created once in onCreate and handed to every new MqttClient, so in-flight state survives
     * reconnects but not the process.
     */
    private MemoryPersistence mMemStore;
    /**
     * Null whenever there is no live client. connect sets it, while the stop runnable and
     * connectionLost clear it, and reconnectIfNecessary treats null as the cue to connect again.
     */
    private MqttClient mClient;
    /**
     * Cached keep-alive topic, looked up lazily in sendKeepAlive and reset to null for each new
     * client.
     */
    private MqttTopic mKeepAliveTopic;
    /**
     * In-memory copy of the "push_isStarted" preference. It starts false for every new service
     * instance.
     */
    private boolean mStarted;
    private AlarmManager mAlarmManager;
    private SharedPreferences mPrefs;
    private static String NOTIF_TITLE = "身边";
    /**
     * Incremented twice per notification, once for the PendingIntent request code and once for the
     * notification id. The first notification therefore uses request code 0 and id 1, and the next
     * uses 2 and 3.
     */
    private static int NOTIF_CONNECTED = 0;
    private NotificationManager mNotifMan;
    private ConnectionLog mLog;
    /**
     * Posts work to the PUSH_THREAD_NAME looper so network calls never run on the main thread.
     */
    private Handler mConnHandler;


    /**
     * Called from PushReceiver. Starting an already running service only delivers a new intent to
     * onStartCommand.
     */
    public static void actionStart(Context ctx) {
        Intent i = new Intent(ctx, PushService.class);
        i.setAction(ACTION_START);
        ctx.startService(i);
    }

    public static void actionStop(Context ctx) {
        Intent i = new Intent(ctx, PushService.class);
        i.setAction(ACTION_STOP);
        ctx.startService(i);
    }

    /**
     * Sends the same action that the repeating alarm sends, forcing an immediate keep-alive.
     */
    public static void actionPing(Context ctx) {
        Intent i = new Intent(ctx, PushService.class);
        i.setAction(ACTION_KEEPALIVE);
        ctx.startService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Replaces the default uncaught-exception handler for every thread in the process, not
        // just this service.
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(this));
        if (Preferences.DEBUG) {
            try {
                mLog = new ConnectionLog();
                log("打开日志记录");
            } catch (Exception e) {
                log("日志记录打开失败", e);
            }
        }
        log("创建服务");
        HandlerThread thread = new HandlerThread(PUSH_THREAD_NAME);
        thread.start();
        mConnHandler = new Handler(thread.getLooper());
        mPrefs = getSharedPreferences("push_service_preference", MODE_PRIVATE);
        mMemStore = new MemoryPersistence();
        mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        mNotifMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Must come last because it uses mPrefs and mAlarmManager, which are set up just above.
        handleCrashedService();
    }

    private void handleCrashedService() {
        // True only if an earlier instance persisted a started state without a matching stop. The
        // fresh instance has mStarted false, so start() will not return early.
        if (wasStarted()) {
            log("处理服务异常中...");
            // Cancels any alarm left from the earlier instance before start() decides whether to
            // reconnect.
            stopKeepAlives();
            start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String action = intent.getAction();
        // An intent without an action is only logged, and nothing is started or stopped.
        if (action == null) {
            log("启动服务失败,可能是一个异常 Action:" + action);
        } else {
            log("服务被启动,来源意图:" + intent);
            if (action.equals(ACTION_START)) {
                start();
            } else if (action.equals(ACTION_STOP)) {
                stop();
            } else if (action.equals(ACTION_KEEPALIVE)) {
                keepAlive();
            } else if (action.equals(ACTION_RECONNECT)) {
                // Reconnecting only makes sense with a network available; otherwise the intent is
                // dropped.
                if (Connectivity.isConnected(this)) {
                    reconnectIfNecessary();
                }
            }
        }
        // Asks the system to recreate the service after the process is killed and redeliver the
        // last intent.
        return START_REDELIVER_INTENT;
    }

    private boolean wasStarted() {
        return mPrefs.getBoolean("push_isStarted", false);
    }

    private void setStarted(boolean started) {
        // commit() writes synchronously, so the persisted flag is stored before the in-memory flag
        // changes.
        mPrefs.edit().putBoolean("push_isStarted", started).commit();
        mStarted = started;
    }

    private synchronized void start() {
        log("启动服务...");
        // A second start while connected is a no-op; start() only runs again after stop or a fresh
        // instance.
        if (mStarted) {
            if (Preferences.DEBUG) {
                log("试图启动【正在运行】的服务 return");
            }
            return;
        }
        // A leftover keep-alive alarm is cancelled here. connect schedules a new one only after a
        // successful subscribe.
        if (hasScheduledKeepAlives()) {
            stopKeepAlives();
        }
        // getLastConnection() is 0 when the key is absent, so the first start, or any start after
        // stop removed the key, connects at once. With a last attempt at 10:00, a start at 10:03
        // does nothing and one at 10:06 connects.
        if (System.currentTimeMillis() - getLastConnection() > 5 * 60 * 1000) {
            connect();
        }
    }

    private synchronized void stop() {

        // Requires mStarted. When mClient is null nothing is posted and the started flag is left
        // as is.
        if (!mStarted) {
            if (Preferences.DEBUG) {
                log("试图停止【没有运行】的服务 return");
            }
            return;
        }
        if (mClient != null) {
            // Disconnect runs on the connection thread. The cleanup after it also runs there, so
            // the state is cleared only once disconnect returns or fails.
            mConnHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mClient.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mClient = null;
                    setStarted(false);
                    // Removing the last connection time lets the next start() connect without
                    // waiting five minutes.
                    mPrefs.edit().remove("push_last_connection").commit();
                    stopKeepAlives();
                }
            });
        }
    }

    private synchronized void connect() {
        log("正在连接...");
        // The device id is used both as the MQTT client id and as the private topic. Without it
        // there is no connection at all.
        String deviceId = mPrefs.getString("push_topic", null);
        if (deviceId == null) {
            log("设备id为空");
        } else {
            String url;
            try {
                if (Preferences.isTestMode()) {
                    url = String.format(Locale.US, PUSH_URL_FORMAT, mPrefs.getString("push_domain", PUSH_DOMAIN_DEV), PUSH_PORT);
                } else {
                    url = String.format(Locale.US, PUSH_URL_FORMAT, mPrefs.getString("push_domain", PUSH_DOMAIN), PUSH_PORT);
                }
                // Building the client fails fast on a malformed URL, which is caught below and
                // ends connect without posting anything.
                mClient = new MqttClient(url, deviceId, mMemStore);
                mKeepAliveTopic = null;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            mConnHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Subscribes to the private topic and the public topic, with "none" and
                    // "pubnone" as fallbacks if the preferences are missing.
                    String topic[] = {mPrefs.getString("push_topic", "none"), mPrefs.getString("push_public_topic", "pubnone")};
                    // QoS 2 on both topics asks the broker for exactly-once delivery.
                    int qos[] = {2, 2};
                    try {
                        MqttConnectOptions mOpts = new MqttConnectOptions();
                        // Without a clean session the broker keeps subscriptions and queued
                        // messages for this client id between connections.
                        mOpts.setCleanSession(false);
                        // Gives up connecting after 60 seconds.
                        mOpts.setConnectionTimeout(60);
                        // The attempt time is saved before connecting, so start() counts attempts
                        // rather than successes.
                        saveLastConnection();
                        mClient.connect(mOpts);
                        // Leaves the service unmarked as started if the client was cleared or
                        // isn't connected once connect returns.
                        if (mClient == null || !mClient.isConnected()) {
                            return;
                        }
                        mClient.subscribe(topic, qos);
                        // The callback is set only after subscribing, so connectionLost and
                        // messageArrived fire only for a fully set-up session.
                        mClient.setCallback(PushService.this);
                        setStarted(true);
                        log("连接成功");
                        startKeepAlives();
                    } catch (Exception e) {
                        // A failed attempt also records its time, so start() will not retry for
                        // five minutes.
                        saveLastConnection();
                        e.printStackTrace();
                        // mStarted is cleared without touching the persisted flag. The stop() that
                        // follows then finds mStarted false and returns immediately.
                        mStarted = false;
                        stop();
                    }
                }
            });
        }
    }

    private void saveLastConnection() {
        mPrefs.edit().putLong("push_last_connection", System.currentTimeMillis()).commit();
    }

    private long getLastConnection() {
        return mPrefs.getLong("push_last_connection", 0);
    }

    private void startKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, PushService.class);
        i.setAction(ACTION_KEEPALIVE);
        // Request code 0 plus the same component and action let stopKeepAlives and
        // hasScheduledKeepAlives match this PendingIntent.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        // RTC_WAKEUP wakes the device so the keep-alive is sent even while it sleeps.
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pi);
    }


    private void stopKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, PushService.class);
        i.setAction(ACTION_KEEPALIVE);
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        mAlarmManager.cancel(pi);
    }

    private synchronized void keepAlive() {
        // With no network the tick is skipped entirely, and a later alarm tick tries again.
        if (Connectivity.isConnected(this)) {
            try {
                sendKeepAlive();
            } catch (MqttConnectivityException ex) {
                ex.printStackTrace();
                reconnectIfNecessary();
            } catch (Exception e) {
                e.printStackTrace();
                stop();
            }
        }
    }

    private synchronized void reconnectIfNecessary() {
        // Connects only when the service is marked started but has no client, as after
        // connectionLost. A service that was never started stays idle.
        if (mStarted && mClient == null) {
            connect();
        }
    }

    private boolean isConnected() {
        boolean connected = false;
        // This first check only logs a mismatch; the result depends on the second check.
        if (mStarted && mClient != null && !mClient.isConnected()) {
            log("本地存储标识已连接,但推送服务没有连接成功.");
        }
        if (mClient != null && mStarted && mClient.isConnected()) {
            connected = true;
        }
        return connected;
    }

    private synchronized MqttDeliveryToken sendKeepAlive() throws MqttConnectivityException, MqttPersistenceException, MqttException {

        // Throws the dedicated exception so keepAlive can tell "not connected" apart from publish
        // errors.
        if (!isConnected()) {
            throw new MqttConnectivityException();
        }
        if (mKeepAliveTopic == null) {
            // The keep-alive goes to the device's own topic, the same one it subscribes to.
            String deviceId = mPrefs.getString("push_topic", null);
            mKeepAliveTopic = mClient.getTopic(deviceId);
        }
        MqttMessage message = new MqttMessage(KEEP_ALIVE_MESSAGE);
        // The returned token is not awaited by keepAlive.
        return mKeepAliveTopic.publish(message);
    }

    private synchronized boolean hasScheduledKeepAlives() {
        Intent i = new Intent();
        i.setClass(this, PushService.class);
        i.setAction(ACTION_KEEPALIVE);
        // FLAG_NO_CREATE returns null instead of creating one, so non-null means a matching
        // PendingIntent already exists.
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_NO_CREATE);
        return pi != null;
    }

    @Override
    public void onDestroy() {
        log("服务销毁,当前服务状态为:" + mStarted);
        // Stopping posts the disconnect to the connection thread, so this method returns before
        // the disconnect finishes.
        if (mStarted) {
            stop();
        }
        try {
            // Failures while closing the log are ignored.
            if (mLog != null) {
                mLog.close();
            }
        } catch (Exception ex) {
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void log(String message) {
        log(message, null);
    }

    /**
     * Writes only in debug builds, to logcat and, if it was opened in onCreate, to the
     * ConnectionLog file.
     */
    private void log(String message, Throwable e) {
        if (Preferences.DEBUG) {
            if (e != null) {
                Log.e(TAG, message, e);
            } else {
                Log.i(TAG, message);
            }
            if (mLog != null) {
                try {
                    mLog.println(message);
                } catch (Exception ex) {
                }
            }

        }
    }

    private static final String TAG = "EBC-ASIDE-Push";
    /**
     * Thrown only by sendKeepAlive when isConnected() is false.
     */
    private class MqttConnectivityException extends Exception {
        private static final long serialVersionUID = -7385866796799469420L;

        public MqttConnectivityException() {
            super();
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        // The alarm stops until the next successful connect starts it again.
        stopKeepAlives();
        // Clearing the client while mStarted stays true is what makes reconnectIfNecessary connect
        // again.
        mClient = null;
        // With no network nothing happens now. A later RECONNECT intent or start covers the
        // recovery.
        if (Connectivity.isConnected(this)) {
            reconnectIfNecessary();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken deliveryToken) {
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {

        try {

            // Decoded with the platform default charset.
            String payload = new String(message.getPayload());
            if (Preferences.DEBUG) {
                System.out.println("messageArrived:" + payload);
            }
            // parser returns null for malformed JSON, and such a message is dropped silently.
            final PushMessage msg = parser(payload);
            if (msg != null) {
                // uxid 200 to 204 trigger in-app broadcasts or updates, while the listed small
                // codes raise a notification; any other value is ignored.
                if (msg.getUxid() == 200) {
                    if (Preferences.DEBUG) {
                        System.out.println("SEND ACTION NEW_ASIDE_MESSAGE");
                    }
                    sendBroadcast(new Intent("NEW_ASIDE_MESSAGE"));
                } else if (msg.getUxid() == 1 || msg.getUxid() == 2 || msg.getUxid() == 10 || msg.getUxid() == 11 || msg.getUxid() == 19 || msg.getUxid() == 20
                        || msg.getUxid() == 21 || msg.getUxid() == 22 || msg.getUxid() == 23 || msg.getUxid() == 24) {
                    showNotification(msg);
                } else if (msg.getUxid() == 0 && msg.getUrl() != null && !TextUtils.isEmpty(msg.getUrl())) {
                    showNotification(msg);
                } else if (msg.getUxid() == 201) {
                    if (Preferences.DEBUG) {
                        System.out.println("SEND ACTION REFRESH_ASIDE_LIST");
                    }
                    sendBroadcast(new Intent("REFRESH_ASIDE_LIST"));
                } else if (msg.getUxid() == 202) {
                    if (Preferences.DEBUG) {
                        System.out.println("小红点更新");
                    }
                    sendBroadcast(new Intent("REFRESH_NEW_MSG"));
                } else if (msg.getUxid() == 203) {
                    if (Preferences.DEBUG) {
                        System.out.println("主题界面");
                    }
                    Intent intent = new Intent(PushService.this, TopicTimelineActivity.class);
                    intent.putExtra("topicId", msg.getRef());
                    intent.putExtra("push", msg);
                } else if (msg.getUxid() == 204) {
                    if (Preferences.DEBUG) {
                        System.out.println("更新权限");
                    }
                    sendBroadcast(new Intent("REFRESH_PRIVILEGE"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * show notification
     */
    private void showNotification(PushMessage msg) {
        // Each uxid picks the activity to open. Codes with no branch return without posting
        // anything.
        if (msg != null) {
            Intent notificationIntent;
            if (msg.getUxid() == 11) {

                notificationIntent = new Intent(PushService.this, DetailActivity.class);
                // The message ref becomes the thread id, and the whole message travels along as
                // the "push" extra.
                notificationIntent.putExtra("threadId", msg.getRef());
                notificationIntent.putExtra("push", msg);

            } else if (msg.getUxid() == 19) {
                notificationIntent = new Intent(PushService.this, TopicListActivity.class);
            } else if (msg.getUxid() == 20) {
                notificationIntent = new Intent(PushService.this, TopicTimelineActivity.class);
                notificationIntent.putExtra("topicId", msg.getRef());
                notificationIntent.putExtra("push", msg);
            } else if (msg.getUxid() == 21) {
                notificationIntent = new Intent(PushService.this, HotUserActivity.class);
            } else if (msg.getUxid() == 22) {
                notificationIntent = new Intent(PushService.this, HotCommentActivity.class);
            } else if (msg.getUxid() == 23) {
                notificationIntent = new Intent(PushService.this, MainActivity.class);
                notificationIntent.putExtra("goMe", true);
            } else if (msg.getUxid() == 24) {
                notificationIntent = new Intent(PushService.this, TruthActivity.class);
            } else if (msg.getUxid() == 0) {
                notificationIntent = new Intent(PushService.this, BrowserActivity.class);
                // The URL becomes the intent data for the browser screen.
                notificationIntent.setData(Uri.parse(msg.getUrl()));
            } else if (msg.getUxid() == 1) {
                notificationIntent = new Intent(PushService.this, SystemMessageActivity.class);
            } else if (msg.getUxid() == 2) {
                notificationIntent = new Intent(PushService.this, PrivateMessageActivity.class);
                // For private messages the ref is passed under the "id" key.
                notificationIntent.putExtra("id", msg.getRef());
            } else if (msg.getUxid() == 10) {
                notificationIntent = new Intent(PushService.this, SplashActivity.class);
            } else {
                return;
            }
            // Every notification intent gets the same fixed action, so activities can tell they
            // were opened from a push.
            notificationIntent.setAction("ACTION.ASIDE.PUSH");
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is needed because a service has no activity task to launch into.
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // A distinct request code per notification, combined with FLAG_UPDATE_CURRENT, keeps
            // earlier notifications' extras from being overwritten.
            PendingIntent intent = PendingIntent.getActivity(PushService.this, NOTIF_CONNECTED++, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder mBuilder = new Notification.Builder(this);
            mBuilder.setAutoCancel(true);
            // Plays the bundled newmessage sound only when sound is enabled in Preferences.
            if (Preferences.isOpenSound()) {
                mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.newmessage));
            } else {
                mBuilder.setSound(null);
            }
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setSmallIcon(R.drawable.logo);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo));
            mBuilder.setContentTitle(NOTIF_TITLE);
            mBuilder.setContentText(msg.getMessage());
            // BigTextStyle shows the full message text when the notification is expanded.
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.bigText(msg.getMessage());
            mBuilder.setStyle(bigTextStyle);
            mBuilder.setContentIntent(intent);
            // Uses the counter's second increment as the id, so each notification stays separate
            // instead of replacing the last.
            mNotifMan.notify(NOTIF_CONNECTED++, mBuilder.build());
        }
    }


    /**
     * Each field is optional and set only when present and not JSON null. A type mismatch, such as
     * "uxid":"abc", throws, and the whole message becomes null. For example,
     * {"uxid":11,"ref":42,"message":"hi"} yields uxid 11 and ref 42, with url left unset.
     */
    private PushMessage parser(String payload) {
        PushMessage message = new PushMessage();
        try {
            JSONObject obj = new JSONObject(payload);
            if (!obj.isNull("message")) {
                message.setMessage(obj.getString("message"));
            }

            if (!obj.isNull("uxid")) {
                message.setUxid(obj.getInt("uxid"));
            }
            if (!obj.isNull("ref")) {
                message.setRef(obj.getInt("ref"));
            }
            if (!obj.isNull("url")) {
                message.setUrl(obj.getString("url"));
            }
            if (!obj.isNull("appupdate")) {
                message.setCheckApp(obj.getBoolean("appupdate"));
            }


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return message;
    }
}
