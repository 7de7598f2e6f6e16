/*
 * Receives binder calls from the data collection service on the listener interface. Transaction
 * code 1 carries a JSON string. When its "method" is "scanner.barcodeEvent", the "params" object
 * is passed with the stored reader to BarcodeReader.onBarcodeEvent. The constructor attaches this
 * object under the interface descriptor so it can act as its own binder.
 */
package scanservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binder callback that forwards barcode events from the data collection service to its
 * BarcodeReader.
 */
public final class DataCollectionListenerStub extends Binder
  implements IInterface
{
  public final BarcodeReader reader;

  public DataCollectionListenerStub(BarcodeReader reader)
  {
    this.reader = reader;
    // Registering under the descriptor lets queryLocalInterface with the same string return this
    // object within the same process.
    attachInterface(this, "com.intermec.datacollectionservice.IDataCollectionListener");
  }

  @Override
  public final IBinder asBinder()
  {
    return this;
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    switch (code)
    {
    default:
      return super.onTransact(code, data, reply, flags);
    case IBinder.INTERFACE_TRANSACTION:
      reply.writeString("com.intermec.datacollectionservice.IDataCollectionListener");
      return true;
    // Code 1 falls out of the switch into the event handling below, while unknown codes go to
    // Binder's default handling.
    case 1:
    }
    // Throws SecurityException if the caller did not write the same interface token first.
    data.enforceInterface("com.intermec.datacollectionservice.IDataCollectionListener");
    String message = data.readString();
    try
    {
      JSONObject event = new JSONObject(message);
      event.getString("method");
      String method = event.getString("method");
      if (method.equals("scanner.barcodeEvent"))
      {
        JSONObject params = event.getJSONObject("params");
        BarcodeReader.onBarcodeEvent(this.reader, params);
      }
    }
    catch (JSONException e)
    {
      // A malformed message is printed and swallowed, so the reply below still reports no
      // exception.
      e.printStackTrace();
    }
    reply.writeNoException();
    return true;
  }
}
