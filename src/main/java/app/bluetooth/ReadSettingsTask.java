/*
 * Background task that reads settings from a DX30 device over a Dx30Protocol command channel,
 * shows progress in a ProgressDialog and reports each value to a ResultCallback. It may first wait
 * for a delay, then opens the channel and reads the serial number, firmware version, battery level
 * and alarm state. It then closes the channel, sets a UART reset flag, reopens the channel and
 * reads a UART byte, reports that byte and writes its state back. Step messages go through
 * publishUpdate to onUpdate, which shows them in the dialog. onPreExecute reports code 200, the
 * reads report 202 to 207, and onSuccess reports 201 with the final code and statusMessage.
 * listener is called without a null check, so it must be set before the task runs.
 */
package app.bluetooth;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;

import java.io.IOException;

import util.AppLog;

public final class ReadSettingsTask extends LoadCallback {
    public ResultCallback listener;
    /**
     * Holds the text of the last failure. It is cleared in onPreExecute and again only when the
     * whole sequence succeeds.
     */
    public String statusMessage = "";
    public ProgressDialog dialog = null;
    public final String label;
    /**
     * A time in milliseconds. Zero or below skips the wait, and a positive value is pushed 3000 ms
     * later before the task waits for it.
     */
    public long delayUntil;
    public final Dx30Protocol channel;

    public ReadSettingsTask(Context context, String label, long delayUntil) {
        this.label = label;
        this.delayUntil = delayUntil;
        this.channel = new Dx30Protocol();
        this.dialog = new ProgressDialog(context);
        // setCancelCode(209) makes the dialog cancelable. The next line turns that off again while
        // keeping code 209, so the order of these two calls matters.
        this.dialog.setCancelCode(209);
        this.dialog.setCancelable(false);
    }

