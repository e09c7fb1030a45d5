package cloud.melvono.api.app;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.UUID;

public class BaseApplication extends Application {
    public static BaseApplication App;

    @Override
    public void onCreate() {
        super.onCreate();
        App = this;
    }

    public String getPushid() {
        SharedPreferences sharedPreferences = getSharedPreferences("push", MODE_PRIVATE);
        String pushid = sharedPreferences.getString("pushid", null);
        if (pushid == null) {
            pushid = UUID.randomUUID().toString().replace("-", "");
            sharedPreferences.edit().putString("pushid", pushid).commit();
        }
        return pushid;
    }
}
