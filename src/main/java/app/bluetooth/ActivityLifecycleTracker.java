/*
 * Application-wide activity lifecycle hooks that lock orientation, track the last stopped activity
 * and end the process when MDex is destroyed. app.currentActivity is set whenever an activity
 * stops and is cleared only when that same activity is destroyed, so it names the most recently
 * stopped activity that is still alive. The static flag APP.appExiting, which is set here when
 * MDex is destroyed, also keeps activities created later from being locked to portrait.
 */
package app.bluetooth;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;

public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public final APP app;

    public ActivityLifecycleTracker(final APP app) {
        super();
        this.app = app;
    }

    @Override
    public final void onActivityCreated(final Activity activity, final Bundle bundle) {
        final String activityClassName = activity.getComponentName().getClassName();
        // The full class name is matched by substring, so any activity whose name contains MDex
        // only notifies the app and keeps its own orientation.
        if (activityClassName.contains("MDex")) {
            app.onMDexCreated();
            return;
        }

        // ViewActivityLog and CrashReportDialog activities are never locked, and no activity is
        // locked once the app is exiting.
        if (!activityClassName.contains("ViewActivityLog")) {
            if (APP.appExiting) {
                Log.w("vmsAPP", "APP_EXITING.ignore");
            } else if (!activityClassName.contains("CrashReportDialog")) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    @Override
    public final void onActivityDestroyed(final Activity activity) {
        if (APP.debugTraceEnabled) {
            Log.i("vmsAPP", "onActivityDestroyed:" + activity.getLocalClassName());
        }

        if (activity.equals(app.currentActivity)) {
            Log.d("vmsAPP", "onActivityDestroyed:" + activity.getLocalClassName());
            app.currentActivity = null;
        }

        // getLocalClassName gives the name relative to the app package, so this exact match fires
        // only for MDex in that package. The log line shows the flag's value from before it is
        // set.
        if (activity.getLocalClassName().equals("MDex")) {
            Log.i("vmsAPP", "[APP_EXITING:" + APP.appExiting + "]");

            APP.appExiting = true;
            APP.destroyProcess();
        }
    }

    @Override
    public final void onActivityPaused(final Activity activity) {
        if (APP.debugTraceEnabled) {
            Log.i("vmsAPP", "onActivityPaused:" + activity.getLocalClassName());
        }
    }

    @Override
    public final void onActivityResumed(final Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {
        if (APP.debugTraceEnabled) {
            Log.i("vmsAPP", "onActivitySaveInstanceState:" + activity.getLocalClassName());
        }
    }

    @Override
    public final void onActivityStarted(final Activity activity) {
        if (APP.debugTraceEnabled) {
            Log.i("vmsAPP", "onActivityStarted:" + activity.getLocalClassName());
        }
    }

    @Override
    public final void onActivityStopped(final Activity activity) {
        if (APP.debugTraceEnabled) {
            Log.i("vmsAPP", "onActivityStopped:" + activity.getLocalClassName());
        }
        // The activity is recorded when it stops rather than when it resumes, which is why
        // onActivityResumed is empty.
        app.currentActivity = activity;
    }
}
