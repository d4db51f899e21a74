/*
 * Builds a multipart/form-data body for a Volley string request from the params of a
 * VolleyHttpBodyMultiPart. The constructor sorts params into File parts and String parts and adds
 * them to an Apache MultipartEntityBuilder, files first. It then builds the entity once and writes
 * its length back onto the multipart object. getContentLength, getBodyContentType and getBody all
 * read from that one built entity, so the reported length, boundary and bytes stay in step.
 */
package com.quavelin.tophe_volley.volley.request;

import co.tophe.body.HttpBodyMultiPart;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.quavelin.tophe_volley.volley.internal.VolleyHttpBodyMultiPart;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpBodyMultipartRequest extends StringRequestWithHeaders {
    private MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder
            .create();

    private final List<HttpBodyMultiPart.HttpParam> fileParams;
    /**
     * A HashMap, so a repeated name keeps only its last String value, and text parts are added in
     * hash order rather than param order.
     */
    private final Map<String, String> textParams;
    private HttpEntity multipartEntity;
    private final Response.Listener<String> responseListener;

    public HttpBodyMultipartRequest(int methodType, String url, VolleyHttpBodyMultiPart multiPart, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(methodType, url, multiPart, listener, errorListener);

        this.responseListener = listener;
        fileParams = new ArrayList<>();
        textParams = new HashMap<>();

        //separate file and string objects
        for(HttpBodyMultiPart.HttpParam p: multiPart.mParams) {
            if (p.value instanceof File) {
                fileParams.add(p);
            } else if (p.value instanceof InputStream) {
                //streams are not added to the body
            }
        }

        // Values that are not a File, InputStream or String fall through both loops and never
        // reach the body.
        for(HttpBodyMultiPart.HttpParam p: multiPart.mParams) {
            if (p.value instanceof String) {
                textParams.put(p.name, (String)p.value);
            }
        }

        // Mode, boundary, charset and content type must be set before build() below, because the
        // entity takes them at that point.
        multipartBuilder.setMode(HttpMultipartMode.STRICT);
        multipartBuilder.setBoundary("t0Ph3Multip4rt");
        multipartBuilder.setCharset(Charset.forName("UTF-8"));
        multipartBuilder.seContentType(ContentType.MULTIPART_FORM_DATA);

        // File parts are added before text parts, so they come first in the body.
        addFileParts();
        addTextParts();

        multipartEntity = multipartBuilder.build();

        // The length is taken from the built entity and stored on multiPart twice, through the
        // setter and directly in the field.
        multiPart.setContentLength(multipartEntity.getContentLength());
        multiPart.apacheContentLength = multipartEntity.getContentLength();
    }

    public long getContentLength() {
        return multipartEntity.getContentLength();
    }

    @Override
    public String getBodyContentType() {
        // Read from the built entity, so the header carries the same boundary that getBody writes.
        return multipartEntity.getContentType().getValue();
    }

    private void addFileParts() {
        for (HttpBodyMultiPart.HttpParam fp : fileParams) {
            try {
                String paramName = fp.name;
                // The cast holds because the constructor only put File values into fileParams.
                File sourceFile = (File)fp.value;
                String mimeType = fp.contentType;
                // If adding one file throws, the stack trace is printed, that file is left out and
                // the loop goes on with the rest.
                multipartBuilder
                        .addBinaryBody(paramName, sourceFile, ContentType.create(mimeType), sourceFile.getName());
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void addTextParts() {
        Set set = textParams.entrySet();
        Iterator iterator = set.iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // Entries with a null key or value are skipped.
            if (key != null && value != null) {
                multipartBuilder.addTextBody(key, value);
            }
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // Serialises the whole entity into memory on each call; on IOException only the bytes
            // written so far are returned, possibly none.
            multipartEntity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }
}
