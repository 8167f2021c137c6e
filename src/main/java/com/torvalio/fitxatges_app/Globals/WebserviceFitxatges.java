/*
 * Wraps one Volley request queue to call a REST API for a signed-in worker: records of clock-ins,
 * their pauses, absence requests, type lists, configuration, a signature upload, a password change
 * and token login or refresh. Every API call follows the same path: build a JSON, form or
 * multipart body, attach a Bearer header read from the "Token" preference, raise
 * countActiveRequests, enqueue on cua, then in exactly one of the two listeners lower the counter
 * and hand a string to the ServerCallback. crearCua must run first, since it sets both the queue
 * and the Context used for the date pattern resource and for toasts. Local times are converted to
 * UTC before sending, and UTC times in some responses are converted back to the device zone before
 * the callback sees them.
 */
package com.torvalio.fitxatges_app.Globals;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.torvalio.fitxatges_app.Model.ItemFitxatge;
import com.torvalio.fitxatges_app.Model.JsonObjectRequestWithNull;
import com.torvalio.fitxatges_app.Model.ServerCallback;
import com.torvalio.fitxatges_app.Model.VolleyMultipartRequest;
import com.torvalio.fitxatges_app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns one queue and one Context, so every method depends on a prior crearCua call on
 * the same instance.
 */
public class WebserviceFitxatges {
    /**
     * Counts requests that have been enqueued but have not yet reached either listener; each
     * method raises it right before cua.add and each listener lowers it once, so it reads zero
     * when nothing is in flight.
     */
    public int countActiveRequests=0;
    /**
     * Created only by crearCua; every request method adds to it.
     */
    private RequestQueue cua;
    /**
     * Supplies the R.string.formatData pattern for every date conversion here, and the toasts in
     * enviarFirma.
     */
    private Context context;
    // The address comes from the system property fitxatges.url when it is set.
    private final String URL_REGISTRE = System.getProperty("fitxatges.url", "https://fitxatges.example/");
    /**
     * Base for the data endpoints, while the token endpoints in loginCredencials and refreshToken
     * use URL_REGISTRE directly, without the "api/" segment.
     */
    private final String REGISTREAPI = URL_REGISTRE + "api/";

    /**
     * Calling it again swaps in a new queue and Context for all later requests; requests already
     * added to the old queue are not moved.
     */
    public void crearCua(Context context){
        cua = Volley.newRequestQueue(context);
        this.context = context;
    }

