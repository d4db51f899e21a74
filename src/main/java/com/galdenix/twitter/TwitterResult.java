/*
 * Turns HTTP responses from Twitter requests into either a parsed result or a TwitterException,
 * and records rate-limit and server-date information from the response headers. Successful bodies
 * go through the content parser given to the constructor. Error bodies go through the shared
 * static exceptionChain, which reads the body stream and builds a TwitterError from JSON or plain
 * text. exceptionFromTwitterJSON does the JSON-to-TwitterError mapping and is public and static,
 * so it can be called without a handler. onHttpResponse updates the HttpTwitterRequest and the
 * shared OAuthConsumerTwitter clock before handing the response to the base handler.
 */
package com.galdenix.twitter;

import androidx.annotation.NonNull;
import android.text.TextUtils;

import co.tophe.HttpRequest;
import co.tophe.HttpResponse;
import co.tophe.ImmutableHttpRequest;
import co.tophe.MediaType;
import co.tophe.ResponseHandler;
import co.tophe.parser.BodyTransformChain;
import co.tophe.parser.ParserException;
import co.tophe.parser.XferTransform;
import co.tophe.parser.XferTransformChain;
import co.tophe.parser.XferTransformInputStreamServerException;
import co.tophe.parser.XferTransformInputStreamString;
import co.tophe.parser.XferTransformResponseInputStream;
import co.tophe.parser.XferTransformStringJSONObject;

import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.socialapi.LogManager;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse Twitter exceptions
 */
public class TwitterResult<T> extends ResponseHandler<T, TwitterException> {

    /**
     * Pairs the caller's parser for successful bodies with exceptionChain; that chain is a static
     * field, so it is initialized with the class before any constructor runs.
     */
    public TwitterResult(XferTransform<HttpResponse, T> contentParser) {
        super(contentParser, exceptionChain);
    }

    /**
     * Error chain: the response is first turned into its body InputStream, then the anonymous
     * transform below reads it and returns a TwitterException even when no TwitterError could be
     * built.
     */
    private static final XferTransformChain<HttpResponse, TwitterException> exceptionChain = BodyTransformChain.createBuilder(XferTransformResponseInputStream.INSTANCE)
            .addDataTransform(new XferTransform<InputStream, TwitterException>() {
                @Override
                public TwitterException transformData(InputStream data, ImmutableHttpRequest httpRequest) throws IOException, ParserException {
                    return parseException(data, httpRequest);
                }

                // Picks a parser from the response content type. A JSON type is decoded to a
                // JSONObject and mapped by exceptionFromTwitterJSON. A missing type or any text
                // type becomes the error message unchanged. Any other type leaves twitterError
                // null. Both reading branches close the stream in finally, even if reading or
                // parsing throws.
                public TwitterException parseException(InputStream data, ImmutableHttpRequest httpRequest) throws IOException, ParserException {
                    MediaType mediaType = MediaType.parse(httpRequest.getHttpResponse().getContentType());

                    TwitterError twitterError = null;
                    if (XferTransformInputStreamServerException.MEDIA_TYPE_JSON.equalsType(mediaType)) {
                        try {
                            String json = XferTransformInputStreamString.INSTANCE.transformData(data, httpRequest);
                            JSONObject jsonObject = XferTransformStringJSONObject.INSTANCE.transformData(json, httpRequest);
                            // The cast throws ClassCastException if the request is not an
                            // HttpTwitterRequest, and TwitterError.Builder needs that request.
                            TwitterError.Builder exceptionBuilder = new TwitterError.Builder((HttpTwitterRequest) httpRequest.getHttpRequest());
                            twitterError = exceptionFromTwitterJSON(jsonObject, exceptionBuilder);
                        } finally {
                            data.close();
                        }
                    } else if (mediaType == null || "text".equals(mediaType.type())) {
                        try {
                            String message = XferTransformInputStreamString.INSTANCE.transformData(data, httpRequest);
                            TwitterError.Builder exceptionBuilder = new TwitterError.Builder((HttpTwitterRequest) httpRequest.getHttpRequest());
                            twitterError = exceptionBuilder.setErrorMessage(message).build();
                        } finally {
                            data.close();
                        }
                    }

                    // twitterError is null here when the type matched neither branch, or when the
                    // JSON had neither an errors key nor an error key.
                    return new TwitterException(httpRequest, twitterError);
                }
            })
            .build();

