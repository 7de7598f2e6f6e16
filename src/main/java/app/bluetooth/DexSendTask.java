/*
 * Runs one framed byte-link transfer over APP.dexLink as a background task: a header handshake,
 * then either sending stop.sendData or receiving into stop.receivedData. doInBackground calls
 * get_handshake_code, which sends a SOH header block through send_data and reads the reply through
 * recv_data. Only a reply code of '0' lets the data phase run. send_data opens with ENQ, frames
 * the data as DLE SOH/STX blocks ending in DLE ETX/ETB plus a CRC, and waits in get_ack after each
 * block for DLE plus an alternating '0'/'1' toggle. recv_data is the mirror state machine that
 * checks each block's CRC and answers with its own toggle. The methods share lastByte, the
 * toggles, errorMessage and recvBuffer as instance state, and results reach listener as statuses
 * 300 to 304.
 */
package app.bluetooth;

import android.util.Log;

import com.peltalia.android.VersatileDEX.APP;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * The toggles, lastByte and recvBuffer are rewritten by each protocol method, so their values only
 * describe the call that set them last.
 */
public final class DexSendTask extends LoadCallback {

    // region Variable Declarations
    public ResponseCallback listener;

    /**
     * Set to a step name on failure and cleared in onPreExecute. When the result is 79, onSuccess
     * replaces it with lastByte's decimal value before passing it to the listener.
     */
    public String errorMessage = "";
    /**
     * Last byte read by get_ack or recv_data, or the bad reply code stored by get_handshake_code;
     * onSuccess reports it for result 79.
     */
    public byte lastByte;

    /**
     * Toggle the sender expects in the next block ack; send_data sets it to '1' and flips it after
     * each acked block.
     */
    public byte sendToggle = '0';
    /**
     * Toggle the receiver sends in its acks; recv_data resets it to '0' on ENQ and flips it before
     * each block ack.
     */
    public byte recvToggle = '0';
    /**
     * True to send stop.sendData, false to receive into stop.receivedData; it also picks "S" or
     * "R" in the handshake string.
     */
    public final boolean sendMode;
    /**
     * Supplies contact details for logging, the data to send and the field that receives data; it
     * may be null, which onPreExecute catches.
     */
    public final Stop stop;
    /**
     * Set only when stop is null; doInBackground then returns 56 without touching the link.
     */
    public boolean stopped;
    /** The buffer recv_data filled last; it replaces a full one with a larger copy. */
    public ByteBuffer recvBuffer;
    // endregion

    public DexSendTask(Stop stop, boolean sendMode) {
        // listener is not set here and must be assigned before onPreExecute, which calls it
        // without a null check.
        if (APP.debugTraceEnabled) Log.d("vmsDSD", "cstor");

        this.stop = stop;
        this.sendMode = sendMode;

        if (APP.debugTraceEnabled) Log.d("vmsDSD", "cstor.exit");
    }

    /**
     * Returns the link's writeByte result. On IOException it returns 14, or 88 when the message mentions
     * "object not connected".
     */
    public static int writeByte(byte oneByte) {
        int rtn;
        try {
            rtn = APP.dexLink.writeByte(oneByte);
        } catch (IOException e) {
            rtn = 14;
            // Concatenating "" turns a null message into the text "null", so the contains check
            // below never sees null.
            String err = e.getMessage() + "";
            Log.e("vmsDSD", "writeByte.IOException:" + err);
            if (err.contains("object not connected")) rtn = 88;
        }
        return rtn;
    }

    /**
     * param is ignored; the task reads everything from stop, sendMode and APP.
     */
    @Override
    public final Object doInBackground(Object param) {

        // Runs the handshake, then either sends stop.sendData or receives into stop.receivedData.
        // Returns 0 or a status code; 56 means onPreExecute found no stop.
        int rtn = 0;
        // stopped is set only by onPreExecute when stop is null. Checking it first keeps
        // stop from being dereferenced below.
        if (stopped) {
            Log.e("vmsDSD", "ERROR: NULL STOP, CANT CONT");
            return 56;
        }

        Log.d("vmsDSD", "HNDSHK." + (sendMode ? "SND" : "RCV") + ".CUST:" + stop.contact.name + ", NUM:" + stop.contact.number
                + ", DUNS:" + stop.contact.duns + ", COMMID:" + stop.contact.commId + ", LOCID:" + stop.contact.location);
        Log.d("vmsDSD", "using:" + APP.dexLink.getSavedAddress());

        // The commId comes from the app settings header, not from stop.contact.commId, and it
        // builds the handshake string.
        String commId = APP.settingsManager.header.commId;
        // get_handshake_code returns the reply code minus '0', so only a '0' reply gives 0. Codes
        // 1 to 4 and any error code end the task with that value.
        rtn = get_handshake_code(commId);

        if (rtn == 0) {

            Log.d("vmsDSD", "HNDSHK.OK");
            // Pause of 500 ms between the handshake's closing EOT and the transfer's own ENQ
            // exchange.
            EdiTools.sleepMs(500);

            if (sendMode) {
                Log.d("vmsDSD", "DEX.SEND...");
                StringBuilder sb_data = stop.sendData;
                if (sb_data == null) {
                    rtn = 70;
                    errorMessage = "dex_send_data";
                    Log.e("vmsDSD", "sb_data.null");
                } else {
                    // String.getBytes uses the platform default charset, so a non-ASCII char may
                    // become several bytes.
                    rtn = send_data(sb_data.toString().getBytes(), false);
                    if (rtn != 0) {
                        errorMessage = "dex_send_data";
                        Log.e("vmsDSD", "DEX.SEND.ERR:" + EdiTools.errorMessage(rtn));
                    } else
                        Log.d("vmsDSD", "DEX.SEND.DONE");
                }
            } else {
                Log.d("vmsDSD", "DEX.RECV...");
                // Starts at 10240 bytes; recv_data grows it by 1024 at a time when a block does
                // not fit.
                ByteBuffer bufRecv = ByteBuffer.allocate(10240);
                rtn = recv_data(bufRecv);
                // recv_data may have replaced the buffer with a larger copy, so the buffer it
                // filled last is taken from recvBuffer rather than the local reference.
                bufRecv = recvBuffer;
                if (rtn != 0) {
                    Log.e("vmsDSD", "RECV.ERR:" + rtn);
                    errorMessage = "dex_recv_data";
                } else {
                    // position() is the count of bytes stored, including each block's ETX or ETB
                    // byte.
                    int lenRecv = bufRecv.position();
                    byte[] bufIn = new byte[bufRecv.position()];

                    // Keeps CR, LF and bytes 0x20..0x7A and drops the rest. Block terminators,
                    // other control bytes, '{' through '~' and every byte with the high bit set
                    // (negative as a Java byte) vanish. For example, received 'A','B',0x03 becomes
                    // "AB".
                    int p = 0;
                    for (int x = 0; x < lenRecv; x++) { // filter str
                        byte b = bufRecv.array()[x];
                        boolean isCRLF = (b == 0x0A || b == 0x0D);
                        if (isCRLF || (b >= 0x20 && b <= 0x7A)) { // 0x20=space, 0x7A=z
                            bufIn[p++] = b;
                        }
                    }

                    // The filtered bytes are written back from index 0; p never exceeds lenRecv,
                    // so they always fit.
                    bufRecv.clear(); // reset buffer back to initial state
                    bufRecv.put(bufIn, 0, p);
                    // receivedData gets exactly p bytes, the filtered length.
                    stop.receivedData = new byte[bufRecv.position()];
                    // Rewinding sets position 0 so get copies from the start.
                    bufRecv.rewind();

                    bufRecv.get(stop.receivedData);
                    Log.d("vmsDSD", "DEX.RECV.DONE");
                }
            }
        } else {
            Log.e("vmsDSD", "HNDSHKERR: " + rtn);
        }

        return rtn;
    }