    @Override
    public final Object doInBackground(Object o) {
        Integer input = (Integer) o;
        long delay = this.delayUntil;
        // -10 is the result when the task is cancelled during the wait or before the channel
        // opens. It also stays the result when cancelling follows a successful open.
        Integer result = -10;
        delayBlock:
        {
            if (delay > 0L) {
                publishUpdate("cmd mode delay...");
                // Example: with delayUntil set 1000 ms ago, the target becomes 2000 ms ahead and
                // the loop polls every 100 ms until then.
                this.delayUntil += 3000L;
                do {
                    if (this.delayUntil <= System.currentTimeMillis()) {
                        break delayBlock;
                    }
                    EdiTools.sleepMs(100);
                } while (!this.cancelled);
                // Reached only when cancelled during the wait. The channel was never opened, so
                // nothing needs closing.
                return result;
            }
        }
        if (!this.cancelled) {
            publishUpdate("opening cmd channel...");
            Dx30Protocol channel = this.channel;
            int openRc = channel.setControlMode(true);
            // If the open fails, every read is skipped and the open error code is returned.
            if (openRc < 0) {
                this.statusMessage = "[err:" + openRc + "] unable to open cmd channel";
                Log.e("", "getDX30Settings.setControlMode(true).err:" + openRc);
                result = openRc;
            } else if (this.cancelled) {
                // Cancelled right after opening: the channel is closed and the result stays -10.
                channel.setControlMode(false);
            } else {
                EdiTools.sleepMs(250);
                publishUpdate("reading settings...");
                StringBuilder builder = new StringBuilder();
                // Starts true and is cleared when bit 7 of the alarm byte is zero.
                boolean alarmOn = true;
                int rc;
                // Every read stage first checks cancelled. On cancel it closes the channel and
                // sets rc to -10, and the shared close further down still runs afterwards.
                if (this.cancelled) {
                    channel.setControlMode(false);
                    rc = -10;
                } else {
                    builder.setLength(0);
                    if (!channel.channelOpen) {
                        Log.e("", "dx30_get_sn.ERR_DX30_CMD_CHANNEL_NOT_OPEN");
                        rc = -8;
                    } else {
                        byte[] payload = {};
                        // rc is preset to -9, so an IOException from the write leaves -9 as the
                        // error.
                        rc = -9;
                        try {
                            rc = APP.dexLink.write(payload);
                        } catch (IOException ignored) {
                        }
                        if (rc != 0) {
                            AppLog.logValue("getSerialNumber.write.err:", rc, "");
                        } else {
                            // With a builder and true, the reply is gathered as text in builder
                            // for the caller to read.
                            rc = channel.getResponse(builder, true);
                            if (rc < 0) {
                                AppLog.logValue("getSerialNumber.read.err:", rc, "");
                            }
                        }
                    }
                    // Any non-zero code, not only a negative one, stops the later reads here.
                    if (rc != 0) {
                        AppLog.logValue("get_dx30_settings_no_uart.getSerialNumber.err:", rc, "");
                    } else {
                        String serial = builder.toString();
                        this.listener.onResult(204, 0, serial);
                        if (this.cancelled) {
                            channel.setControlMode(false);
                            rc = -10;
                        } else {
                            builder.setLength(0);
                            if (!channel.channelOpen) {
                                Log.e("", "dx30_get_mcu.ERR_DX30_CMD_CHANNEL_NOT_OPEN");
                                rc = -8;
                            } else {
                                rc = Dx30Protocol.writeCommand(new byte[]{});
                                if (rc != 0) {
                                    AppLog.logValue("dx30_get_mcu.write.err:", rc, "");
                                } else {
                                    rc = channel.getResponse(builder, true);
                                    if (rc < 0) {
                                        AppLog.logValue("dx30_get_mcu.dx30_get_response.err:", rc, "");
                                    }
                                }
                            }
                            if (rc != 0) {
                                AppLog.logValue("get_dx30_settings_no_uart.getFirmwareVersion.err:", rc, "");
                            } else {
                                String version = builder.toString();
                                this.listener.onResult(205, 0, version);
                                if (this.cancelled) {
                                    channel.setControlMode(false);
                                    rc = -10;
                                } else {
                                    rc = channel.getBatteryLevel();
                                    if (rc < 0) {
                                        AppLog.logValue("get_dx30_settings_no_uart.getBatteryLevel.err:", rc, "");
                                    } else {
                                        // The battery level goes out as the result code of request
                                        // 206, with the version string as data.
                                        this.listener.onResult(206, rc, version);
                                        if (!this.cancelled) {
                                            if (!channel.channelOpen) {
                                                Log.e("", "dx30_get_alarm_state.ERR_DX30_CMD_CHANNEL_NOT_OPEN");
                                                rc = -8;
                                            } else {
                                                int writeRc = Dx30Protocol.writeCommand(new byte[]{});
                                                if (writeRc != 0) {
                                                    AppLog.logValue("getAlarmState.write.err:", writeRc, "");
                                                    // A failed write is reported as -3, not as the
                                                    // write's own return code.
                                                    rc = -3;
                                                } else {
                                                    // Called with no builder, the reply comes back as
                                                    // the return value, and its bit 7 is tested below.
                                                    rc = channel.getResponse(null, false);
                                                    if (rc < 0) {
                                                        AppLog.logValue("getAlarmState.dx30_get_response.err:", rc, "");
                                                    }
                                                }
                                            }
                                            if (rc < 0) {
                                                AppLog.logValue("get_dx30_settings_no_uart.dx30_get_alarm_state.err:", rc, "");
                                            } else {
                                                if ((rc & 0x80) <= 0) {
                                                    alarmOn = false;
                                                }
                                                this.listener.onResult(207, alarmOn ? 1 : 0, version);
                                                // The alarm byte has been reported, so rc is reset
                                                // to 0 to mark the read stage as successful.
                                                rc = 0;
                                            }
                                        } else {
                                            channel.setControlMode(false);
                                            rc = -10;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (rc < 0) {
                    this.statusMessage = "[err:" + rc + "] error reading dx30";
                    AppLog.logValue("getDX30Settings.get_dx30_settings_no_uart.err:", rc, "");
                } else {
                    // Non-negative codes become 0, so only a negative code blocks the UART stage
                    // below.
                    rc = 0;
                }
                publishUpdate("closing cmd channel...");
                // The channel is closed after the read stage whatever its outcome. A close failure
                // takes priority over any read error as the result.
                int closeRc = channel.setControlMode(false);
                if (closeRc != 0) {
                    this.statusMessage = "[err:" + closeRc + "] closing cmd channel";
                    Log.e("", "get_dx30_settings_no_uart.setControlMode(false).err:" + closeRc);
                    result = closeRc;
                } else if (rc != 0) {
                    result = rc;
                } else {
                    EdiTools.sleepMs(250);
                    publishUpdate("uart reset...");
                    // Sets the UART reset flag. The 1000 ms pause and the reopen that follow give
                    // the device time to act on it.
                    int uartResetRc = channel.setUartState(false, 0, true, true);
                    if (uartResetRc < 0) {
                        this.statusMessage = "[err:" + uartResetRc + "] setting uart reset flag";
                        Log.e("", "getDX30Settings.setUartState(false, 0, true, false).err:" + uartResetRc);
                        result = uartResetRc;
                    } else {
                        EdiTools.sleepMs(1000);
                        publishUpdate("opening cmd channel...");
                        int uartOpenRc = channel.setControlMode(true);
                        if (uartOpenRc < 0) {
                            this.statusMessage = "[err:" + uartOpenRc + "] unable to open cmd channel (uart)";
                            Log.e("", "getDX30Settings.setControlMode(true).err:" + uartOpenRc);
                            result = uartOpenRc;
                        } else {
                            EdiTools.sleepMs(250);
                            publishUpdate("reading uart...");
                            int uartWriteRc = Dx30Protocol.writeCommand(new byte[]{});
                            // Preset to -3, so a failed write is treated as a read error.
                            int uartTimeout = -3;
                            if (uartWriteRc != 0) {
                                AppLog.logValue("dx30_get_uart_tmo.write.err:", uartWriteRc, "");
                            } else {
                                uartTimeout = channel.getResponse(null, false);
                                if (uartTimeout < 0) {
                                    AppLog.logValue("dx30_get_uart_tmo.dx30_get_response.err:", uartTimeout, "");
                                } else if ((uartTimeout & 0x80) > 0) {
                                    // When bit 7 is set the byte is increased by one within 8
                                    // bits. For example 0x85 becomes 0x86, while 0xFF wraps to
                                    // 0x00 and so loses the flag.
                                    uartTimeout = (uartTimeout + 1) & 0xFF;
                                }
                            }
                            if (uartTimeout < 0) {
                                this.statusMessage = "[err:" + uartTimeout + "] reading uart";
                                AppLog.logValue("get_dx30_settings_no_uart.getUartState.err:", uartTimeout, "");
                                // rc was 0 on entry to this stage, so it now carries only the UART
                                // read error.
                                rc = uartTimeout;
                            }
                            if (rc == 0) {
                                // bit 7 is reported as a flag, the low nibble as a setting offset by two
                                int uartFlag = (uartTimeout & 0x80) > 0 ? 1 : 0;
                                this.listener.onResult(202, uartFlag, null);
                                int uartLow = uartTimeout & 0xF;
                                // Example: a byte of 0x86 gives flag 1, low nibble 6 and a
                                // reported setting of 4. A low nibble of 0 or 1 is reported as 0.
                                int uartDelta = uartLow > 1 ? uartLow - 2 : 0;
                                this.listener.onResult(203, uartDelta, null);
                                // Writes back the flag and the raw low nibble, not the reduced
                                // value, with both trailing flags false.
                                int uartStateRc = channel.setUartState(uartFlag > 0, uartLow, false, false);
                                if (uartStateRc < 0) {
                                    AppLog.logValue("get_dx30_settings_no_uart.setUartState.err:", uartStateRc, "");
                                    rc = uartStateRc;
                                }
                            }
                            publishUpdate("closing cmd channel...");
                            // Closed whether or not the UART read succeeded. As before, a close
                            // failure outranks rc.
                            int uartCloseRc = channel.setControlMode(false);
                            if (uartCloseRc != 0) {
                                this.statusMessage = "[err:" + uartCloseRc + "] closing cmd channel";
                                Log.e("", "get_dx30_settings_no_uart.setControlMode(false).err:" + uartCloseRc);
                                result = uartCloseRc;
                            } else if (rc != 0) {
                                result = rc;
                            } else {
                                this.statusMessage = "";
                                result = 0;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final void onError(Exception ex) {
    }

    @Override
    public final void onSuccess(Object o) {
        Integer result = (Integer) o;
        Dialog progressDialog = this.dialog;
        // The dialog is set to null so later onUpdate or onSuccess calls skip it.
        if (progressDialog != null) {
            progressDialog.hide();
            this.dialog.dismiss();
            this.dialog = null;
        }
        this.listener.onResult(201, result, this.statusMessage);
    }

    @Override
    public final void onPreExecute() {
        Dialog progressDialog = this.dialog;
        if (progressDialog != null) {
            // Hidden before the texts change, then shown again with the new title and detail.
            progressDialog.hide();
            this.dialog.setTitleText("Reading " + this.label);
            this.dialog.setDetailText("(do not disturb)");
            this.dialog.show();
        }
        this.statusMessage = "";
        // Code 200 tells the listener that a read is starting.
        this.listener.onResult(200, 0, null);
    }

    @Override
    public final void onUpdate(Object o) {
        String text = (String) o;
        ProgressDialog progressDialog = this.dialog;
        // Updates that arrive after onSuccess has dropped the dialog are ignored.
        if (progressDialog != null) {
            progressDialog.setDetailText(text);
        }
    }
}
