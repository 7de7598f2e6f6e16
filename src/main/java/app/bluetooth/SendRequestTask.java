/*
 * Background HTTP GET task that sends a query string and passes the parsed reply to a
 * ResponseCallback. The host is read from preferences, and the reply body is read into one string.
 * The first comma-separated field becomes the result code. onSuccess hands the response text, the
 * result code, secureFlag and the server's numeric code to listener, which must be set first.
 */
package app.bluetooth;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import com.peltalia.android.VersatileDEX.APP;

import java.net.HttpURLConnection;
import java.net.URL;

import util.AppLog;

public final class SendRequestTask extends LoadCallback {
    public int secureFlag = 0;
    public int resultCode = 0;
    public String response;
    public ResponseCallback listener;
    public final boolean secure;

    public SendRequestTask(boolean secure) {
        this.secure = secure;
        // Starts as "ERROR" until a run replaces it.
        this.response = "ERROR";
    }

    /**
     * Joins the lines with no separators, so line breaks in the body are lost. An IOException is
     * logged and the text read so far is returned. The stream is closed on both paths.
     */
    public static String readToString(InputStream stream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        try {
            try {
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    builder.append(line);
                }
            } catch (IOException ioEx) {
                Log.e("appSendHttpRequestTask", "convertStreamToString.IOException: " + ioEx.getMessage());
            }
        } catch (Throwable t) {
            try {
                stream.close();
            } catch (Exception closeEx) {
                AppLog.logException(closeEx, new StringBuilder("convertStreamToString.Exception: "), "appSendHttpRequestTask");
            }
            throw t;
        }
        try {
            stream.close();
        } catch (Exception closeEx) {
            AppLog.logException(closeEx, new StringBuilder("convertStreamToString.Exception: "), "appSendHttpRequestTask");
        }
        return builder.toString();
    }

    @Override
    public final Object doInBackground(Object o) {
        String query = (String) o;
        // Set again here because onPreExecute clears it to 0.
        this.secureFlag = this.secure ? 1 : 0;
        // This text stays as the response when the status is not 200. It has no comma, so parsing
        // below yields result 50.
        this.response = "sendAndReadString";
        try {
            // The "licence_server" setting points the requests at another host (this machine for runs and tests).
            String url = APP.prefs.getString("licence_server", "http://server.example/app/handler.ashx") + "?" + query;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Both timeouts are 30 s, so a request that hangs fails with an IOException and
                // returns 999.
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                if (connection.getResponseCode() == 200) {
                    this.response = readToString(connection.getInputStream());
                } else {
                    Log.e("appSendHttpRequestTask", "SendHttpRequestTask.responseCode ! OK");
                }
            } catch (IOException ex) {
                this.response = ex.getMessage();
                Log.e("appSendHttpRequestTask", "SendHttpRequestTask.ioexception:" + this.response);
                ex.printStackTrace();
                // 999 means no reply could be read, and the exception message becomes the
                // response.
                return 999;
            }
        } catch (Exception ex) {
            this.response = ex.getMessage();
            Log.e("appSendHttpRequestTask", "SendHttpRequestTask.exception:" + this.response);
            return 999;
        }
        String[] parts = this.response.split(",");
        int result;
        if (parts.length > 1) {
            // A first field longer than six characters is not parsed and gives result 51.
            if (parts[0].length() > 6) {
                result = 51;
            } else {
                result = Integer.parseInt(parts[0]);
                if (result == 31027) {
                    // Example: for "31027,ab12" the code becomes 12, and with secure set the
                    // response becomes "1,12".
                    this.resultCode = Integer.parseInt(parts[1].replaceAll("[^0-9]", ""));
                    this.response = this.secureFlag + "," + this.resultCode;
                }
            }
        } else {
            Log.e("appSendHttpRequestTask", "HTTP ERR: INVALID RESPONSE");
            this.response = "HTTP ERR: INVALID RESPONSE";
            // A reply with no comma gives result 50 whatever its content.
            result = 50;
        }
        return result;
    }

    @Override
    public final void onError(Exception ex) {
    }

    @Override
    public final void onSuccess(Object o) {
        Integer code = (Integer) o;
        ResponseCallback listener = this.listener;
        int intValue = code;
        int secureFlag = this.secureFlag;
        int resultCode = this.resultCode;
        listener.onResponse(this.response, intValue, secureFlag, resultCode);
    }

    @Override
    public final void onPreExecute() {
        // Clears the fields left over from a previous run.
        this.response = "";
        this.resultCode = 0;
        this.secureFlag = 0;
    }
}