    @Override
    public final void onError(Exception ex) {
        // Reports the exception message with status 304 and value 999; the last argument is 1 for
        // send and 2 for receive.
        int mode_send = sendMode ? 1 : 2;
        listener.onResponse(ex.getMessage(), 304, 999, mode_send);
    }

    @Override
    public final void onUpdate(Object progress) {
        // progress must be an Integer or the cast throws; it is forwarded as status 303.
        listener.onResponse(null, 303, (Integer) progress, sendMode ? 1 : 2);
    }

    @Override
    public final void onSuccess(Object finalResult) {
        // Casts to Integer, matching the boxed int that doInBackground returns.
        int result = (Integer) finalResult;

        if (APP.debugTraceEnabled) Log.d("vmsDSD", "onPostExecute");

        int mode_send = sendMode ? 1 : 2;
        // The (int) cast keeps the sign, so a byte of 0xC8 is reported as "-56".
        if (result == 79) errorMessage = "" + (int) lastByte;
        listener.onResponse(errorMessage, 301, result, mode_send);
    }

    @Override
    public final void onPreExecute() {
        if (APP.debugTraceEnabled) Log.d("vmsDSD", "onPreExecute");
        // Clears any message left by an earlier run of the same instance.
        errorMessage = "";

        // Here the mode argument is 1 when sending and 0 when receiving.
        int mode_send = sendMode ? 1 : 0;
        listener.onResponse(null, 300, 0, mode_send);

        // A null stop does not abort here; it sets stopped so that doInBackground returns 56 at
        // once.
        if (stop == null) {
            Log.e("vmsDSD", "onPreExecute.stop.null");
            stopped = true;
        }

        if (APP.debugTraceEnabled) Log.d("vmsDSD", "mode_send=" + (mode_send != 0));
    }

    /**
     * Polls the link until an ack arrives or timeout ms pass, and returns 0 only for DLE followed
     * by ackcode. It returns 72 for DLE plus the other toggle, 8 for NAK, 6 for DLE WACK, and 79
     * for WACK or SYN without DLE or for the EOT case below. Timeout gives 7, a disconnect 15 and
     * a read error 999.
     */
    public final int get_ack(byte ackcode, int timeout) {

        if (APP.debugTraceEnabled)
            Log.d("vmsDSD", "dex_get_ack(" + ackcode + "," + timeout + ")");
        // Absolute deadline; only DLE bytes move it.
        long mssec_to_exit = System.currentTimeMillis() + timeout;

        // a SYN after DLE restarts the wait, keeping the deadline
        while (true) {

            // Both flags reset each time a DLE SYN restarts this inner loop.
            boolean bEOT = false;
            boolean bGotDLE = false;

            while (true) {

                boolean b = APP.dexLink.available() > 0;
                if (b) {

                    try {
                        lastByte = APP.dexLink.readByte();
                    } catch (IOException e) {
                        String err = e.getMessage() + "";
                        Log.e("vmsDSD", "dex_get_ack.getyte.ioexception:" + err);
                        return 999;
                    }

                    // A DLE only arms the next byte. Each one pushes the deadline out by 2000 ms,
                    // so a stream of DLEs keeps the wait going.
                    if (lastByte == 16) { // DLE
                        Log.d("vmsDSD", "dex_get_ack.DLE.more");
                        mssec_to_exit += 2000;
                        bEOT = false;
                        bGotDLE = true;
                        continue;
                    } else if (lastByte == 21) { // NAK
                        Log.w("vmsDSD", "dex_get_ack:NAK");
                        return 8;
                    } else if (lastByte == 27) { // WACK

                        // WACK counts only straight after DLE, where it returns 6 so the callers
                        // wait and resend.
                        if (!bGotDLE) {
                            Log.w("vmsDSD", "dex_get_ack.WAI");
                            return 79;
                        }

                        return 6;

                    } else if (lastByte == 22) { // SYN
                        if (!bGotDLE) {
                            Log.w("vmsDSD", "dex_get_ack.SYN");
                            return 79;
                        }

                        // DLE SYN pauses 50 ms and restarts the wait with both flags cleared.
                        EdiTools.sleepMs(50);
                        break;

                    } else if (lastByte == '0' || lastByte == '1') {

                        // A toggle digit without a DLE before it is skipped rather than taken as
                        // an ack.
                        if (!bGotDLE) {
                            Log.w("vmsDSD", "dex_get_ack.unexpected-byte.missing-dle:" + lastByte);
                            bEOT = false;
                            continue;
                        }

                        if (lastByte != ackcode) {
                            // server responded with DLE and the wrong toggle value
                            Log.e("vmsDSD", "dex_get_ack.!sync.rx:" + lastByte + "(" + ackcode + ")");
                            return 72;
                        }
                        Log.d("vmsDSD", "dex_get_ack.OK");
                        return 0;

                    } else if (lastByte == 4) { // EOT

                        Log.e("vmsDSD", "dex_get_ack:EOT");

                        // The first EOT only arms bEOT. A second EOT, or the next empty poll,
                        // returns 79; a DLE, ENQ or stray digit in between clears it.
                        if (!bEOT) {
                            Log.w("vmsDSD", "dex_get_ack:EOT.1");
                            bEOT = true;
                            continue;
                        }

                        Log.e("vmsDSD", "dex_get_ack:EOT.2(err)");
                        return 79;

                    } else if (lastByte == 5) { // ENQ
                        Log.w("vmsDSD", "dex_get_ack.ENQ(ignore)");
                        bEOT = false;
                        continue;
                    } else {
                        // Unknown bytes are skipped and leave bEOT as it was.
                        Log.w("vmsDSD", "dex_get_ack.default: " + String.format("[%02X]", lastByte));
                        continue;
                    }
                } else {
                    // Timeout is checked before the connection, so a dropped link past the
                    // deadline reports 7, not 15.
                    if (System.currentTimeMillis() > mssec_to_exit) {
                        Log.w("vmsDSD", "dex_get_ack.empty.tmo-waiting-for-ack");
                        return 7;
                    } else if (!APP.dexLink.isConnected()) {
                        Log.e("vmsDSD", "dex_get_ack.empty.conn.disconnected");
                        return 15;
                    }
                }

                // Reached only on an empty poll within time, since every byte read above ends in
                // continue, return or break.
                if (bEOT) {
                    Log.e("vmsDSD", "dex_get_ack.empty.bHandleEOT");
                    return 79;
                }
            }
        }
    }

