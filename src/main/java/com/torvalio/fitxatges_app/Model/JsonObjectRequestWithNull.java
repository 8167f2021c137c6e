/*
 * Volley JSON request that sends an optional body as its text form. On reply, it decodes the bytes
 * with the charset named in the response headers. Malformed JSON or an unsupported charset becomes
 * a ParseError for the error listener.
 */
package com.torvalio.fitxatges_app.Model;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object request whose empty answer reaches the listener as null instead of a parse error.
 */
public class JsonObjectRequestWithNull extends JsonRequest<JSONObject> {

    public JsonObjectRequestWithNull(int method, String url, JSONObject jsonRequest,
                                     Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null body object becomes a null string, so the request is sent with no body.
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    public JsonObjectRequestWithNull(int method, String url,
                                     Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Shortcut for calls with no body, delegating with a null body object.
        this(method, url, null, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // trim makes a body of only spaces or newlines count as empty too, giving a null
            // result.
            JSONObject result = json.trim().isEmpty() ? null : new JSONObject(json);
            // Cache headers are parsed from the response so Volley's usual cache rules still apply
            // to these replies.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
