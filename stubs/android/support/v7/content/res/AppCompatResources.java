// Stand-in for appcompat's AppCompatResources: appcompat's classes need its own resources, which
// this Maven build cannot merge. Hands on to the framework's getDrawable (through support-compat).
package android.support.v7.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public final class AppCompatResources {

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
