// Stand-in for the Intermec data collection service (the device's own service, not available here):
// answers the JSON-RPC queries the app sends on transaction 1, keeps the listener binder registered
// with transactions 2/3, and scan(text) sends that listener a "scanner.barcodeEvent".
package intermec;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transaction 1 takes a JSON-RPC request string and returns the reply string; transactions 2 and 3
 * only store or clear one listener.
 */
public final class DataCollectionServiceStandIn extends Binder {
    static final String SERVICE = "com.intermec.datacollectionservice.IDataCollectionService";
    static final String LISTENER = "com.intermec.datacollectionservice.IDataCollectionListener";

    public IBinder listener;
    public boolean wedgeEnabled = true;
    public boolean imagerEnabled;

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < 1 || code > 3) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(SERVICE);
        try {
            if (code == 1) {
                String answer = answer(new JSONObject(data.readString()));
                reply.writeNoException();
                reply.writeString(answer);
                return true;
            }
            IBinder binder = data.readStrongBinder();
            // Transaction 3 clears the listener whatever binder it is given.
            listener = code == 2 ? binder : null;
            reply.writeNoException();
            return true;
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    private String answer(JSONObject request) throws JSONException {
        JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", request.getInt("id"));
        JSONObject params = request.optJSONObject("params");
        switch (request.getString("method")) {
            case "device.listDevices":
                return reply.put("result", new JSONArray().put(new JSONObject().put("device", "dcs.wedge").put("state", wedgeEnabled))).toString();
            case "device.setEnabled":
                wedgeEnabled = params.getBoolean("state");
                return reply.put("result", wedgeEnabled).toString();
            case "scanner.iscp":
                // Only element 3 of iscp is read, and the result is the same fixed array every
                // time.
                imagerEnabled = params.getJSONArray("iscp").getInt(3) == 1;
                return reply.put("result", new JSONArray().put(81).put(0)).toString();
            default:
                return reply.put("error", new JSONObject().put("code", -32601).put("message", "Method not found.")).toString();
        }
    }

    /** One read of the imager, delivered to the registered listener. */
    public void scan(String text) throws RemoteException, JSONException {
        if (listener == null || !imagerEnabled) return;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(LISTENER);
            data.writeString(new JSONObject().put("method", "scanner.barcodeEvent")
                    .put("params", new JSONObject().put("data", text)).toString());
            listener.transact(1, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
