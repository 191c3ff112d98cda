// Stand-in for the Fabric SDK, which no registry serves: it only logs what it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.Arrays;

public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
        Log.d("Fabric", "with " + context.getPackageName() + " " + Arrays.toString(kits));
    }
}
