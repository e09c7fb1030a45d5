package cloud.melvono.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

import cloud.melvono.api.app.BaseApplication;
import cloud.melvono.page.R;

public class PushProxy {
    private static MqttClient client;

    public static void InitMqtt() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }).start();
    }

    private static synchronized void connect() {
        if (client != null && client.isConnected()) {
            return;
        }
        final BaseApplication app = BaseApplication.App;
        final NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
        try {
            client = new MqttClient(app.getString(R.string.mqtt_broker), app.getPushid(), new MemoryPersistence());
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    Notification notification = new Notification.Builder(app, "push")
                            .setSmallIcon(android.R.drawable.stat_notify_chat)
                            .setContentTitle(app.getString(R.string.app_name))
                            .setContentText(new String(message.getPayload(), StandardCharsets.UTF_8))
                            .build();
                    manager.notify((int) System.currentTimeMillis(), notification);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            client.connect();
            client.subscribe(app.getPushid());
        } catch (MqttException e) {
            Log.e("PushProxy", "InitMqtt", e);
        }
    }
}
