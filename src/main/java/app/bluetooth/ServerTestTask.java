/*
 * Background check of the DEX link to the server. onPreExecute clears input and sends ENQ.
 * doInBackground reads replies byte by byte until a result state is set or a deadline passes, and
 * onSuccess posts the resulting code to MDex on the UI thread. The state field carries the
 * outcome: 0 while waiting, 1 for a confirmed reply, 79 after EOT or NAK, 7 on timeout, 999 on a
 * read error and 14 when the ENQ could not be written.
 */
package app.bluetooth;

import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;

import java.io.IOException;

import util.AppLog;

public final class ServerTestTask extends LoadCallback {

    /**
     * Supplies the MDex activity that onSuccess posts the result to.
     */
    public MDexUiCallback listener;
    public int state;

    @Override // app.bluetooth.LoadCallback
    public final Object doInBackground(final Object ignored) {
        final int lastState = this.state;
        // Any non-zero state, such as 14 from a failed ENQ write, is returned at once with nothing
        // read or written.
        if (lastState == 0) {
            final long PROPAGATION_TIMEOUT_MS = 6000L;
            final long PROPAGATION_REST_MS = 200L;
            // The deadline is 6 s after the poll starts. With no input at all, about 30 rests of
            // 200 ms pass before state becomes 7.
            long timeoutEnd = System.currentTimeMillis() + PROPAGATION_TIMEOUT_MS;
            boolean inSession = false;

            // The loop tests state on every pass, so the cases that set it and continue, NAK and
            // the '0' reply, end the loop just as a break would.
            while (this.state == 0) {
                // now is taken once per pass, and bytes that arrive together are read in
                // back-to-back passes with no rest between them.
                final long now = System.currentTimeMillis();
                if (now <= timeoutEnd) {
                    int received = APP.dexLink.available();
                    // With nothing received it only sleeps 200 ms and retries. It does not end the
                    // loop before the deadline.
                    if (received < 1) {
                        EdiTools.sleepMs((int) PROPAGATION_REST_MS);
                        continue;
                    }

                    final byte b;
                    try {
                        b = APP.dexLink.readByte();
                    } catch (final IOException ex) {
                        Log.e("vmsServerTest", "testServerComms.getByte.ioexception:" + ex.getMessage());
                        // A read failure ends the test with 999, and the EOT below is still sent.
                        this.state = 999;
                        break;
                    }

                    switch (b) {
                        case 4: // EOT
                            Log.d("vmsServerTest", "testServerComms.EOT<");
                            // Returning here skips the closing EOT that the other outcomes send.
                            this.state = 79;
                            return 79;
                        case 5: // ENQ
                            Log.w("vmsServerTest", "testServerComms.ENQ<");
                            continue;
                        case 16: // DLE
                            Log.d("vmsServerTest", "testServerComms.DLE<");
                            // a DLE extends the deadline by 2s
                            timeoutEnd += 2000L;
                            // Extensions add up, so after a start at T, two DLEs move the deadline
                            // from T+6000 to T+10000. The flag lets later '0' and '1' bytes count.
                            inSession = true;
                            continue;
                        case 21: // NAK
                            Log.w("vmsServerTest", "testServerComms.NAK<");
                            this.state = 79;
                            continue;
                        case 27: // ESC
                            // An ESC is logged only before any DLE; after one it is skipped
                            // silently.
                            if (!inSession) {
                                Log.w("vmsServerTest", "testServerComms.WAI<");
                            }
                            continue;
                        case 48: // '0'
                        case 49: // '1'
                            // Digits count only after a DLE: '0' sets state 1 and ends the loop,
                            // while '1' is only logged and waiting goes on.
                            if (inSession) {
                                if (b == 48) {
                                    Log.i("vmsServerTest", "testServerComms.OK:" + now + " (" + timeoutEnd + ")");
                                    this.state = 1;
                                } else {
                                    Log.d("vmsServerTest", "testServerComms.unexpected_dle." + b + "<");
                                }
                            }
                            continue;
                        default:
                            Log.w("vmsServerTest", "testServerComms.unexpected." + b + "<");
                            continue;
                    }
                } else {
                    // TIMEOUT
                    this.state = 7;
                    break;
                }
            }

            try {
                // This EOT closes the exchange for timeout, NAK, success and read-error outcomes.
                // If writing it fails, the failure is ignored and the state is still returned.
                APP.dexLink.writeByte((byte) 4); // EOT
            } catch (final Exception unused) {
            }

            return this.state;
        }
        return lastState;
    }

    @Override // app.bluetooth.LoadCallback
    public final void onError(final Exception e) {
        AppLog.logException(e, new StringBuilder("onBackgroundError:"), "vmsServerTest");
    }

    @Override // app.bluetooth.LoadCallback
    public final void onSuccess(final Object result) {
        final int code = (Integer) result;
        // The result is unboxed from the Integer state and posted with 2 to MDex on its UI thread.
        listener.mdex.runOnUiThread(new MDexTestResultRunnable(listener.mdex, code, 2));
    }

    @Override // app.bluetooth.LoadCallback
    public final void onPreExecute() {
        // The state is reset on every run so that doInBackground polls again; an ENQ write failure
        // below replaces it with 14.
        this.state = 0;

        // Received bytes are discarded and 100 ms pass before ENQ is written.
        APP.dexLink.flushRx();
        EdiTools.sleepMs(100);

        try {
            APP.dexLink.writeByte((byte) 5); // ENQ
        } catch (final IOException ex) {
            Log.e("vmsServerTest", "ServerTest.IOException:" + ex.getMessage());
            this.state = 14;
        }
    }
}
