/*
 * Runs a bound Android service that owns one MQTT client. onCreate builds the client and connect
 * options, connects, and listens for connectivity changes to retry connecting. Bound callers reach
 * the service through CustomBinder, register an IMqttCallBack, and subscribe or unsubscribe
 * topics. The inner RMqttCallback forwards connect, loss and message events to that listener. The
 * static userName, passWord and serverUri must be set before the service is created, and passWord
 * must be non-null because init calls toCharArray on it.
 */
package com.app.devlib.util.mqtt;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.app.devlib.app.App;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttService extends Service {
    public static final String TAG = MqttService.class.getSimpleName();
    private MqttAndroidClient client;
    private MqttConnectOptions conOpt;
    public static String userName; // 用户名
    public static String passWord; // 密码
    public static String serverUri = "tcp://203.0.113.10:1883"; // 服务器地址
    /**
     * Built in a field initializer, before init runs; it reads mIMqttCallBack only when an event
     * fires, so a listener set later is still reached.
     */
    private final MqttCallback mqttCallback = new RMqttCallback(MqttService.this);

    private IMqttCallBack mIMqttCallBack;

    // 网络变化时补连（没网时建的连接不会自动重连）；注册时收到的粘性广播跳过，init() 已在连
    private final BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isInitialStickyBroadcast()) {
                doClientConnection();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        init();
        registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void init() {
        // The id depends only on App.androidId, so it stays the same across service restarts while
        // that value does.
        String clientId = "mqttandroid_" + App.androidId;
        client = new MqttAndroidClient(this, serverUri, clientId);
        conOpt = new MqttConnectOptions();
        client.setCallback(mqttCallback);
        // With a clean session the broker keeps no subscriptions between sessions, so listeners
        // should resubscribe in onConnectSuccess, including when reconnect is true.
        conOpt.setCleanSession(true);
        conOpt.setAutomaticReconnect(true);
        conOpt.setConnectionTimeout(10);
        conOpt.setKeepAliveInterval(30); // 心跳间隔（秒）
        conOpt.setUserName(userName);
        conOpt.setPassword(passWord.toCharArray());
        doClientConnection();// 连接服务器
    }

    /**
     * 订阅消息
     */
    public void subscribeTopic(String topic) {
        if (client != null) {
            try {
                // QoS 0 gives at-most-once delivery; failures are only printed, not reported to
                // the listener.
                this.client.subscribe(topic, 0);
                System.out.println(" subscribeTopic topic->" + topic);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 取消订阅消息
     */
    public void unSubscribeTopic(String topic) {
        if (client != null) {
            try {
                this.client.unsubscribe(topic);
                System.out.println(" unSubscribeTopic topic->" + topic);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CustomBinder();
    }

    public class CustomBinder extends Binder {
        public MqttService getService() {
            return MqttService.this;
        }
    }


    /**
     * Holds a single listener: a new call replaces the old one, and null stops all event
     * forwarding.
     */
    public void setIGetMessageCallBack(IMqttCallBack iMqttCallBack) {
        this.mIMqttCallBack = iMqttCallBack;
    }


    /**
     * 连接服务
     */
    private void doClientConnection() {
        // Skips connecting when already connected or offline; an offline start is retried later by
        // netReceiver.
        if (!client.isConnected() && isConnectIsNormal()) {
            try {
                this.client.connect(conOpt);
            } catch (MqttException e) {
                e.printStackTrace();
                Log.e(TAG, "client connect failure", e);
            }
        }
    }

    /**
     * 判断网络是否连接
     */
    private boolean isConnectIsNormal() {

        ConnectivityManager connectivityManager = (ConnectivityManager) this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Any available network type counts as usable; the type name is only logged.
        if (networkInfo != null && networkInfo.isAvailable()) {
            String name = networkInfo.getTypeName();
            Log.i(TAG, "MQTT当前网络名称：" + name);
            return true;
        } else {
            Log.i(TAG, "MQTT 没有可用网络");
            return false;
        }
    }

    @Override
    public void onDestroy() {
        stopSelf();
        unregisterReceiver(netReceiver);
        if (client != null) {
            try {
                // Cleared before disconnecting so no further events are forwarded to the caller.
                mIMqttCallBack = null;
                client.unregisterResources();
                client.disconnect();
                // Only reached if disconnect does not throw; once null, subscribeTopic and
                // unSubscribeTopic do nothing.
                client = null;
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * Keeps the owning service so onConnectSuccess can hand it to the listener; reconnect is true
     * when the connection came from automatic reconnect.
     */
    public class RMqttCallback implements MqttCallback, MqttCallbackExtended {

        private final MqttService service;

        public RMqttCallback(MqttService service) {
            this.service = service;
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            if (mIMqttCallBack != null) {
                mIMqttCallBack.onConnectSuccess(service, reconnect);
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            if (mIMqttCallBack != null) {
                mIMqttCallBack.onConnectLost();
            }
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            if (mIMqttCallBack != null) {
                // The payload is passed on as text from MqttMessage.toString, not as raw bytes.
                mIMqttCallBack.onRecMessage(topic, message.toString());
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }

}
