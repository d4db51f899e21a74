/*
 * Shortens URLs through the bit.ly v3 API and turns its JSON replies into plain strings.
 * createTask passes the long URL, API key and login as URL parameters of a BitlyRequest to the
 * shorten endpoint, and returns an HttpEngine as a Callable. Running that callable parses the body
 * with Gson into the status classes below and yields the short URL or null. Error bodies become a
 * ServerException. handleFailure shows a toast when the parse failure's source data reports an
 * invalid login. The expand handler maps an expand reply to its first long URL in the same way.
 */
package com.bridatra.touiteur;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import co.tophe.BaseHttpRequest;
import co.tophe.BaseResponseHandler;
import co.tophe.HttpDataParserException;
import co.tophe.HttpEngine;
import co.tophe.ImmutableHttpRequest;
import co.tophe.RawHttpRequest;
import co.tophe.ResponseHandler;
import co.tophe.ServerException;
import co.tophe.UriParams;
import co.tophe.parser.BodyTransformChain;
import co.tophe.parser.ParserException;
import co.tophe.parser.XferTransform;

import com.google.gson.annotations.SerializedName;
import com.bridatra.socialapi.request.GsonBody;
import com.bridatra.touiteur.log.PlumeLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * use bit.ly shortening
 */
final class BitlyShortener implements UrlTaskHandler {
    /**
     * Both endpoints share the HTTPS host and the v3 path; only the last segment differs.
     */
    private static final Uri shortenUri = new Uri.Builder().scheme("https").authority("api-ssl.bitly.com")
            .appendEncodedPath("v3")
            .appendEncodedPath("shorten")
            .build();

    private static final Uri expandUri = new Uri.Builder().scheme("https").authority("api-ssl.bitly.com")
            .appendEncodedPath("v3")
            .appendEncodedPath("expand")
            .build();

    private final String login;

    private final String apiKey;

    public BitlyShortener(String login, String apiKey) {
        this.login = login;
        this.apiKey = apiKey;
    }

    @Override
    public Callable<String> createTask(String url) {
        // Capacity 3 matches the three parameters added below.
        UriParams params = new UriParams(3);
        params.add("longUrl", url);
        params.add("apiKey", apiKey);
        params.add("login", login);
        BitlyRequest request = new BitlyRequest(shortenUri, params, shortenHandler);
        return new HttpEngine.Builder<String>().setTypedRequest(request).build();
    }

    @Override
    public void handleFailure(Callable<String> callable, Throwable throwable, Context context) {
        // Only parser failures whose cause carries source data containing INVALID_LOGIN get a
        // message; any other failure is ignored here.
        if (throwable instanceof HttpDataParserException) {
            HttpDataParserException httpDataParserException = (HttpDataParserException) throwable;
            if (httpDataParserException.getCause()!=null && httpDataParserException.getCause().getSourceData()!=null
                    && httpDataParserException.getCause().getSourceData().contains("INVALID_LOGIN")) {
                ToastUtils.showLongToast(context, R.string.error_bitly_login);
            }
        }
    }

    private static final BaseResponseHandler<String> expandHandler = new BaseResponseHandler<>(
            BodyTransformChain.<String>createBuilder(new GsonBody<>(BitlyExpandedStatus.class))
                    .addDataTransform(new XferTransform<BitlyExpandedStatus, String>() {
                        @Override
                        public String transformData(BitlyExpandedStatus bitlyExpandedStatus, ImmutableHttpRequest request) throws IOException, ParserException {
                            // Yields a URL only for status 200 with a non-empty expand list; every
                            // other reply gives null and is logged.
                            String expanded = bitlyExpandedStatus.statusCode == 200 && bitlyExpandedStatus.data != null && bitlyExpandedStatus.data.expands != null && !bitlyExpandedStatus.data.expands.isEmpty() ?
                                    bitlyExpandedStatus.data.expands.get(0).longUrl : null;
                            if (TextUtils.isEmpty(expanded)) {
                                PlumeLog.logDebug(BitlyShorten.class, "bit.ly failed on " + request + " : " + bitlyExpandedStatus);
                            }
                            return expanded;
                        }
                    }).build());

