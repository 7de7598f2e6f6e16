/*
 * Sends framed commands to a DX30 device over APP.dexLink and checks its replies. A frame is 0x7e,
 * a length byte L, L data bytes and a checksum byte equal to L plus the data bytes, truncated to
 * one byte. setControlMode(true) must succeed first, because only it sets channelOpen, and
 * getBatteryLevel and getResponse refuse to run without that flag. setUartState can wrap its own
 * write in that open and close pair.
 */
package app.bluetooth;

import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;
import util.AppLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Dx30Protocol
{
    /**
     * Set only by setControlMode: true after a successful open, false after any close or any
     * failed open.
     */
    public boolean channelOpen = false;

    /**
     * Returns the fifth data byte of the reply as 0 to 255, -8 when the channel is not open, -3
     * when the write fails, or a negative code from getResponse.
     */
    public final int  getBatteryLevel()
    {
        int retval = 0;
        // L is 4 and the data is 00 00 00 01, so the checksum is 4 + 1 = 0x05.
        byte[] device_command = {
            0x7e,
            0x04,
            0x00,
            0x00,
            0x00,
            0x01,
            0x05
        };
        if (!channelOpen)
        {
            Log.e("vmsDX30", "dx30_get_battery_level.ERR_DX30_CMD_CHANNEL_NOT_OPEN");
            return -8;
        }
        int errResult = Dx30Protocol.writeCommand(device_command);
        if (errResult != 0)
        {
            retval = -3;
            AppLog.logValue("getBatteryLevel.write.err:", errResult, "vmsDX30");
            return retval;
        }
        retval = this.getResponse(null, false);
        if (retval < 0)
        {
            AppLog.logValue("getBatteryLevel.dx30_get_response.err:", retval, "vmsDX30");
        }
        return retval;
    } // getBatteryLevel()
    
    /**
     * Waits up to three seconds, polling every 100 ms, for the first byte, then checks one frame.
     * Codes: -8 channel not open, -4 nothing received, -7 only bytes before a header, -5 four or
     * fewer data bytes, -6 checksum mismatch, -9 text conversion failed (a null versionRet
     * included), -999 read error. With deviceInfo true, the data after the first four bytes is
     * appended to versionRet as UTF-8.
     */
    public final int getResponse(StringBuilder versionRet, boolean deviceInfo)
    {
        byte data;
        int retval = 0;
        if (!channelOpen)
        {
            Log.e("vmsDX30", "dx30_get_response.ERR_DX30_CMD_CHANNEL_NOT_OPEN");
            return -8;
        }
        if (deviceInfo && versionRet != null)
            versionRet.setLength(0);
        byte[] response = null;
        byte checksum = 0;
        // expected frame length, taken from the first byte after the header
        int offset = 0;
        int count = 0;
        byte receivedChecksum = 0;
        boolean missingHeader = false;
        boolean headerDetected = false;
        long ms = System.currentTimeMillis();
        long timeout = ms + 3000;
        while (APP.dexLink.available() < 1)
        {
            if (System.currentTimeMillis() > timeout)
            {
                Log.e("vmsDX30", "dx30_get_response.rx.tmo!");
                break;
            }
            EdiTools.sleepMs(100);
        }
        if (APP.dexLink.available() < 1)
        {
            Log.e("vmsDX30", "dx30_get_response.no rx data!");
            count = -4;
            return count;
        }
        // Stops as soon as the link reports no buffered bytes, so only the part of a frame already
        // received is parsed.
        while (APP.dexLink.available() > 0)
        {
            try {
                data = APP.dexLink.readByte();
            }
            catch (IOException e)
            {
                Log.e("vmsDX30", "dx30_get_response.getByte.ioexception:" + e.getMessage());
                return -999;
            }
            // Any 0x7e restarts filling at index 0 but keeps the length already read.
            if (data == 0x7e)
            {
                count = 0;
                headerDetected = true;
            }
            else if (headerDetected)
            {
                // The first byte after a header is L and seeds the checksum; a zero L leaves
                // offset at 0, so the next byte is read as the length again.
                if (offset < 1)
                {
                    response = new byte[data & 0xff];
                    checksum = data;
                    offset = response.length;
                    continue;
                }
                if (count < offset && count < response.length)
                {
                    response[count] = data;
                    checksum += data;
                    count += 1;
                    continue;
                }
                // Every byte past the L data bytes lands here, so the last such byte is the one
                // compared.
                receivedChecksum = data;
            }
            else
            {
                missingHeader = true;
            }
        }
        if (count < 1)
        {
            if (missingHeader)
            {
                Log.e("vmsDX30", "dx30_get_response.rx.ERR_DX30_MISSING_HDR");
                retval = -7;
                return retval;
            }
            Log.e("vmsDX30", "dx30_get_response.rx.ERR_DX30_NO_DATA");    
            retval = -4;
            return retval;
        }
        byte new_checksum = (byte)(checksum & 0x000000ff);
        final int len = 4;
        // Frames with L of 4 or less are rejected, so response[4] exists for the reads below.
        if (len >= offset)
        {
            Log.e("vmsDX30", "dx30_get_response.ERR_DX30_CMD_INVALID_DATA");
            Log.e("vmsDX30", "dx30_get_response offset:" + len + " >= len:" + offset);
            retval = -5;
            return retval;
        }
        offset -= len;
        byte[] e_data = new byte[offset];
        if (receivedChecksum != new_checksum)
        {
            retval = -6;
            return retval;
        }
        if (!deviceInfo)
        {
            // generic response xfer
            if (count >= len)
                retval = response[4] & 0x000000ff;
            else
                retval = -5;
        }
        else
        {
            int index = 0;
            while (index < offset)
            {
                e_data[index] = response[index + 4];
                index++;
            }
        }
        if (deviceInfo)
        {
            try
            {
                String temp_print = new String(e_data, StandardCharsets.UTF_8);
                versionRet.append(temp_print);
            }
            catch (Exception ex)
            {
                retval = -9;
            }
        }
        return retval;
    } // getResponse()

    /**
     * Maps any nonzero write result or an IOException to -1; success gives 0.
     */
    public static int writeCommand(byte[] device_command)
    {
        int retval = 0;
        try {
            if (APP.dexLink.write(device_command) != 0)
                retval = -1;
        }
        catch (IOException ex)
        {
            retval = -1;
        }
        return retval;
    } // writeCommand()

    /**
     * Opens the command channel with three 0x80 bytes or closes it with one 0x04 byte, returning
     * 0, -1 for a failed open or -2 for a failed close.
     */
    public final int setControlMode(boolean mode)
    {
        int err = 0;
        // Stale received bytes are discarded first so a later getResponse does not parse them as a
        // reply.
        APP.dexLink.flushRx();
        if (mode)
        {
            try {
                byte[] b = new byte[3];
                Arrays.fill(b, (byte)0x80);
                err = APP.dexLink.write(b);
            }
            catch (IOException e)
            {
                String msg = e.getMessage();
                Log.w("vmsDX30", "setControlMode.open.IOException." + msg);
                err = -1;
            }
        }
        else
        {
            try {
                err = APP.dexLink.writeByte((byte)4);
            }
            catch (IOException e)
            {
                String msg = e.getMessage();
                Log.w("vmsDX30", "setControlMode.close.IOException." + msg);
                err = -2;
            }
        }
        if (err != 0)
        {
            err = mode ? -1 : -2;
            AppLog.logValue("setControlMode.mBluetoothService.write.err: ", err, "vmsDX30");
        }
        // A close always clears channelOpen, even when its write failed.
        channelOpen = ((mode && err == 0) ? true : false);
        return err;
    }

    /**
     * Writes a UART settings frame without reading a reply; returns -3 on a failed write. With
     * setControlMode true it opens the channel first and closes it afterwards, and a failed close
     * replaces the write result.
     */
    public final int  setUartState(final boolean enable, final int baudIndex, final boolean bit6, final boolean setControlMode)
    {
        if (setControlMode) {
            int err = this.setControlMode(true);
            if (err < 0) {
                return err;
            }
        }
        // The low four bits carry baudIndex, bit 7 is enable and bit 6 is bit6; enable with
        // baudIndex 3 gives 0x83.
        byte byte_value = (byte)(baudIndex & 0x0F);
        if (enable) {
            byte_value = (byte) (-128 | byte_value);
        }
        if (bit6) {
            byte_value = (byte) (byte_value | 0x40);
        }
        // This is L 5 plus 0x03 plus byte_value: for 0x83, (8 - 125) & 0xff = 0x8B.
        byte checksum = (byte)(8 + byte_value & 0xff);
        byte[] command = {
                0x7e,
                0x05,
                0x00,
                0x00,
                0x00,
                0x03,
                byte_value,
                checksum
        };
        int retval = Dx30Protocol.writeCommand(command);
        if (retval != 0)
        {
            AppLog.logValue("setUartState.write.err:", retval, "vmsDX30");
            retval = -3;
        }
        if (setControlMode) {
            int err = this.setControlMode(false);
            if (err != 0) {
                return err;
            }
        }
        return retval;
    }
} // final class Dx30Protocol
