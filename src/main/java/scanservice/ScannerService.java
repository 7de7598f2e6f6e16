/*
 * Static helpers that send JSON-RPC 2.0 requests, as text, to the data collection service held in
 * the shared static field service. ScannerServiceConnection sets that field on connect and clears
 * it on disconnect. Each request is built as a JSONObject, sent through
 * DataCollectionServiceProxy.query, and the reply text is parsed. Failures surface as
 * JSONException, with text from getErrorMessage or from the reply's error object. Because the
 * query methods cast service to DataCollectionServiceProxy, they need it set to a proxy.
 */
package scanservice;

import android.content.Context;
import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bluetooth.IntermecServiceHolder;
import app.ipc.DataCollectionService;
import app.ipc.DataCollectionServiceProxy;
import util.AppLog;

public abstract class ScannerService
{
  /**
   * Set by ScannerServiceConnection.onServiceConnected and reset to null by onServiceDisconnected.
   */
  public static DataCollectionService service;
  public static final ScannerServiceConnection connection = new ScannerServiceConnection();
  public static IntermecServiceHolder scanner;
  public static Context context;

  /**
   * Codes -32700 to -32600 are the JSON-RPC 2.0 standard errors, and -1 and -2 are raised by
   * sendIscpCommand's own reply checks. Any unlisted code, for example 0, keeps the generic
   * "Failed on set/get request." text.
   */
  public static String getErrorMessage(int code)
  {
    String message = "Failed on set/get request.";

    switch (code){
        case -32603:
            message = "Internal error.";
            break;
        case -32602:
            message = "Invalid params.";
            break;
        case -32601:
            message = "Method not found.";
            break;
        case -32700:
            message = "Parse error.";
            break;
        case -32600:
            message = "Invalid Request.";
            break;
        case -5:
            message = "Invalid parameter value.";
            break;
        case -4:
            message = "Multiple simultaneous instances of this class are not supported.";
            break;
        case -3:
            message = "Invalid scanner name.";
            break;
        case -2:
            message ="Wrong frame type returned.";
            break;
        case -1:
            message ="Wrong request Id returned.";
            break;
        case 1:
            message ="The type of frame received is unknown to the scanner.";
            break;
        case 2:
            message ="The type of frame received is invalid.";
            break;
        case 129:
            message ="One or more GID's requested by the host are invalid.";
            break;
        case 130:
            message ="One or more FID's requested by the host are invalid.";
            break;
        case 131:
            message ="One or more parameters requested by the host are invalid.";
            break;
    }
    
    
    return message;
  }

  public static boolean isDeviceEnabled()
    throws RemoteException, JSONException
  {
    String deviceName = toDeviceName("wedge");
    JSONObject request = new JSONObject();
    request.put("id", 1);
    request.put("jsonrpc", "2.0");
    request.put("method", "device.listDevices");
    String requestText = request.toString();
    String responseText = ((DataCollectionServiceProxy) service).query(requestText);
    JSONObject response = new JSONObject(responseText);
    // Only the presence of "result" is checked, so an error reply also ends up here.
    if (!response.has("result"))
      throw new JSONException("Failed on isDeviceEnabled. No result value returned.");

    JSONArray devices = response.getJSONArray("result");
    devices.toString();
    int count = devices.length();
    int i = 0;
    while (true)
    {
      if (i >= count)
        return false;

      // Each entry is read as text and parsed again, which accepts both a nested object and a
      // string holding JSON.
      String deviceText = devices.getString(i);
      JSONObject device = new JSONObject(deviceText);
      device.toString();
      // The first entry whose device name matches returns its state, and false is returned when
      // none matches.
      if (device.getString("device").equals(deviceName))
        return device.getBoolean("state");

      i++;
    }
  }