    // dex_recv_data()
    public final int recv_data(ByteBuffer buf) {

        // Waits up to 6.5 s for the sender's ENQ and answers DLE '0'. It then receives blocks into
        // buf until the final ETX block and the sender's EOT. Returns 0 on success, 71 if an EOT
        // comes before any ENQ, 7 on timeout, 999 on an I/O error, or the block loop's error code.
        // recvBuffer points at the buffer holding the data, which may be a larger copy of buf.
        if (APP.debugTraceEnabled) Log.d("vmsDSD", "dex_recv_data(" + buf.capacity() + ")");
        int rtn = 0;
        long mssec_to_exit = System.currentTimeMillis() + 6500; // 6.5 sec wait for the first server response
        // Set before reading, so callers find a buffer in recvBuffer even when no ENQ arrives.
        recvBuffer = buf;

        // Cleared so a byte from an earlier exchange is not left in lastByte.
        lastByte = 0;
        while (true) {

            boolean bHaveInput = APP.dexLink.available() > 0;

            if (bHaveInput) {

                try {
                    lastByte = APP.dexLink.readByte();
                } catch (IOException e) {
                    rtn = 999;
                    String err = e.getMessage() + "";
                    Log.e("vmsDSD", "dex_recv_data.getByte.ioexception:" + err);
                    break;
                }

                // Any byte gives another 2 s, so a stream of bytes other than ENQ and EOT keeps
                // this loop waiting.
                mssec_to_exit = System.currentTimeMillis() + 2000; // reset, rx starting

                if (lastByte == 5) { // ENQ

                    Log.d("vmsDSD", "dex_recv_data. <SVR_ENQ.good2go");

                    // Server says it's good 2 go
                    recvToggle = '0';
                    // The ENQ is answered with DLE and the reset toggle '0', the same ack that
                    // get_ack expects on the sending side for its ENQ.
                    byte[] byteBuffer = new byte[2];

                    //Flush buffers...
                    Log.d("vmsDSD", "dex_recv_data.good2go.flush_buffers");
                    // Discards any input already queued before the reply is written.
                    APP.dexLink.flushRx();

                    try {
                        byteBuffer[0] = 16; // DLE
                        byteBuffer[1] = recvToggle;
                        Log.d("vmsDSD", "dex_recv_data.PRE>DLE:" + recvToggle);
                        APP.dexLink.write(byteBuffer);
                    } catch (IOException e) {
                        rtn = 999;
                        String err = e.getMessage() + "";
                        Log.e("vmsDSD", "dex_recv_data.write(PRE).exception:" + err);
                        break;
                    }

                    if (APP.debugTraceEnabled) Log.d("vmsDSD", "dex_recv_buffer");
                    ByteBuffer bufCRC = null;
                    // bufWork holds the block in progress and bufCRC gets a copy of it for the CRC
                    // check; both hold 256 bytes.
                    ByteBuffer bufWork = ByteBuffer.allocate(256);
                    bufCRC = ByteBuffer.allocate(256);
                    bufCRC.clear();
                    // Clearing buf drops whatever it held, so each call's data starts at index 0.
                    buf.clear();

                    // The values matter: STATE_CRC1, STATE_CRC2 and STATE_POST_CRC_PROCESSING are
                    // consecutive, so state++ steps from one to the next.
                    final int STATE_WAIT_FOR_DLE = 2;
                    final int STATE_GOT_DLE = 3;
                    final int STATE_WAIT_FOR_WORK_DATA = 4;
                    final int STATE_GOT_WORK_DLE = 5;
                    final int STATE_CRC1 = 7;
                    final int STATE_CRC2 = 8;
                    final int STATE_POST_CRC_PROCESSING = 9;
                    final int STATE_GOT_ETX_PROCESSING = 11;

                    int state = STATE_WAIT_FOR_DLE;
                    boolean got_etx = false;

                    // 4 s for the first byte. Each byte then resets the timer to 2 s, and a DLE
                    // SOH/STX sets it to 4 s.
                    long mssec_to_exit_block = System.currentTimeMillis() + 4000;
                    int err = 0;

                    if (APP.debugTraceEnabled)
                        Log.d("vmsDSD", "dex_recv_buffer.STATE_WAIT_FOR_DLE...");

                    recvLoop:
                    while (true) {

                        long mssec_now = System.currentTimeMillis();
                        bHaveInput = APP.dexLink.available() > 0;

                        if (bHaveInput) {

                            try {
                                lastByte = APP.dexLink.readByte();
                            } catch (IOException e) {
                                err = 999;
                                String getByteErr = e.getMessage() + "";
                                Log.e("vmsDSD", "dex_recv_buffer.getByte.ioexception:" + getByteErr);
                                break; // leaves without the forced EOT
                            }

                            // reset on data
                            mssec_to_exit_block = System.currentTimeMillis() + 2000;

                            // Anything but DLE is logged and skipped, including a repeated ENQ.
                            if (state == STATE_WAIT_FOR_DLE) {

                                if (lastByte == 16) { // DLE
                                    if (APP.debugTraceEnabled) Log.d("vmsDSD", "dex_recv_buffer.STATE_WAIT_FOR_DLE:STATE_GOT_DLE");
                                    state = STATE_GOT_DLE;
                                } else if (lastByte == 5) { // ENQ
                                    if (APP.debugTraceEnabled)
                                        Log.d("vmsDSD", "dex_recv_buffer.STATE_WAIT_FOR_DLE:UNEXPECTED_ENQ");
                                } else {
                                    Log.w("vmsDSD", "dex_recv_buffer.STATE_WAIT_FOR_DLE.unexpected_byte:" + lastByte + "," + String.format("[%02X]", lastByte));
                                }

                                continue;
                            } else if (state == STATE_GOT_DLE) {

                                // SOH and STX both open a block and take the same path, so header
                                // and data blocks are handled alike.
                                if (lastByte == 1 || lastByte == 2) { // SOH or STX

                                    String per_spec = (lastByte == 1 ? "SOH" : "STX");
                                    if (APP.debugTraceEnabled)
                                        Log.d("vmsDSD", "dex_recv_buffer.STATE_GOT_DLE." + per_spec);

                                    // Reset mssec_to_exit_block, we're in business
                                    mssec_to_exit_block = System.currentTimeMillis() + 4000;

                                    state = STATE_WAIT_FOR_WORK_DATA;
                                } else {
                                    // Any other byte is dropped and the state stays GOT_DLE, so
                                    // the next byte is again tested as a block start.
                                    Log.e("vmsDSD", "dex_recv_buffer.STATE_GOT_DLE.invalid-byte " + String.format("[%02X]", lastByte));
                                    continue;
                                }
                            } else if (state == STATE_WAIT_FOR_WORK_DATA) {

                                // A DLE inside data is not stored; the byte after it decides what
                                // it meant.
                                if (lastByte == 16) { // DLE
                                    if (APP.debugTraceEnabled)
                                        Log.d("vmsDSD", "dex_recv_buffer.STATE_RECV.DLE");
                                    state = STATE_GOT_WORK_DLE;
                                } else {

                                    try {
                                        bufWork.put(lastByte);

                                        // At 255 bytes the work buffer is emptied into buf, so
                                        // long blocks spill into buf before their CRC is checked.
                                        if(bufWork.position() >= 255) {

                                            // work buffer full: move it to the receive buffer, growing that if needed
                                            Log.e("vmsDSD", "dex_recv_buffer.RXBUF_FULL:" + bufWork.position());

                                            // Growth example: the 32-byte handshake buffer cannot
                                            // take 255 bytes, so a 1056-byte copy holding the
                                            // bytes already received replaces it.
                                            if(bufWork.position() > buf.remaining()) {
                                                // allocate new block, get recv buffer data
                                                if (APP.debugTraceEnabled)
                                                    Log.w("vmsDSD","dex_recv_buffer.RXBUF_REALLOC:"+buf.position());

                                                ByteBuffer buf_post = ByteBuffer.allocate(buf.capacity()+1024); // post grow capacity
                                                buf_post.put(buf.array(),0,buf.position());

                                                if (APP.debugTraceEnabled)
                                                    Log.w("vmsDSD","dex_recv_buffer.BUF_REALLOC.post:"+buf_post.position());

                                                // Both the local buf and recvBuffer move to the new
                                                // copy, so the caller's original reference no longer
                                                // sees new data.
                                                buf = recvBuffer = buf_post;
                                            }

                                            buf.put(bufWork.array(), 0, bufWork.position());
                                            if (APP.debugTraceEnabled)
                                                Log.d("vmsDSD", "dex_recv_buffer.BUF_CPY:" + buf.position());

                                            bufWork.clear(); // workbuff: reset write position 2 front
                                        }
                                    } catch (BufferOverflowException e) {
                                        // err 11 is turned into an EOT and an exit by the check
                                        // after the state chain.
                                        Log.e("vmsDSD", "dex_recv_buffer.STATE_RECV.putByte.exception:" + bufWork);
                                        err = 11;
                                    }
                                }
                            } else if (state == STATE_GOT_WORK_DLE) {

                                // The byte after an in-block DLE selects the action.
                                switch (lastByte) {
                                    case 3: // ETX
                                        if (APP.debugTraceEnabled)
                                            Log.d("vmsDSD", "dex_recv_buffer.STATE_RECVD_DLE.ETX");
                                        got_etx = true;
                                        // The terminator is stored because the sender's CRC covers
                                        // it.
                                        bufWork.put(lastByte);
                                        state = STATE_CRC1;
                                        break;

                                    case 23: // ETB
                                        if (APP.debugTraceEnabled)
                                            Log.d("vmsDSD", "dex_recv_buffer.STATE_RECVD_DLE.ETB");
                                        // ETB marks a block with more blocks to follow; it is
                                        // stored for the CRC like ETX.
                                        bufWork.put(lastByte);
                                        state = STATE_CRC1;
                                        break;

                                    case 5: // ENQ
                                        if (APP.debugTraceEnabled)
                                            Log.d("vmsDSD", "dex_recv_buffer.STATE_RECVD_DLE.ENQ<... >NAK");
                                        // A DLE ENQ inside a block is answered with NAK, the
                                        // partial block is dropped, and reception goes back to
                                        // waiting for a block's DLE.
                                        APP.dexLink.flushRx();
                                        writeByte((byte) 21); // NAK
                                        bufWork.clear();
                                        state = STATE_WAIT_FOR_DLE;
                                        break;

                                    // STX here is error 79, not the start of a new block.
                                    case 2: // STX
                                        Log.e("vmsDSD", "dex_recv_buffer.STATE_RECVD_DLE.STX.unexpected-should be ETX/ETB");
                                        err = 79;
                                        break;

                                    case 4: // EOT
                                        if (APP.debugTraceEnabled)
                                            Log.d("vmsDSD", "dex_recv_buffer.STATE_RECVD_DLE.EOT<, exit");
                                        // An EOT after DLE ends the loop without the forced EOT.
                                        // The -1 becomes 0 afterwards, so reception counts as a
                                        // success with whatever buf holds.
                                        err = -1;
                                        break recvLoop;

                                    case 22: // SYN
                                        if (APP.debugTraceEnabled)
                                            Log.d("vmsDSD", "dex_recv_buffer.STATE_RECVD_DLE.SYN");
                                        // DLE SYN stores nothing and data reception resumes.
                                        state = STATE_WAIT_FOR_WORK_DATA;
                                        break;

                                    default:
                                        Log.e("vmsDSD", "dex_recv_buffer.STATE_RECVD_DLE.default.unexpected_byte" + String.format("[%02X]", lastByte));
                                        err = 79;
                                        break;
                                }
                            } else if (state == STATE_CRC1 || state == STATE_CRC2) {
                                if (APP.debugTraceEnabled)
                                    Log.d("vmsDSD", "dex_recv_buffer.STATE_" + (state == STATE_CRC1 ? "CRC1" : "CRC2"));
                                // The low CRC byte arrives first, the order send_data writes.
                                bufWork.put(lastByte);
                                state++;
                                if (state == STATE_POST_CRC_PROCESSING) {
                                    if (APP.debugTraceEnabled)
                                        Log.d("vmsDSD", "dex_recv_buffer.STATE_POST_CRC");

                                    // bufCRC gets the bytes still in bufWork, its terminator and
                                    // both CRC bytes.
                                    bufCRC.put(bufWork.array(), 0, bufWork.position());

                                    // CRC over the block including its two CRC bytes must come out 0
                                    int crc = 0;
                                    // Same table-driven update as send_data uses for its outgoing
                                    // blocks.
                                    byte[] to_CRC = bufCRC.array();
                                    int len_out = bufCRC.position();
                                    for (int i = 0; i < len_out; i++)
                                        crc = crc >>> 8 ^ (CrcTable.table[(crc ^ to_CRC[i]) & 0xff]);

                                    // On a mismatch EOT is written here and err 9 is set; the
                                    // check at the bottom of the loop then writes a second EOT
                                    // before leaving.
                                    if (crc != 0) {
                                        Log.e("vmsDSD", "dex_recv_buffer.STATE_POST_CRC_ERROR" + String.format("[%02X]", crc) + " rx:" + bufWork.position());
                                        writeByte((byte) 4); // EOT
                                        err = 9;
                                    } else {
                                        Log.d("vmsDSD", "dex_recv_buffer.STATE_POST_CRC:PASS");
                                        // Only the two CRC bytes are dropped, so the ETX or ETB
                                        // byte lands in buf. doInBackground strips it later
                                        // because it falls outside the kept range. A full
                                        // receive buffer grows as in the work buffer's path.
                                        if (bufWork.position() - 2 > buf.remaining()) {
                                            ByteBuffer buf_post = ByteBuffer.allocate(buf.capacity() + 1024);
                                            buf_post.put(buf.array(), 0, buf.position());
                                            buf = recvBuffer = buf_post;
                                        }
                                        buf.put(bufWork.array(), 0, bufWork.position() - 2);

                                        // always clear work n' crc bufs
                                        bufWork.clear();
                                        bufCRC.clear();

                                        if (APP.debugTraceEnabled)
                                            Log.d("vmsDSD", "dex_recv_buffer.STATE_POST_CRC.flush");
                                        // Input left after the block is dropped before the ack
                                        // goes out.
                                        APP.dexLink.flushRx();

                                        // The ETX block is acked by the code after the state
                                        // chain; an ETB block is acked here and reception
                                        // continues.
                                        if (got_etx) {
                                            // prime state for EOT validation
                                            if (APP.debugTraceEnabled) Log.d("vmsDSD", "dex_recv_buffer.STATE_ETX");
                                            state = STATE_GOT_ETX_PROCESSING;
                                        } else {
                                            // Flip first, then send: with recvToggle '0' after the
                                            // ENQ, the first ETB block gets DLE '1' and the next
                                            // gets DLE '0'.
                                            recvToggle = recvToggle == '0' ? (byte) '1' : (byte) '0';
                                            if (APP.debugTraceEnabled) Log.d("vmsDSD", "dex_recv_buffer.STATE_POST_CRC. >DLE:" + recvToggle);
                                            writeByte((byte) 16);
                                            writeByte(recvToggle);
                                            state = STATE_WAIT_FOR_DLE;
                                        }
                                    }
                                }
                            } else {
                                // Any state not handled above sets 12. STATE_GOT_ETX_PROCESSING
                                // never gets here because the loop ends at its bottom once that
                                // state is set.
                                Log.e("vmsDSD", "dex_recv_buffer.ERR_BAD_STATE:" + state);
                                err = 12;
                            }
                        } else { // inputstream.empty
                            // The block timer is checked before the connection; either error ends
                            // the loop at the check below.
                            if (mssec_now > mssec_to_exit_block) {
                                Log.e("vmsDSD", "dex_recv_buffer.TIMER_RX_INPUT-EXPIRED [rxcnt:" + bufWork.position() + "]");
                                err = 7;
                            } else if (!APP.dexLink.isConnected()) {
                                Log.e("vmsDSD", "dex_recv_buffer.conn.disconnected!");
                                err = 15;
                            }
                        }

                        // With no error the loop goes on until the last block's CRC passes, then
                        // falls through to the final ack.
                        if (err == 0) {
                            if (state != STATE_GOT_ETX_PROCESSING) continue;
                            if (APP.debugTraceEnabled)
                                Log.d("vmsDSD", "dex_recv_buffer.STATE_ETX.BRK");
                        }

                        // Every error that reaches here is answered with EOT; the I/O and -1 paths
                        // leave the loop directly.
                        if (err != 0) {
                            Log.e("vmsDSD", "dex_recv_buffer.ERR:" + EdiTools.errorMessage(err) + " - forcing EOT");
                            writeByte((byte) 4); // EOT
                        } else {

                            if (APP.debugTraceEnabled) Log.d("vmsDSD", "dex_recv_buffer: frame block received");

                            // Final ack for the ETX block, toggled like the others. After an ENQ
                            // and two ETB blocks acked '1' and '0', the ETX block gets '1'.
                            recvToggle = recvToggle == 0x30 ? (byte) 0x31 : (byte) 0x30;
                            byteBuffer = new byte[2];
                            byteBuffer[0] = 16; // DLE
                            byteBuffer[1] = recvToggle;

                            try {
                                if (APP.debugTraceEnabled) Log.d("vmsDSD", "dex_recv_buffer. >DLE:" + recvToggle);
                                APP.dexLink.write(byteBuffer);
                            } catch (IOException e) {
                                err = 999;
                                String err_rpt = e.getMessage() + "";
                                Log.e("vmsDSD", "dex_recv_buffer.ioexception:" + err_rpt);
                                break;
                            }

                            if (got_etx) {

                                if (APP.debugTraceEnabled) Log.d("vmsDSD", "dex_recv_buffer.wait[EOT]");

                                // Then up to 3 s for the sender's EOT, reset by each byte; other
                                // bytes are logged and ignored.
                                mssec_to_exit_block = System.currentTimeMillis() + 3000;

                                while (true) {

                                    long mssec_now_eot = System.currentTimeMillis();
                                    bHaveInput = APP.dexLink.available() > 0;

                                    if (bHaveInput) {

                                        try {
                                            lastByte = APP.dexLink.readByte();
                                        } catch (IOException e) {
                                            err = 999;
                                            String getByteErr = e.getMessage() + "";
                                            Log.e("vmsDSD", "dex_recv_buffer.getByte.ioexception:" + getByteErr);
                                            break recvLoop;
                                        }

                                        mssec_to_exit_block = System.currentTimeMillis() + 3000;

                                        // The sender's EOT is the only success exit of this wait.
                                        if (lastByte == 4) { // EOT
                                            Log.d("vmsDSD", "dex_recv_buffer.LAST_BLOCK.EOT");
                                            err = -1;
                                            break recvLoop;
                                        }

                                        Log.e("vmsDSD", "dex_recv_buffer.LAST_BLOCK.unexpected_byte:" + lastByte);
                                    } else { //inputstream.empty

                                        if (mssec_now_eot > mssec_to_exit_block) {
                                            Log.e("vmsDSD", "dex_recv_buffer.tmo-waiting-for-eot");
                                            Log.e("vmsDSD", "dex_recv_buffer.ERR_RX_TMO.NOEOT - forced >EOT");

                                            // With no EOT from the sender, the receiver writes its
                                            // own EOT and reports 7, even though every block
                                            // passed its CRC.
                                            writeByte((byte) 4); //End sync sequence
                                            err = 7;
                                            break recvLoop;
                                        }
                                    }
                                }
                            }
                        }
                        // Leaves the loop after the ack or EOT step, error or not; only the
                        // continue above keeps it running.
                        break;
                    }

                    // err -1 from either EOT path becomes 0; a positive err is returned unchanged.
                    rtn = err;
                    if (rtn != -1) {
                        if(rtn!=0) Log.e("vmsDSD", "dex_recv_data.error:"+EdiTools.errorMessage(rtn));
                    } else {
                        Log.d("vmsDSD", "dex_recv_data.LAST_BLOCK.OK");
                        rtn = 0; // we're good 2 go (no error)
                    }

                    Process logcatProcess = APP.logcatProcess;
                    Log.d("vmsDSD","dex_recv_data.exit:"+rtn);

                    return rtn;
                } else {

                    // An EOT before any ENQ ends with 71; other bytes are logged and the wait goes
                    // on.
                    if (lastByte == 4) { // EOT: user cancelled transfer or remote error
                        rtn = 71;
                        Log.e("vmsDSD", "dex_recv_data.EOT.operation-cancelled");
                        break;
                    }

                    Log.e("vmsDSD", "dex_recv_data.unexpected-byte:"+lastByte);
                }
            } else {
                // Only reached before an ENQ: 6.5 s for the first byte, then 2 s after each later
                // byte.
                if (System.currentTimeMillis() > mssec_to_exit) {
                    rtn = 7;
                    Log.e("vmsDSD", "dex_recv_data.ERR_RX_TMO");
                    break;
                }
            }
        }

        return rtn;
    }

