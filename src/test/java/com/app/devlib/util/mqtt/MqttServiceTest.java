/*
 * Robolectric tests that drive MqttService against a real MQTT broker on localhost and check what
 * it reports through IMqttCallBack. Each test creates the service, gets it from its CustomBinder
 * and registers itself as the callback, which records every event as a string in calls. The await
 * helper then polls that list while running the main looper. Plain Paho clients publish messages,
 * or connect with the service's own client id to force a disconnect. setUp must run first so the
 * service's static connection settings and the Paho Android service binding exist before create.
 */
package com.app.devlib.util.mqtt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.app.devlib.app.App;

import org.eclipse.paho.client.mqttv3.*;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest implements IMqttCallBack {
    /**
     * Callbacks write to this list while the polling loop reads it, so a copy-on-write list avoids
     * concurrent modification.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MqttService> controller;
    private MqttService service;

    @Before
    public void setUp() {
        MqttService.serverUri = "tcp://127.0.0.1:1883";
        MqttService.userName = "ral";
        MqttService.passWord = "ral_pass";
        Class<org.eclipse.paho.android.service.MqttService> paho = org.eclipse.paho.android.service.MqttService.class;
        // Lets Robolectric resolve bindService calls for the Paho Android service to a real binder
        // set up here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, paho),
                Robolectric.setupService(paho).onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // This is null when a test has already destroyed the service itself, which avoids a second
        // destroy.
        if (controller != null) controller.destroy();
    }

    private void start() {
        controller = Robolectric.buildService(MqttService.class).create();
        service = ((MqttService.CustomBinder) controller.get().onBind(null)).getService();
        service.setIGetMessageCallBack(this);
    }

    public void onConnectSuccess(MqttService s, boolean reconnect) {
        assertSame(service, s);
        calls.add("connect " + reconnect);
    }

    public void onConnectLost() {
        calls.add("lost");
    }

    public void onRecMessage(String topic, String message) {
        calls.add(topic + " " + message);
    }

    private void connect() throws InterruptedException {
        start();
        assertTrue(await("connect false"));
    }

    /**
     * Polls up to 50 times at 100 ms, about 5 seconds. It idles the main looper each round so
     * posted callbacks run, then returns whether the event arrived.
     */
    private boolean await(String call) throws InterruptedException {
        for (int i = 0; i < 50 && !calls.contains(call); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return calls.contains(call);
    }

    private MqttClient client(String id) throws MqttException {
        MqttClient c = new MqttClient(MqttService.serverUri, id, new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName("ral");
        o.setPassword("ral_pass".toCharArray());
        c.connect(o);
        return c;
    }

    @Test
    public void startAndBind() throws Exception {
        connect(); // 回调经 CustomBinder 拿到的服务设置
    }

    @Test
    public void subscribeAndUnsubscribe() throws Exception {
        connect();
        service.subscribeTopic("ral/a");
        service.subscribeTopic("ral/b");
        // Gives the broker time to register both subscriptions before anything is published.
        Thread.sleep(500);
        MqttClient pub = client("pub");
        pub.publish("ral/a", "a1".getBytes(), 0, false);
        assertTrue(await("ral/a a1"));
        service.unSubscribeTopic("ral/a");
        Thread.sleep(500);
        pub.publish("ral/a", "a2".getBytes(), 0, false);
        pub.publish("ral/b", "b2".getBytes(), 0, false);
        assertTrue(await("ral/b b2"));
        assertFalse(calls.contains("ral/a a2"));
        pub.disconnect();
    }

    @Test
    public void connectionLostThenReconnect() throws Exception {
        connect();
        // Reusing the service's client id makes the broker drop the service's session, which
        // should report lost and then reconnect with flag true.
        MqttClient same = client("mqttandroid_" + App.androidId);
        assertTrue(await("lost"));
        same.disconnect();
        assertTrue(await("connect true"));
    }

    @Test
    public void noNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        // With no active network, the service is expected not to connect within the 5 second wait.
        assertFalse(await("connect false"));
        shadowOf(cm).setActiveNetworkInfo(info);
        // The connectivity broadcast is what should trigger the deferred connect.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(await("connect false")); // 网络恢复后连上
    }

    @Test
    public void destroyDisconnects() throws Exception {
        connect();
        service.subscribeTopic("ral/d");
        Thread.sleep(500);
        controller.destroy();
        controller = null;
        MqttClient same = client("mqttandroid_" + App.androidId);
        same.publish("ral/d", "d".getBytes(), 0, false);
        assertFalse(await("ral/d d"));
        assertTrue(same.isConnected()); // 服务还连着的话会自动重连把它挤掉
        same.disconnect();
    }
}
