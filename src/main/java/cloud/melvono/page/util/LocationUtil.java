package cloud.melvono.page.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cloud.melvono.api.entity.AData;
import cloud.melvono.api.entity.AURL;

public class LocationUtil {
    public static void StartNav(Context context, AURL aurl) {
        AData params = aurl.getParams();
        String place = params.getString("latitude") + "," + params.getString("longitude");
        Uri uri = Uri.parse("geo:" + place + "?q=" + place + "(" + Uri.encode(aurl.getKeyName()) + ")");
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