    private static final ResponseHandler<String, ServerException> shortenHandler = new ResponseHandler<>(
            BodyTransformChain.<String>createBuilder(new GsonBody<>(BitlyShortenedStatus.class))
                    .addDataTransform(new XferTransform<BitlyShortenedStatus, String>() {
                        @Override
                        public String transformData(BitlyShortenedStatus bitlyStatus, ImmutableHttpRequest request) throws IOException, ParserException {
                            // A non-200 status or missing data gives null, which is logged
                            // together with the request, whose text has the API key masked.
                            String shortened = bitlyStatus.statusCode == 200 && bitlyStatus.data != null ?
                                    bitlyStatus.data.shortUrl : null;
                            if (TextUtils.isEmpty(shortened)) {
                                PlumeLog.logDebug(BitlyShorten.class, "bit.ly failed on " + request + " : " + bitlyStatus);
                            }
                            return shortened;
                        }
                    }).build(),

            BodyTransformChain.<ServerException>createBuilder(new GsonBody<>(BitlyErrorData.class))
                    .addDataTransform(new XferTransform<BitlyErrorData, ServerException>() {
                        // This second chain parses error bodies into BitlyErrorData and wraps them
                        // in a ServerException for the request.
                        @Override
                        public ServerException transformData(BitlyErrorData bitlyStatus, ImmutableHttpRequest request) throws IOException, ParserException {
                            return new ServerException(request, bitlyStatus);
                        }
                    }).build());

    /**
     * Inner rather than static, because getToStringExtra reads the enclosing shortener's apiKey.
     */
    final class BitlyRequest extends BaseHttpRequest<String, ServerException> {
        /**
         * Despite its name, the handler parameter is whatever handler the caller passes;
         * createTask passes the shorten handler.
         */
        public BitlyRequest(Uri uri, UriParams params, ResponseHandler<String, ServerException> shortenHandler) {
            super(new BitlyRequestBuilder()
                    .setUrl(uri.toString(), params)
                    .setResponseHandler(shortenHandler));
        }

        public BitlyRequest(BitlyRequestBuilder builder) {
            super(builder);
        }

        @Override
        public final String getToStringExtra() {
            // Replaces each occurrence of the API key with *** so logged requests do not show it.
            return super.getToStringExtra().replace(apiKey, "***");
        }
    }

    final class BitlyRequestBuilder extends BaseHttpRequest.AbstractBuilder {

        @Override
        public final RawHttpRequest build(RawHttpRequest.AbstractBuilder rawHttpRequestBuilder) {
            // The builder passed in is assumed to be of this type; any other builder throws
            // ClassCastException.
            BitlyRequestBuilder builder = (BitlyRequestBuilder) rawHttpRequestBuilder;
            return new BitlyRequest(builder);
        }

    }

    /**
     * Gson targets whose fields are mapped from the JSON keys named in SerializedName; Gson can
     * still instantiate them through the private no-argument constructors.
     */
    static class BitlyShortenedStatus {
        @SerializedName("status_code")
        int statusCode;
        @SerializedName("data")
        BitlyShorten data;

        private BitlyShortenedStatus() {}
    }

    static class BitlyShorten {
        @SerializedName("url")
        String shortUrl;

        private BitlyShorten() {}
    }

    static class BitlyExpandedStatus {
        @SerializedName("status_code")
        int statusCode;
        @SerializedName("data")
        BitlyExpanded data;

        private BitlyExpandedStatus() {}
    }

    /**
     * The expand key holds a list, of which only the first entry is read.
     */
    static class BitlyExpanded {
        @SerializedName("expand")
        ArrayList<BitlyExpand> expands;

        private BitlyExpanded() {}
    }

    static class BitlyExpand {
        @SerializedName("long_url")
        String longUrl;

        private BitlyExpand() {}
    }

    /**
     * Error reply body, passed to ServerException as its data.
     */
    static class BitlyErrorData {
        @SerializedName("status_txt")
        String message;
        @SerializedName("status_code")
        int code;

        private BitlyErrorData() {}
    }
}
