/*
 * Uploads the help tickets saved in the local encrypted database to the server and deletes the
 * uploaded rows once the server answers OK. onStartCommand sets the endpoint and host, opens the
 * database and reads all tickets. SendTicketsTask turns them into a JSON array in the background
 * and posts it with Volley. A first failure caused by a TLS certificate or handshake error is
 * retried once through SslHurlStack, and ResponseListener handles the reply of either attempt. The
 * payload, dbHelper, url and host fields are shared by these steps, and the service stops itself
 * when there is nothing to send, after a successful delete or after the second attempt fails.
 */
package org.daldanex.ncd.base.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.choaddtreatment.App;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.help_tickets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetService extends Service {
    /**
     * Set in onPostExecute; read at send time by both request bodies and by the delete in
     * ResponseListener.
     */
    JSONArray payload;
    List<help_tickets> tickets;
    RuntimeExceptionDao<help_tickets, Integer> ticketDao;
    Context appContext;
    /**
     * host is the server base URL without its scheme, compared by the hostname verifier on the
     * retry.
     */
    String url = "", host;
    DatabaseHelper dbHelper;

    /**
     * Returns null and stops the service for an empty or null array; sendRequest's call on that
     * null then throws inside its try, so nothing is queued.
     */
    private StringRequest buildRequest(final JSONArray array) {

        StringRequest strRequest = null;

        if (array != null && array.length() > 0) {

            strRequest = new StringRequest(Request.Method.POST, url, new ResponseListener(), new RetryErrorListener()) {
                @Override
                public byte[] getBody() {
                    // The body is the raw JSON array text.
                    return array.toString().getBytes();
                }
            };
        } else {
            stopSelf();
        }
        return strRequest;
    }

    private void initDatabase(Context appContext) {
        // SQLCipher's native libraries must be loaded before the database opens with the password
        // from SessionPrefs. The ticket query runs here on the calling thread; only the JSON
        // conversion runs in the background.
        SQLiteDatabase.loadLibs(appContext);
        dbHelper = new DatabaseHelper(appContext);
        dbHelper.getWritableDatabase(SessionPrefs.getDbPassword());
        ticketDao = dbHelper.getHelpTicketsDao();
        tickets = ticketDao.queryForAll();
        new SendTicketsTask().execute();
    }

    /**
     * This method is called to submit given request to server
     */
    private void sendJsonRequest(JsonBodyRequest jsonBodyRequest, RequestQueue requestQueue) {
        try {
            // The cache is cleared so no stored reply is reused, and server errors are not retried
            // by Volley.
            requestQueue.getCache().clear();
            jsonBodyRequest.setShouldRetryServerErrors(false);
            requestQueue.add(jsonBodyRequest);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void sendRequest(StringRequest strRequest, RequestQueue requestQueue) {
        try {
            requestQueue.getCache().clear();
            strRequest.setShouldRetryServerErrors(false);
            requestQueue.add(strRequest);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Connections made here use the default socket factory and a verifier that accepts a name only
     * when it equals host exactly and the default verifier also accepts it.
     */
    private class SslHurlStack extends HurlStack {

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {

            HttpsURLConnection urlConnection = (HttpsURLConnection) super.createConnection(url);

            try {
                urlConnection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());

                final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                urlConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // Example: with host abc.example, a certificate check for abc.example can
                        // pass, while sub.abc.example is rejected before the default verifier is
                        // asked.
                        return hostname.compareTo(host) == 0 && defaultVerifier.verify(hostname, session);
                    }
                });

            } catch (Exception e) {
                e.getMessage();
            }
            return urlConnection;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appContext = getApplicationContext();
        url = App.serverUrl("https://screening-service.example/help/ticket/save");
        String firstToken = App.serverUrl("https://screening-service.example").split("//")[1];
        host = firstToken;

        if (url != null && !url.isEmpty()) {
            initDatabase(appContext);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private class ResponseListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            try {
                JSONObject obj = new JSONObject(response);
                // Only a JSON object whose status equals OK, ignoring case, leads to the delete; a
                // reply that is not a JSON object raises JSONException and leaves the rows and the
                // service as they are.
                if (response != null && obj.has("status") && obj.optString("status").equalsIgnoreCase("OK")) {
                    try {
                        // Deletes only the ticket rows that were sent in the payload; rows added
                        // after the query or skipped are kept.
                        DeleteBuilder<help_tickets, Integer> deleteBuilder = dbHelper.getHelpTicketsDao().deleteBuilder();
                        Where<help_tickets, Integer> where = deleteBuilder.where();
                        // Example: ids 3, 7 and 9 in the payload add three eq clauses, and or(3)
                        // joins them into id = 3 OR id = 7 OR id = 9; a single id needs no or, and
                        // an empty payload deletes nothing.
                        for (int i = 0; i < payload.length(); i++) {
                            where.eq("id", payload.getJSONObject(i).getString("id"));
                        }
                        if (payload.length() > 0) {
                            if (payload.length() > 1)
                                where.or(payload.length());
                            deleteBuilder.delete();
                        }
                        // The database is closed before the service stops, once the sent rows are
                        // removed.
                        if (dbHelper != null)
                            dbHelper.close();
                        stopSelf();
                    } catch (SQLException e) {
                        e.getMessage();
                        throw new RuntimeException(e);
                    }
                }
            } catch (JSONException e) {
                e.getMessage();
            }
        }

    }

    /**
     * Turns the tickets loaded in initDatabase into the JSON array that becomes the request
     * payload; onPostExecute then sends it on the main thread.
     */
    private class SendTicketsTask extends AsyncTask<Void, Void, JSONArray> {

        @Override
        protected void onPostExecute(JSONArray result) {
            super.onPostExecute(result);

            payload = result;
            RequestQueue requestQueue = Volley.newRequestQueue(appContext);
            StringRequest strRequest = buildRequest(payload);
            sendRequest(strRequest, requestQueue);
        }

        @Override
        protected JSONArray doInBackground(Void... none) {

            JSONArray ticketsArray = new JSONArray();

            try {
                int index = 0;
                // With no tickets the service is asked to stop, and the empty array still reaches
                // onPostExecute, where buildRequest returns null.
                if (tickets != null && tickets.size() > 0) {
                    for (help_tickets ticket : tickets) {
                        try {
                            JSONObject ticketObj = new JSONObject();
                            ticketObj.put("id", ticket.getId());
                            // A ticket whose conversion throws, for example because its message is
                            // not a JSON object, is left out of the array and so stays in the
                            // database; index grows only on success, keeping the array dense.
                            ticketObj.put("subcenter_id", ticket.getSubcenterId().getId());
                            ticketObj.put("created_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.s").format(ticket.getCreatedTime()));

                            // The stored message text is parsed and nested as a JSON object, not
                            // sent as a string.
                            JSONObject messageJson = new JSONObject(ticket.getMessage());
                            ticketObj.put("message", messageJson);

                            ticketsArray.put(index++, ticketObj);
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                } else {
                    stopSelf();
                }
            } catch (Exception e) {
                e.getMessage();
            }
            return ticketsArray;
        }
    }

    private class RetryErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            // Only a cause naming a missing peer certificate, an unverified peer or a failed
            // handshake triggers the retry; any other error ends here with the rows kept.
            if (error != null && error.getCause() != null) {
                String errorMessage = error.getCause().toString();
                new StringBuilder().append("First Attempt ").append(errorMessage);
                if (errorMessage.contains("No peer certificate") || errorMessage.contains("SSLPeerUnverifiedException") || errorMessage.contains("SSLHandshakeException")) {
                    SslHurlStack sslHurlStack = new SslHurlStack();
                    RequestQueue requestQueue = Volley.newRequestQueue(appContext, sslHurlStack);
                    // The retry sends the same payload; its error listener closes the database and
                    // stops the service, so there is no third attempt.
                    JsonBodyRequest jsonBodyRequest = new JsonBodyRequest(Request.Method.POST, url, new ResponseListener(), new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error != null && error.getCause() != null) {
                                new StringBuilder().append("Second Attempt ").append(error.getCause().toString());
                            }
                            if (dbHelper != null) {
                                dbHelper.close();
                            }
                            stopSelf();
                        }
                    });
                    sendJsonRequest(jsonBodyRequest, requestQueue);
                }
            }
        }
    }

    /**
     * Sends the shared payload as its body with a JSON content type; the body is read from the
     * field when the request goes out.
     */
    private class JsonBodyRequest extends StringRequest {

        public JsonBodyRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-type", "application/json");
            return headers;
        }

        @Override
        public byte[] getBody() {
            return payload.toString().getBytes();
        }

    }
}