    /**
     * Sends commId plus "S" or "R" and the fixed strings as a header block. Then it receives the
     * reply and reads its second byte as the code. Returns 0 only for code '0'.
     */
    private int get_handshake_code(String commId) {

        int rtn = 0;
        int handshake_code = -1;
        byte[] byteBuffer;

        String code_suffix = sendMode ? "S" : "R";
        Log.d("vmsDSD", "dex_get_handshake_code." + (sendMode ? "TX" : "RX"));

        // For example, commId "ABC" while sending gives "ABCSR01L01", sent as one SOH block.
        String var_name = commId + code_suffix;
        String appStoreName = "R01";
        String last8of16 = "L01";
        String str1 = var_name + appStoreName + last8of16;
        byteBuffer = str1.getBytes();

        // Drops stale input before the exchange starts.
        APP.dexLink.flushRx();

        // 1st handshake (send)
        if (APP.debugTraceEnabled) Log.d("vmsDSD", "get_handshake_code.1st hndshk...");
        // With is_header true, send_data frames the string with SOH and ends with EOT. The reply
        // then comes as a new ENQ-started exchange that recv_data handles.
        rtn = send_data(byteBuffer, true);
        if (rtn != 0) {
            Log.e("vmsDSD", "dex_get_handshake_code.1.dex_send_data.error:" + EdiTools.errorMessage(rtn));
        } else {
            // 2nd handshake (recv)
            if (APP.debugTraceEnabled) Log.d("vmsDSD", "get_handshake_code.2nd hndshk...");
            // 32 bytes fit a short reply; a longer one makes recv_data grow the buffer.
            ByteBuffer bufHshk = ByteBuffer.allocate(32);
            rtn = recv_data(bufHshk);
            // Taken from recvBuffer in case recv_data grew the buffer.
            bufHshk = recvBuffer;
            if (rtn > 0) {
                Log.e("vmsDSD", "dex_get_handshake_code.2.dex_recv_buffer.error:" + EdiTools.errorMessage(rtn));
            } else {
                // Index 1 is read whatever length arrived. ByteBuffer.allocate zero-fills, so a
                // one-byte reply leaves 0 there, which fails the range check below.
                byte code = bufHshk.array()[1];
                // Accepts '0'..'4' only. For example, a reply "A2" gives handshake_code 2, which
                // doInBackground returns as its result.
                if (code < 0x30 || code > 0x34) {
                    Log.e("vmsDSD", "dex_get_handshake_code.2.invalid code:" + code);
                    String dc_debug = "dex_get_handshake_code.2.dump:";
                    // Dumps the whole capacity, received bytes and unused zeros alike.
                    for (int x = 0, lx = bufHshk.capacity(); x < lx; x++)
                        dc_debug += String.format("[%02X]", bufHshk.array()[x]);

                    Log.e("vmsDSD", dc_debug);
                    rtn = 79;
                    // lastByte gets the bad code so onSuccess reports it as errorMessage with
                    // result 79.
                    lastByte = bufHshk.array()[1];
                } else {
                    handshake_code = code - 0x30;
                    // the handshake code is the result (0 = OK)
                    rtn = handshake_code;
                    Log.d("vmsDSD", "handshake_code:" + handshake_code);
                }
            }
        }

        return rtn;
    }