  /**
   * Sends a four-byte command, whose last byte is 1 or 0 from enable, as a JSON array of ints
   * through "scanner.iscp". To succeed, the reply must echo id 2 and hold a result array whose
   * first element is 81 and second is 0; otherwise a JSONException is thrown.
   */
  public static void sendIscpCommand(String scannerName, boolean enable)
    throws RemoteException, JSONException
  {
    int requestId = 2;
    byte[] command = new byte[4];
    command[0] = 65;
    command[1] = 112;
    command[2] = 65;
    int flag;
    if (enable)
      flag = 1;
    else
      flag = 0;

    command[3] = ((byte)flag);
    JSONArray iscp = new JSONArray();
    // The loop copies the command bytes while k is 0 to 3, then builds and sends the request once
    // k reaches 4.
    for (int k = 0; ; k++)
    {
      if (k >= 4)
      {
        // deviceName is null for any scannerName other than "Internal" or "wedge".
        String deviceName = toDeviceName(scannerName);
        JSONObject params = new JSONObject();
        params.put("device", deviceName);
        params.put("iscp", iscp);
        params.toString();
        JSONObject request = new JSONObject();
        request.put("id", requestId);
        request.put("jsonrpc", "2.0");
        request.put("method", "scanner.iscp");
        request.put("params", params);
        String requestText = request.toString();
        String responseText = ((DataCollectionServiceProxy) service).query(requestText);
        JSONObject response = new JSONObject(responseText);
        // A mismatched id gives "Wrong request Id returned." through getErrorMessage(-1).
        if (response.getInt("id") != requestId)
          throw new JSONException(getErrorMessage(-1));

        if (response.has("result"))
        {
          JSONArray result = response.getJSONArray("result");
          result.toString();
          // A different first element gives "Wrong frame type returned." through
          // getErrorMessage(-2).
          if (result.getInt(0) != 81)
            throw new JSONException(getErrorMessage(-2));

          int resultCode = result.getInt(1);
          // Any nonzero status is reported with that code in the exception text.
          if (resultCode != 0)
            throw new JSONException(AppLog.concat(resultCode, "Failed on setting. Result error code: "));
          return;
        }

        // A JSON-RPC error object becomes its message followed by ". Result error code: " and its
        // code.
        if (response.has("error"))
        {
          JSONObject error = response.getJSONObject("error");
          int errorCode = error.getInt("code");
          String errorMessage = error.getString("message");
          throw new JSONException(errorMessage + ". Result error code: " + errorCode);
        }

        throw new JSONException("No result returned.");
      }
      else
      {
        // Masking turns a signed byte into 0 to 255, so a byte of -1 would be added as 255 instead
        // of -1.
        int value = 0xFF & command[k];
        iscp.put(value);
      }
    }
  }

  /**
   * Asks the service to set the wedge device to enable. The returned boolean must equal the
   * requested state, so a service that acknowledges but keeps the old state still causes a
   * JSONException.
   */
  public static void setDeviceEnabled(boolean enable)
    throws RemoteException, JSONException
  {
    String deviceName = toDeviceName("wedge");
    JSONObject params = new JSONObject();
    params.put("device", deviceName);
    params.put("state", enable);
    JSONObject request = new JSONObject();
    request.put("id", 2);
    request.put("jsonrpc", "2.0");
    request.put("method", "device.setEnabled");
    request.put("params", params);
    String requestText = request.toString();
    String responseText = ((DataCollectionServiceProxy) service).query(requestText);
    JSONObject response = new JSONObject(responseText);
    response.toString();
    if (!response.has("result"))
    {
      // An error object takes priority for the message, and a reply with neither key gets the
      // generic failure text.
      if (response.has("error"))
      {
        JSONObject error = response.getJSONObject("error");
        int errorCode = error.getInt("code");
        String errorMessage = error.getString("message");
        String text = errorMessage + " Result error code: " + errorCode;
        throw new JSONException(text);
      }
    
        throw new JSONException("Failed on setDeviceEnable. No result returned.");
  
    }

    boolean state = response.getBoolean("result");
    // For example, enable true with result false throws "Set state = true, returned state =
    // false.".
    if (state != enable)
    {
      String text = "Failed on setDeviceEnable. Set state = " + enable + ", returned state = " + state + ".";
      throw new JSONException(text);
    }
  }

  /**
   * Maps "Internal" to the imager name and "wedge" to the wedge name, and returns null for
   * anything else. A null name throws NullPointerException at equals.
   */
  public static String toDeviceName(String name)
  {
    String deviceName = null;
    if (name.equals("Internal")){
      deviceName = "dcs.scanner.imager";
    }
    else if (name.equals("wedge")){
        deviceName = "dcs.wedge";
    }
    
    return deviceName;
  }
}
