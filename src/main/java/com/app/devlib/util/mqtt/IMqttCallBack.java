/*
 * Callbacks a bound client receives for connection success, connection loss and incoming messages.
 */
package com.app.devlib.util.mqtt;

/**
 * MQTT 回调，由绑定服务的界面实现
 */
public interface IMqttCallBack {
    void onConnectSuccess(MqttService service, boolean reconnect);

    void onConnectLost();

    void onRecMessage(String topic, String message);
}