    /**
     * Sends databyte as framed blocks after an ENQ/ack exchange. It returns 0 or the first failing
     * status from get_ack or a write. Empty data still does the ENQ exchange and sends the closing
     * EOT with no block.
     */
    public final int send_data(byte[] databyte, boolean is_header) {

        String info_msg = is_header ? "HDR" : "DATA";
        if (APP.debugTraceEnabled) Log.d("vmsDSD", "dex_send_data." + info_msg);
        int data_send_len = databyte.length;

        int int_out_Len = 245; //>239 data + DLE + ETX or ETB + 2 (CRC)
        byte out_bytes[] = new byte[int_out_Len];

        int begin_index = 0;
        byte block_start_hdr = is_header ? (byte) 1 : (byte) 2; // SOH : STX
        int rtn = 0;

        // Tells the listener a send of data_send_len bytes is starting, with 0 as the mode
        // argument.
        listener.onResponse(null, 302, data_send_len, 0);
        // Starts at '1' because the ENQ ack expects DLE '0', so the first block expects DLE '1'.
        sendToggle = '1';

        // Step 1:

        if (APP.debugTraceEnabled) Log.d("vmsDSD", "dex_send_enq");
        APP.dexLink.flushRx();
        int rty_cnt = 0;
        int rty_ENQ_cnt = 0;

        while(true) {

            // During the ENQ phase the progress value is the timeout retry count; later it is the
            // number of bytes sent.
            publishUpdate(rty_ENQ_cnt);

            if (rty_ENQ_cnt > 0) Log.d("vmsDSD", "dex_send_enq.retry");

            if (!APP.dexLink.isConnected()) {
                rtn = 15;
                Log.e("vmsDSD", "dex_send_enq.comms-disconnected!");
                break;
            }

            Log.d("vmsDSD", "requesting svr response...");
            int enq_send_ok = writeByte((byte) 5); // ENQ
            if(enq_send_ok!=0) { // OK=0
                rtn = enq_send_ok;
                Log.e("vmsDSD", "dex_send_enq.writeByte.error:"+EdiTools.errorMessage(rtn));
                break;
            } else {
                // Each ENQ attempt waits up to 6.5 s.
                rtn = get_ack((byte) '0', 6500);

                if(rtn==0) {
                    if (APP.debugTraceEnabled) Log.d("vmsDSD", "dex_send_enq.OK");
                    break; //[OK]
                }

                // A toggle mismatch on the ENQ ack resends ENQ with no retry limit.
                if(rtn == 72) { // DLE mismatch
                    Log.e("vmsDSD", "dex_send_enq.ERR_DLE_MISMATCH:"+lastByte);
                    continue;
                }

                if(rtn == 79) { // unexpected byte
                    Log.e("vmsDSD", "dex_send_enq.ERR_DEX_UNEXPECTED_BYTE:"+lastByte);
                    break;
                }

                // WACK also resends ENQ after 200 ms with no limit.
                if(rtn == 6) { // WACK:6
                    Log.w("vmsDSD", "dex_send_enq.ERR_WACK");
                    EdiTools.sleepMs(200);
                    continue;
                }

                // rty_ENQ_cnt++ > 2 lets timeouts 1 to 3 resend ENQ and stops on the 4th.
                if(rtn == 7) {
                    if(rty_ENQ_cnt++ > 2) {
                        Log.e("vmsDSD", "dex_send_enq.dex_get_ack.ERR_RX_TMO.MAX_ENQ_RETRY_EXCEEDED");
                        break;
                    }

                    Log.w("vmsDSD", "dex_send_enq.dex_get_ack.ERR_RX_TMO");
                    continue;
                }

                // The 5th NAK ends the phase with 8; rty_cnt is reset before each block.
                if(rtn == 8) { //NAK
                    if(rty_cnt++ > 3) {
                        Log.e("vmsDSD", "dex_send_enq.ERR_NAK.MAX_NAK_RETRY_EXCEEDED");
                        break;
                    }

                    Log.w("vmsDSD", "dex_send_enq.ERR_NAK.sleep...");
                    EdiTools.sleepMs(200);
                    continue;
                }

                Log.w("vmsDSD", "dex_send_enq.default:"+EdiTools.errorMessage(rtn));
                break;
            }
        }

        // An ENQ failure returns without the closing EOT that the later paths send.
        if(rtn != 0) {
            Log.e("vmsDSD", "dex_send_data.error:" + EdiTools.errorMessage(rtn));
            return rtn;
        }

        // Step 2:
        // [if Ok...]

        EdiTools.sleepMs(250);
        Log.d("vmsDSD", "dex_send_data.go");

        while(begin_index < data_send_len) {

            // dat
            int sndMaxLen = 239;//245-6;

            // Splits the data into 239-byte pieces: 600 bytes become 239, 239 and 122. Only the
            // last piece gets ETX; the others get ETB.
            int endIndex = begin_index + sndMaxLen;
            if (endIndex > data_send_len) {
                endIndex = data_send_len;
                sndMaxLen = endIndex - begin_index;
            }

            if (APP.debugTraceEnabled) Log.d("vmsDSD", "dex_send_data.len:" + sndMaxLen);
            System.arraycopy(databyte, begin_index, out_bytes, 0, sndMaxLen);
            begin_index += sndMaxLen;

            int n_offset = sndMaxLen;
            out_bytes[n_offset] = begin_index == data_send_len ? (byte) 3 : (byte) 23; //>ETX or ETB, included in crc calc
            n_offset++;

            // The CRC runs over the data plus terminator, not over the leading DLE and SOH/STX.
            int crc = 0;
            for (int i = 0; i < n_offset; i++)
                crc = crc >>> 8 ^ (CrcTable.table[(crc ^ out_bytes[i]) & 0xff]);

            // block+end frame
            out_bytes[n_offset - 1] = 16; // DLE
            // The DLE overwrites the terminator slot and the terminator moves one place right,
            // giving data, DLE, ETX/ETB.
            out_bytes[n_offset] = (begin_index == data_send_len) ? (byte) 3 : (byte) 23;

            //Add two byte CRC on end
            out_bytes[n_offset + 1] = (byte) (crc & 0xff);
            // The CRC goes low byte first. For a 239-byte piece n_offset is 240, the CRC bytes
            // land at 241 and 242, and blockLen is 243.
            out_bytes[n_offset + 2] = (byte) ((crc >> 8) & 0xFF);

            int blockLen = n_offset + 3;
            if (APP.debugTraceEnabled) Log.d("vmsDSD", "dex_send_data_block:" + blockLen);

            // The prefix adds 2, so a full block is 245 bytes on the wire.
            int block_total_len = blockLen + 2; //2 >is offset (DLE+STX/SOH)
            byte[] out_bytes_msg = new byte[block_total_len];
            out_bytes_msg[0] = 16; // DLE
            out_bytes_msg[1] = block_start_hdr;

            System.arraycopy(out_bytes, 0, out_bytes_msg, 2, blockLen);

            // step 3: send
            rty_cnt = 0;
            // Retry count and status restart for each block.
            rtn = 0;

            while (true) {

                String sent_which = "dex_send_data_block >DLE+" + (is_header ? "SOH" : "STX");
                if (APP.debugTraceEnabled) Log.d("vmsDSD", sent_which);
                try {
                    if (rtn == 8) Log.w("vmsDSD", "dex_send_data_block.resend");
                    else if (APP.debugTraceEnabled) Log.d("vmsDSD", "dex_send_data_block.write");

                    APP.dexLink.write(block_total_len, out_bytes_msg);
                    Log.d("vmsDSD", "dex_send_data_block.sent");
                } catch (IOException e) {
                    // A failed write gets one retry after 100 ms; a second failure ends the send
                    // with 14.
                    rtn = 14;
                    Log.e("vmsDSD", "dex_send_data_block.write-data.err:" + e.getMessage());

                    Log.e("vmsDSD", "retry.15ms");
                    EdiTools.sleepMs(100);
                    try {
                        APP.dexLink.write(block_total_len, out_bytes_msg);
                    } catch (IOException e2) {
                        Log.e("vmsDSD", "dex_send_data_block.write-data.retry.err:" + e2.getMessage());
                        rtn = 14;
                        break;
                    }
                }

                // Step 4: wait for the block ack
                rtn = get_ack(sendToggle, 5000);

                // Each block waits up to 5 s for DLE plus sendToggle; only a match flips the
                // toggle for the next block.
                if (rtn == 0) {

                    Log.d("vmsDSD", "dex_send_data_block.OK");
                    sendToggle = sendToggle == 0x30 ? (byte) 0x31 : 0x30;
                    break;

                } else if (rtn == 72) {

                    // Unlike the ENQ phase, a mismatch, an unexpected byte and a timeout end the
                    // send.
                    Log.e("vmsDSD", "dex_send_data_block.error: DLE_MISMATCH");
                    break;

                } else if (rtn == 79) {
                    Log.e("vmsDSD", "dex_send_data_block.ERR_DEX_UNEXPECTED_BYTE");
                    break;

                } else if (rtn == 6) {
                    // WACK resends the same block after 200 ms with no limit.
                    Log.e("vmsDSD", "dex_send_data_block.error: WACK");
                    EdiTools.sleepMs(200);
                    continue;

                } else if (rtn == 7) {
                    Log.e("vmsDSD", "dex_send_data_block.error: RX_TMO");
                    break;

                } else if (rtn == 8) {

                    // NAK: retry a few times
                    if (rty_cnt++ > 3) {
                        // rty_cnt++ > 3 lets NAKs 1 to 4 resend the block and stops on the 5th.
                        Log.e("vmsDSD", "dex_send_data_block.error: MAX_NAK_RETRY_EXHAUSTED");
                        rtn = 8;
                        break;
                    }

                    if (APP.debugTraceEnabled) Log.w("vmsDSD", "dex_send_data_block.error: NAK[" + rty_cnt + "]<");
                    EdiTools.sleepMs(100);
                    continue;
                }

                Log.e("vmsDSD", "dex_send_data_block.error: UNDEFINED_ACK_RTN:"+EdiTools.errorMessage(rtn));
                break;
            }

            if (rtn != 0) {
                Log.e("vmsDSD", "dex_send_data.dex_send_data_block.error:" + EdiTools.errorMessage(rtn));
                break;
            }

            // Progress reports the bytes sent so far; for 600 bytes that is 239, 478, then 600.
            publishUpdate(begin_index);
        }


        // step 5: exit, send EOT

        Log.d("vmsDSD", "dex_send_data.exit >EOT");

        // EOT follows the last block or a failed block; its own write status is ignored.
        writeByte((byte) 4); // EOT

        return rtn;
    }
}