    /**
     * GETs the worker record for the token's owner and hands the raw response text to the callback
     * unparsed.
     */
    public void getTreballadorbySelf(final SharedPreferences sharedprefs, final ServerCallback callback){
        StringRequest jsonObjReq = new StringRequest (Request.Method.GET, REGISTREAPI+"treballadors/self", response -> {
            countActiveRequests--;
            callback.onSuccess(response);
        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());

            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Volley calls getHeaders when it runs the request, not when it is built, so a
                // token stored in the preferences after enqueuing but before sending is the one
                // that goes out.
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        // The counter is raised before cua.add so it already includes this request when a listener
        // lowers it; the listeners are delivered later through the queue, never inside add.
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * Same shape as getTreballadorbySelf, aimed at the account endpoint, with the raw response
     * text passed on.
     */
    public void getUserBySelf(final SharedPreferences sharedprefs, final ServerCallback callback){
        StringRequest jsonObjReq = new StringRequest (Request.Method.GET, REGISTREAPI+"account/usuaris/self", response -> {
            countActiveRequests--;
            callback.onSuccess(response);
        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());

            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * POSTs a search over an interval; dataInici and dataFinal are sent exactly as given, with no
     * UTC conversion, unlike the absence and manual-edit methods below.
     */
    public void getFitxatgesByInterval(final SharedPreferences sharedprefs, String dataInici, String dataFinal, final ServerCallback callback){
        JSONObject payload = new JSONObject();
        try {
            payload.put("dataInici", dataInici);
            payload.put("dataFi", dataFinal);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The response JSON is re-serialised with toString, so callers always receive text and
        // must parse it again.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, REGISTREAPI+"treballadors/self/fitxatges/search", payload, response -> {
            countActiveRequests--;
            callback.onSuccess(response.toString());

        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());

            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }
//region Iniciar fitxatge
    public void iniciFiIntervalAvui(final SharedPreferences sharedprefs, ItemFitxatge novafita, boolean iniciar, final ServerCallback callback){

        // Opens or closes the current clock-in: iniciar true starts it, false ends it, and the
        // item's longitude and latitude travel with either.
        JSONObject payload = new JSONObject();
        try {
            payload.put("longitud", novafita.getLongitud());
            payload.put("latitud", novafita.getLatitud());
            payload.put("iniciar", iniciar);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // On success only the two fields for the chosen direction are converted from UTC to local
        // time; the other two date fields stay as the server sent them.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, REGISTREAPI+"treballadors/self/fitxatges", payload, response -> {
            countActiveRequests--;
            try {
                // If a key is missing, getString throws, the catch skips the remaining
                // conversions, and the callback still receives the partly converted object.
                if(iniciar){
                    response.put("dataInici",gmttoLocalDate(response.getString("dataInici")));
                    response.put("dataIniciReal",gmttoLocalDate(response.getString("dataIniciReal")));
                }else{
                    response.put("dataFi",gmttoLocalDate(response.getString("dataFi")));
                    response.put("dataFiReal",gmttoLocalDate(response.getString("dataFiReal")));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            callback.onSuccess(response.toString());

        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());

            error.printStackTrace();
            countActiveRequests--;
            // A 422 reply carries the server's own validation text, so its body bytes are decoded
            // with the default charset and passed on instead of Volley's exception description.
            if(error.networkResponse != null && error.networkResponse.statusCode == 422){
                callback.onError(new String(error.networkResponse.data));
            }else callback.onError(error.toString());
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                // Sends the runtime's http.agent system property as a Device header; only the two
                // clock-in and pause methods add it.
                headers.put("Device", System.getProperty("http.agent"));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * Starts or ends a pause with the same payload and 422 handling as iniciFiIntervalAvui, but
     * posted to the pauses endpoint and converting only one date field.
     */
    public void iniciFiPausaAvui(final SharedPreferences sharedprefs, ItemFitxatge novafita, boolean iniciar, final ServerCallback callback){

        JSONObject payload = new JSONObject();
        try {
            payload.put("longitud", novafita.getLongitud());
            payload.put("latitud", novafita.getLatitud());
            payload.put("iniciar", iniciar);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Uses JsonObjectRequestWithNull because the listener has to cope with a null response, as
        // the check below shows.
        JsonObjectRequestWithNull jsonObjReq = new JsonObjectRequestWithNull(Request.Method.POST, REGISTREAPI+"treballadors/self/pauses", payload, response -> {
            countActiveRequests--;
            // A null response turns into the fixed text "OK", so the callback cannot tell from the
            // text alone whether a body came back.
            if(response==null) callback.onSuccess("OK");
            else{
                try {
                    if(iniciar){
                        response.put("dataInici",gmttoLocalDate(response.getString("dataInici")));
                    }else{
                        response.put("dataFi",gmttoLocalDate(response.getString("dataFi")));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.onSuccess(response.toString());
            }


        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());

            error.printStackTrace();
            countActiveRequests--;
            if(error.networkResponse != null && error.networkResponse.statusCode == 422){
                callback.onError(new String(error.networkResponse.data));
            }else callback.onError(error.toString());
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                headers.put("Device", System.getProperty("http.agent"));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }
    //endregion

    public void actualitzarFitxaManual(final SharedPreferences sharedprefs, ItemFitxatge novafita, final ServerCallback callback){
        // Rewrites an existing clock-in by id; entry and exit are converted from local time to
        // UTC, and an unparsable value goes out as "" because localToGMT returns that on failure.
        JSONObject payload = new JSONObject();
        try {
            payload.put("dataInici", localToGMT(novafita.getDataEntrada()));
            payload.put("dataFi", localToGMT(novafita.getDataSortida()));

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // The id is appended to the path, so the item must already have its server id.
        JsonObjectRequestWithNull jsonObjReq = new JsonObjectRequestWithNull(Request.Method.PUT, REGISTREAPI+"treballadors/self/fitxatges/"+novafita.getId(), payload, response -> {
            countActiveRequests--;
            // A body is passed on as JSON text; a null response becomes "Correcte!".
            if(response!=null)  callback.onSuccess(response.toString());
            else callback.onSuccess("Correcte!");

        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());

            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * Asks whether a clock-in is currently open; this is the only success path that does not lower
     * the counter at the top of the listener, so it lowers it separately in each branch.
     */
    public void getIniciat(final SharedPreferences sharedprefs, final ServerCallback callback){
        JsonObjectRequestWithNull jsonObjReq = new JsonObjectRequestWithNull(Request.Method.GET, REGISTREAPI+"treballadors/self/fitxatges/iniciat", new JSONObject(), response -> {
            if(response != null){
                try {
                    // All four date fields are converted; a JSON null read through getString
                    // arrives as the text "null", and gmttoLocalDate turns that into "", so an
                    // open record reports dataFi as "".
                    response.put("dataInici",gmttoLocalDate(response.getString("dataInici")));
                    response.put("dataIniciReal",gmttoLocalDate(response.getString("dataIniciReal")));
                    response.put("dataFi",gmttoLocalDate(response.getString("dataFi")));
                    response.put("dataFiReal",gmttoLocalDate(response.getString("dataFiReal")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                countActiveRequests--;
                callback.onSuccess(response.toString());
            }else{
                countActiveRequests--;
                // Callers recognise "no open clock-in" by this exact text, not by an empty or null
                // value.
                callback.onSuccess("NoIniciat");
            }

        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());
            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * Requests a holiday range of the given type; both ends are local times in the formatData
     * pattern and are sent as UTC, e.g. 09:00 in a UTC+2 zone goes out as 07:00.
     */
    public void demanarVacances(final SharedPreferences sharedprefs, String dataInici, String dataFi,int tipusVacances, final ServerCallback callback){
        JSONObject payload = new JSONObject();
        try {
            payload.put("dataInici", localToGMT(dataInici));
            payload.put("dataFi", localToGMT(dataFi));
            // idTipus is expected to be one of the ids that retornaTipusVacances returns.
            payload.put("idTipus", tipusVacances);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, REGISTREAPI+"treballadors/self/absencies/vacances/demanades", payload, response -> {
            countActiveRequests--;
            callback.onSuccess(response.toString());

        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());

            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * Same request as demanarVacances, posted to the absence endpoint, with idTipus taken from the
     * ids that retornaTipusPermisos returns.
     */
    public void demanarPermisos(final SharedPreferences sharedprefs, String dataInici, String dataFi,int tipusPermisos, final ServerCallback callback){
        JSONObject payload = new JSONObject();
        try {
            payload.put("dataInici", localToGMT(dataInici));
            payload.put("dataFi", localToGMT(dataFi));
            payload.put("idTipus", tipusPermisos);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, REGISTREAPI+"treballadors/self/absencies/baixes/demanades", payload, response -> {
            countActiveRequests--;
            callback.onSuccess(response.toString());

        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());

            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * DELETEs one holiday request by id; any success, with or without a body, is reported as "OK".
     */
    public void esborrarVacances(final SharedPreferences sharedprefs,int id, final ServerCallback callback){
        JsonObjectRequestWithNull jsonObjReq = new JsonObjectRequestWithNull(Request.Method.DELETE, REGISTREAPI + "treballadors/self/absencies/vacances/demanades/" + id, response -> {
            countActiveRequests--;
            callback.onSuccess("OK");

        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());
            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                // The content type is set here as a plain header, because this anonymous request
                // does not override getBodyContentType.
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * Mirror of esborrarVacances for the other absence list, with the same "OK" reporting.
     */
    public void esborrarPermisos(final SharedPreferences sharedprefs,int id, final ServerCallback callback){
        JsonObjectRequestWithNull jsonObjReq = new JsonObjectRequestWithNull(Request.Method.DELETE, REGISTREAPI + "treballadors/self/absencies/baixes/demanades/" + id, response -> {
            countActiveRequests--;
            callback.onSuccess("OK");

        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());
            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }){
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * Asks for this worker's holidays over the current calendar year. The range runs from 1
     * January at 00:00:01 to 31 December at 23:59:59, both in local time and converted to UTC.
     */
    public void retornaVacances(final SharedPreferences sharedprefs, final ServerCallback callback){
        // The locale is fixed to English so that month or day names in the pattern, if any, format
        // the same whatever the device language.
        SimpleDateFormat format = new SimpleDateFormat(context.getResources().getString(R.string.formatData), Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR),Calendar.JANUARY, 1,0,0,1);
        String dataInici = format.format(calendar.getTime());
        // The year is read again after the first set, which left it unchanged, so both ends fall
        // in the same calendar year, roughly from year Y's first second to its last.
        calendar.set(calendar.get(Calendar.YEAR),Calendar.DECEMBER, 31,23,59,59);
        String dataFi = format.format(calendar.getTime());
        // The worker id comes from the "IDTreballador" preference and defaults to 0 when absent,
        // so the path then targets worker 0.
        int idTrab = sharedprefs.getInt("IDTreballador",0);

        JSONObject payload = new JSONObject();
        try {
            payload.put("dataInici", localToGMT(dataInici));
            payload.put("dataFi", localToGMT(dataFi));

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The filtre query parameter appears only on this holiday listing, not on the one in
        // retornaPermisos.
        String url = REGISTREAPI+"treballadors/"+idTrab+"/absencies/vacances?filtre=treballador";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest (Request.Method.GET, url, payload, response -> {
            countActiveRequests--;
            callback.onSuccess(response.toString());
        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());

            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * Builds the same current-year window as retornaVacances, converted to UTC, but for the other
     * absence list.
     */
    public void retornaPermisos(final SharedPreferences sharedprefs, final ServerCallback callback){
        SimpleDateFormat format = new SimpleDateFormat(context.getResources().getString(R.string.formatData), Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        calendar.set(calendar.get(Calendar.YEAR),Calendar.JANUARY, 1,0,0,1);
        String dataInici = format.format(calendar.getTime());
        calendar.set(calendar.get(Calendar.YEAR),Calendar.DECEMBER, 31,23,59,59);
        String dataFi = format.format(calendar.getTime());
        int idTrab = sharedprefs.getInt("IDTreballador",0);

        JSONObject payload = new JSONObject();
        try {
            payload.put("dataInici", localToGMT(dataInici));
            payload.put("dataFi", localToGMT(dataFi));

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Unlike retornaVacances, this path carries no query filter.
        String url = REGISTREAPI+"treballadors/"+idTrab+"/absencies/baixes";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest (Request.Method.GET, url, payload, response -> {
            countActiveRequests--;
            callback.onSuccess(response.toString());
        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());

            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * Fetches the holiday types whose ids demanarVacances sends as idTipus; the empty JSONObject
     * is only there to satisfy the request constructor.
     */
    public void retornaTipusVacances(final SharedPreferences sharedprefs, final ServerCallback callback){
        JSONObject payload = new JSONObject();
        String url = REGISTREAPI+"vacances/tipus";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest (Request.Method.GET, url, payload, response -> {
            countActiveRequests--;
            callback.onSuccess(response.toString());
        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());

            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * Counterpart of retornaTipusVacances for the types used by demanarPermisos.
     */
    public void retornaTipusPermisos(final SharedPreferences sharedprefs, final ServerCallback callback){
        JSONObject payload = new JSONObject();
        String url = REGISTREAPI+"baixes/tipus";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest (Request.Method.GET, url, payload, response -> {
            countActiveRequests--;
            callback.onSuccess(response.toString());
        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());

            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * Fetches the configuration object; the preferences are used only for the token.
     */
    public void configuracioEmpresa(final SharedPreferences sharedPrefs, final ServerCallback callback){
        JSONObject payload = new JSONObject();
        String url = REGISTREAPI+"configuracio";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest (Request.Method.GET, url, payload, response -> {
            countActiveRequests--;
            callback.onSuccess(response.toString());
        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());

            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedPrefs.getString("Token", ""));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * Uploads a signature image as a multipart POST, together with two text fields for the month
     * range.
     */
    public void enviarFirma(final SharedPreferences sharedprefs, final byte[] imatge, String dataIniciMes, String dataFiMes, final ServerCallback serverCallback){
        try{
            VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, REGISTREAPI+"treballadors/self/firmes",
                    response -> {
                        countActiveRequests--;
                        // Both listeners show a toast through the stored Context, and the callback
                        // gets only fixed texts, so server detail on either outcome never reaches
                        // the caller.
                        Toast.makeText(context, "Rebut!", Toast.LENGTH_SHORT).show();
                        serverCallback.onSuccess("Rebut!");
                    },
                    error ->{
                        countActiveRequests--;
                        Toast.makeText(context, "Error!", Toast.LENGTH_SHORT).show();
                        serverCallback.onError("Error!");
                    }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // The range strings are sent as given, without localToGMT, so they must
                    // already be in the form the server expects.
                    params.put("dataInici", dataIniciMes);
                    params.put("dataFi", dataFiMes);
                    return params;
                }

                /*
                 *pass files using below method
                 * */
                @Override
                protected Map<String, DataPart> getByteData() {
                    Map<String, DataPart> params = new HashMap<>();
                    // The bytes go out under the part name "file" with a fixed file name and JPEG
                    // type, whatever image format the array actually holds.
                    params.put("file", new DataPart("firma.jpg", imatge, "image/jpeg"));

                    return params;
                }
            };

            multipartRequest.setRetryPolicy(defaultRetryPolicy);
            countActiveRequests++;
            //adding the request to volley
            cua.add(multipartRequest);

        }
        catch (Exception e){
            // Any exception while building or enqueuing is only logged; neither callback method
            // runs, so the caller receives no notice on this path.
            Log.e("Error enviant imatge: ", e.getLocalizedMessage(), e);
        }
    }

    /**
     * PUTs the current and new passwords; on success the callback always receives the same fixed
     * message, whatever the body.
     */
    public void canviContrassenya(final SharedPreferences sharedprefs, String actualPassword, String newPassword, final ServerCallback callback){
        JSONObject payload = new JSONObject();
        try {
            payload.put("currentPassword", actualPassword);
            payload.put("newPassword", newPassword);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        JsonObjectRequestWithNull jsonObjReq = new JsonObjectRequestWithNull(Request.Method.PUT, REGISTREAPI+"account/usuaris/self/password", payload, response -> {
            countActiveRequests--;
            callback.onSuccess("Password canviat correctament");
        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());
            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedprefs.getString("Token", ""));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }

    /**
     * Each request gets one attempt with a 5000 ms timeout: zero retries means the backoff
     * multiplier of 1.0 never applies. Instance field initialisers run before any method can be
     * called, so declaring this below its users is harmless.
     */
    private final DefaultRetryPolicy defaultRetryPolicy = new DefaultRetryPolicy(
            5000,
            0,
            1.0f);

//region Login
    public void loginCredencials(final String usuari, final String password, final ServerCallback callback){
        // Exchanges user name and password for tokens with a form-encoded POST; the raw response
        // text goes to the callback, and storing the tokens is left to the caller.
        StringRequest request = new StringRequest(Request.Method.POST, URL_REGISTRE + "connect/token", response -> {
            countActiveRequests--;
            callback.onSuccess(response);
        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());
            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }) {
            @Override
            protected Map<String, String> getParams() {
                // getParams is read by StringRequest when building the form body, which is why
                // getBodyContentType declares the URL-encoded form type.
                Map<String, String> params = new HashMap<>();
                params.put("client_id", "YOUR_CLIENT_ID");
                params.put("username", usuari);
                params.put("password", password);
                params.put("grant_type", "password");
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

        };
        request.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(request);
    }

    /**
     * Reports whether the token stored under "ExpToken" is expired, treating it as expired one
     * minute early.
     */
    public boolean comprovarExpirat(SharedPreferences prefedit) {
        String dataExp = prefedit.getString("ExpToken", "");
        SimpleDateFormat format = new SimpleDateFormat(context.getResources().getString(R.string.formatData));
        Date dataBD;
        //TEMPS MENYS 1 MINUT PER A EVITAR L'EXPIRETOKEN
        try {
            Date date = format.parse(dataExp);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Moving the limit back one minute means an expiry of 10:30:00 counts as passed from
            // just after 10:29:00, which leaves time to refresh before requests start failing.
            calendar.add(Calendar.MINUTE, -1);
            dataBD = calendar.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            // A value that does not parse makes the method return false, so a missing or malformed
            // expiry is treated as still valid.
            return false;
        }
        Date dataactual = new Date();
        // "after" is strict, so exactly at the shifted limit the token still counts as valid.
        if (dataactual.after(dataBD)) return true;
        else return false;
    }

    /**
     * Same endpoint and form encoding as loginCredencials, but with the refresh grant; the caller
     * must store whatever comes back.
     */
    public void refreshToken(final SharedPreferences sharedPref, final ServerCallback callback) {
        StringRequest request = new StringRequest(Request.Method.POST, URL_REGISTRE + "connect/token", response -> {
            //Passo el token només si ha estat multiexit
            countActiveRequests--;
            callback.onSuccess(response);
        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());
            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("client_id", "YOUR_CLIENT_ID");
                params.put("grant_type", "refresh_token");
                // The refresh token is read from "RefToken" when the body is built, i.e. when the
                // queue sends the request.
                params.put("refresh_token", sharedPref.getString("RefToken", ""));
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        request.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(request);
    }
//endregion
//region TeJornadaPausa
    public void teJornadaPausa(SharedPreferences sharedPref, String dataJornada, ServerCallback callback){
        // Asks for the current working day's configuration; dataJornada goes out as given under
        // the lower-case key "datajornada".
        JSONObject payload = new JSONObject();
        try {
            payload.put("datajornada", dataJornada);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // This is a GET built with a JSON body object, the same pattern retornaVacances and the
        // type lookups use.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, REGISTREAPI+"treballadors/self/jornada/actual", payload, response -> {
            countActiveRequests--;
            callback.onSuccess(response.toString());

        }, error -> {
            Log.e("volley", "Error: " + error.getMessage());

            error.printStackTrace();
            countActiveRequests--;
            callback.onError(error.toString());
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sharedPref.getString("Token", ""));
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        jsonObjReq.setRetryPolicy(defaultRetryPolicy);
        countActiveRequests++;
        cua.add(jsonObjReq);
    }
//endregion
    private String localToGMT(String local) {
        // Parses the text in the device's default time zone, because the zone is changed only
        // after parse, then formats the same instant in UTC.
        SimpleDateFormat gmtFormat = new SimpleDateFormat(context.getResources().getString(R.string.formatData), Locale.ENGLISH);

        Date myDate = null;
        try {
            myDate = gmtFormat.parse(local);
            // Switching the zone between parse and format is what shifts the clock: local 10:00 in
            // a UTC+2 zone prints as 08:00.
            gmtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return gmtFormat.format(myDate);

        } catch (ParseException e) {
            e.printStackTrace();
            // On a parse failure the caller gets "" and sends it as the field value; no exception
            // escapes.
            return "";
        }
    }

    /**
     * Inverse of localToGMT: parses the text as UTC and formats it in the device zone, so 08:00
     * UTC becomes 10:00 in a UTC+2 zone.
     */
    public String gmttoLocalDate(String gmt){
        // JSON null read through getString arrives as "null", which maps to "" rather than being
        // parsed.
        if(!gmt.equals("null")){
            SimpleDateFormat formatter = new SimpleDateFormat(context.getResources().getString(R.string.formatData), Locale.ENGLISH);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date value;
            try {
                value = formatter.parse(gmt);
                // Looking up the default zone by its ID gives the device's current zone, so the
                // result follows the device setting at the moment of the call.
                formatter.setTimeZone(TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getID()));
                return formatter.format(value);
            } catch (ParseException e) {
                e.printStackTrace();
                return "";
            }
        }else return "";
    }
}
