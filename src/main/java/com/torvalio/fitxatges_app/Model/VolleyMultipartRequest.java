/*
 * Builds the whole multipart body in memory on each getBody call. It writes one part per getParams
 * entry, then one per getByteData entry with its file name and content type, then the closing
 * boundary. Subclasses supply the parts by overriding those two methods. The raw NetworkResponse
 * reaches the listener unparsed, so callers read status and bytes themselves.
 */
package com.torvalio.fitxatges_app.Model;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends multipart/form-data: getParams() as form fields and getByteData() as file parts.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    /**
     * The boundary is fixed at construction from the current time, so getBodyContentType and
     * getBody always use the same one. It must not appear inside any part's content.
     */
    private final String boundary = "fitxatges-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Volley's Request.getParams returns null unless overridden, in which case no text fields
        // are written.
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each text field is written as: boundary line, disposition with the field name,
                // blank line, then the value and CRLF. The value is written as is, with no
                // escaping.
                write(bos, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + entry.getValue() + "\r\n");
            }
        }
        Map<String, DataPart> data = getByteData();
        if (data != null) {
            for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                DataPart part = entry.getValue();
                write(bos, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + part.getFileName() + "\"\r\nContent-Type: " + part.getType() + "\r\n\r\n");
                // The file bytes are copied unchanged between the part header and the CRLF that
                // ends the part.
                bos.write(part.getContent(), 0, part.getContent().length);
                write(bos, "\r\n");
            }
        }
        // The boundary followed by two hyphens marks the end of the body.
        write(bos, "--" + boundary + "--\r\n");
        return bos.toByteArray();
    }

    private static void write(ByteArrayOutputStream bos, String text) {
        // All header text and field values are encoded as UTF-8, so accented characters become
        // multibyte sequences.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        bos.write(bytes, 0, bytes.length);
    }

    /**
     * The file parts, by field name.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // No file parts by default; subclasses override this to attach files.
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed through whole, so status code, headers and body bytes all reach
        // the listener.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * One file part: the name goes into the disposition header, the bytes are sent raw, and the
     * type becomes the part's Content-Type.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public String getFileName() { return fileName; }
        public byte[] getContent() { return content; }
        public String getType() { return type; }
    }
}
