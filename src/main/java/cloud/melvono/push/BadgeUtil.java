package cloud.melvono.push;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeUtil {
    public static void SetBadge(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }
}
