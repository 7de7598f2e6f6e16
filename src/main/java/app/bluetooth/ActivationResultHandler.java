/*
 * Serves the activation screen as its activity-result, task-response and cancel callback. Task
 * responses are moved to the UI thread, and a cancel clears the stored progress-dialog flag. A
 * scan result with code 77 records the step where activation resumes and the scanned text.
 */
package app.bluetooth;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.Activation;

import util.AppLog;

public final class ActivationResultHandler implements ActivityResultCallback, ResponseCallback, CancelCallback {

    public final Activation activation;

    public ActivationResultHandler(final Activation activation) {
        this.activation = activation;
    }

    @Override
    public void onResponse(Object task, int mode, int code, int responseCode) {
        // All four values are passed unchanged to a TaskRunnable, which runs on the activity's UI
        // thread.
        this.activation.runOnUiThread(new TaskRunnable(this.activation, mode, code, responseCode, task));
    }

    @Override
    public void onCancel(int requestCode) {
        AppLog.putBoolean(APP.prefs, "activity_pd_showing", false);
    }

    @Override
    public void onActivityResult(Object o) {
        ActivityResult result = (ActivityResult) o;

        // Only result code 77 is acted on; any other result leaves resumeStep and pendingScanData
        // as they were.
        if (result.getResultCode() == 77) {
            this.activation.resumeStep = 11;

            Intent intent = result.getData();
            // With no result intent, resumeStep is still set to 11, but pendingScanData keeps its
            // earlier value.
            if (intent != null) {
                this.activation.pendingScanData = intent.getStringExtra("data");
            }
        }
    }
}
