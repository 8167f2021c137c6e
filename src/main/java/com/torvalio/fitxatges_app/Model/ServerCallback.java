package com.torvalio.fitxatges_app.Model;

/**
 * Answer of a web service call: the response body on success, the error text otherwise.
 */
public interface ServerCallback {
    /**
     * result is the raw body text; the caller parses it.
     */
    void onSuccess(String result);

    void onError(String error);
}
