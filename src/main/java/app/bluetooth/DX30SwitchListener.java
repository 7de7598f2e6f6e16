/*
 * Reacts to the DX30 screen's two switches, chosen by mode. Mode 0 stores the power-down flag and,
 * if the link is connected, sends it to the device between turning control mode on and off. Any
 * other mode stores auto-connect and pushes a power-down value.
 */
package app.bluetooth;

import android.util.Log;
import android.widget.CompoundButton;

import com.peltalia.android.VersatileDEX.APP;
import com.peltalia.android.VersatileDEX.DX30Settings;

/** Handles DX30 options switches. **/
public final class DX30SwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final int mode; public final DX30Settings settings;

    public DX30SwitchListener(DX30Settings settings,int mode) { this.mode=mode; this.settings=settings; }

    @Override
    public final void onCheckedChanged(CompoundButton switchView,boolean isChecked) {
        DX30Settings settings=this.settings;
        switch(mode) {
            case 0: {
                Log.d("vmsDX30Settings","swAlarm:"+isChecked);
                settings.pwrDownEnabled=isChecked;
                // Device commands are sent only while uiEnabled is false. Otherwise the flag is
                // just stored.
                if(!settings.uiEnabled) {
                    Log.d("vmsDX30Settings","setAlarm");
                    // The command is sent only when the DEX link reports state 3. Otherwise
                    // the change is only logged.
                    if(APP.dexLink.getState()==3) {
                        Log.d("vmsDX30Settings","setAlarm -> setAlarmState:"+isChecked);
                        Dx30Protocol protocol=settings.protocol; boolean pwrDown=settings.pwrDownEnabled;
                        int status=protocol.setControlMode(true);
                        if(status>=0) {
                            byte alarmFlag=(byte)(pwrDown?128:0);
                            // last byte is 7 plus the flag byte
                            byte checksum=(byte)(7+alarmFlag & 0xff);
                            status=Dx30Protocol.writeCommand(new byte[]{126,5,0,0,0,2,alarmFlag,checksum});
                            // A nonzero write result is logged and replaced by -3.
                            if(status!=0) { Log.d("vmsDX30","setAlarmState.write:"+status); status=-3; }
                            // Control mode is turned off whenever turning it on succeeded, even
                            // after a failed write. A nonzero result from that step replaces the
                            // write status.
                            int resetStatus=protocol.setControlMode(false);
                            if(resetStatus!=0) { status=resetStatus; }
                        }
                        // Any nonzero status, whether from enabling, writing or disabling, becomes
                        // the screen's exit code.
                        if(status!=0) { settings.exitCode=status; Log.d("vmsDX30Settings","setAlarmState.err:"+status); }
                    }
                    else { Log.d("vmsDX30Settings","setAlarm.dx30.not.connected"); }
                    Log.d("vmsDX30Settings","setAlarm.exit");
                }
                break;
            }
            default: {
                Log.d("vmsDX30Settings","swAlarm:"+isChecked);
                settings.autoConnect=isChecked;
                settings.updatePwrDnState(isChecked);
                if(!settings.uiEnabled) {
                    // The stored index is offset by 2 before it is sent with the new auto-connect
                    // flag.
                    settings.setPwrDownValue(settings.pwrDownIndex+2,settings.autoConnect);
                }
                break;
            }
        }
    }

}