    /**
     * Maps one of two JSON error layouts onto the builder: an errors array, of which only the
     * first element's code and message are used, or an error object. Either key may instead hold a
     * plain string. The JSONException handlers detect that case from the exception message and
     * match the string against known phrases to pick a code. Returns null when both keys are
     * absent or null, so callers must accept a null TwitterError.
     */
    public static TwitterError exceptionFromTwitterJSON(final JSONObject jsonObject, final TwitterError.Builder exceptionBuilder) {
        if (!jsonObject.isNull("errors")) {
            try {
                JSONArray errors = jsonObject.getJSONArray("errors");
                JSONObject jsonError = errors.getJSONObject(0);
                if (!jsonError.isNull("code"))
                    exceptionBuilder.setErrorCode(jsonError.optInt("code"));
                if (!jsonError.isNull("message")) {
                    String message = jsonError.optString("message");
                    exceptionBuilder.setErrorMessage(message);
                    // A known phrase supplies a code only while the code is still 0, so a code
                    // read from the element is not overwritten.
                    if (exceptionBuilder.getErrorCode() == 0 && message.contains("Timestamp out of bounds"))
                        exceptionBuilder.setErrorCode(135);
                } else
                    exceptionBuilder.setErrorMessage("unknown Twitter error");
            } catch (JSONException e) {
                // manage some unknown errors
                if (e.getMessage().contains("cannot be converted to JSONArray")) {
                    String message = jsonObject.optString("errors");
                    exceptionBuilder.setErrorMessage(message);
                    if (message.contains("sharing is not permissible for this status")) {
                        exceptionBuilder.setErrorCode(2000);
                        LogManager.getLogger().e("PlumeSocial", "unknown share error data:" + exceptionBuilder.build());
                    } else if (message.contains("Timestamp out of bounds")) {
                        exceptionBuilder.setErrorCode(135);
                    } else if (message.contains("User has been suspended")) {
                        exceptionBuilder.setErrorCode(63);
                    } else if (message.contains("User has been deleted")) {
                        exceptionBuilder.setErrorCode(998);
                    } else if (message.contains("Status is a duplicate")) {
                        exceptionBuilder.setErrorCode(187);
                    } else if (message.contains("cannot send messages to users who are not following you")) {
                        exceptionBuilder.setErrorCode(150);
                    } else if (message.contains("Status is over 140 characters") || message.contains("The text of your tweet is too long")) {
                        exceptionBuilder.setErrorCode(186);
                    } else if (message.contains("You have been blocked from retweeting this user's tweets at their request")) {
                        exceptionBuilder.setErrorCode(136);
                    }
                } else {
                    // Any other JSON shape stores the whole object text as the message and logs
                    // the result.
                    exceptionBuilder.setErrorMessage("unknown Twitter JSON error: " + jsonObject);
                    LogManager.getLogger().e("PlumeSocial", "unknown Twitter error:" + exceptionBuilder.build());
                }
            }
        } else if (!jsonObject.isNull("error")) {
            // unknown error
            try {
                JSONObject error = jsonObject.getJSONObject("error");
                String message = error.optString("message");
                exceptionBuilder.setErrorMessage(message);
            } catch (JSONException e) {
                // The error value is a plain string: it is matched against phrases, with two
                // different suspension wordings sharing one code, and then stored as the message.
                if (e.getMessage().contains("cannot be converted to JSONObject")) {
                    String message = jsonObject.optString("error");

                    if (message.contains("Timestamp out of bounds")) {
                        exceptionBuilder.setErrorCode(135);
                    } else if (message.contains("User has been deleted")) {
                        exceptionBuilder.setErrorCode(998);
                    } else if (message.contains("User has been suspended")) {
                        exceptionBuilder.setErrorCode(63);
                    } else if (message.contains("Your account is suspended")) {
                        exceptionBuilder.setErrorCode(63);
                    }
                    exceptionBuilder.setErrorMessage(message);
                } else {
                    exceptionBuilder.setErrorMessage("unknown Twitter JSON error: " + jsonObject);
                    LogManager.getLogger().e("PlumeSocial", "unknown Twitter error:" + exceptionBuilder.build());
                }
            }
        } else {
            return null;
        }

        return exceptionBuilder.build();
    }

    /**
     * For Twitter requests, reads the rate-limit headers and the Date header before the base
     * handler sees the response; other requests go straight to super.onHttpResponse.
     */
    @Override
    public void onHttpResponse(@NonNull HttpRequest req, @NonNull HttpResponse result) {
        if (req instanceof HttpTwitterRequest) {
            HttpTwitterRequest twitterRequest = (HttpTwitterRequest) req;
            try {
                // errorCase blocks the server-date update below. It starts true for any 5xx status
                // and is also set when the rate-limit window has no calls left.
                boolean errorCase = result.getResponseCode() >= 500;

                String limit = result.getHeaderField("x-rate-limit-limit");
                String remaining = result.getHeaderField("x-rate-limit-remaining");
                String reset = result.getHeaderField("x-rate-limit-reset");

                // All three rate-limit headers must be present; otherwise the request's rate info
                // is left unchanged.
                if ((reset != null) && (limit != null) && (remaining != null)) {
                    long time = Long.parseLong(reset);
                    long localTime = OAuthConsumerTwitter.instance.getServerTime();
                    LogManager.getLogger().d("rateLimit", "Rate Limit " + remaining + "/" + limit + " reset:" + reset + " date:"
                            + time + "/" + System.currentTimeMillis() +
                            " req:" + twitterRequest
                    );
                    int rLimit = Integer.parseInt(remaining);
                    if (rLimit == 0)
                        errorCase = true;
                    // The reset value is multiplied by 1000 and the server clock is subtracted.
                    // For example, reset 500 with server time 400000 gives 100000.
                    twitterRequest.setRateRemaining(rLimit, time * 1000 - localTime);
                }
                // Only non-error responses update the shared server clock from the Date header;
                // the remaining variable is reused to hold that header.
                if (!errorCase && ((remaining = result.getHeaderField("Date")) != null) && !TextUtils.isEmpty(remaining)) {
                    OAuthConsumerTwitter.instance.setServerDate(remaining);
                }
            } catch (IllegalStateException e) {
            } catch (NullPointerException npe) {
                // A failure here is only logged and, like the IllegalStateException case, does not
                // stop the response from reaching super.onHttpResponse.
                LogManager.getLogger().i("PlumeSocial", "failed to use the headers for:" + result);
            } catch (IOException npe) {
                LogManager.getLogger().i("PlumeSocial", "failed to read the headers for:" + result + " " + npe);
            }
        }
        super.onHttpResponse(req, result);
    }
}
