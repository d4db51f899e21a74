/*
 * Handles HTTP responses for Twitter requests, using the caller's transform for normal bodies and
 * one shared chain that turns error bodies into a TwitterException. The error chain reads the body
 * as JSON or plain text, or gives no error for other media types. extractError maps the JSON forms
 * (an "errors" array or string, an "error" object or string) to a message and numeric code,
 * matching known message text when no code is given. Before the base handling runs, onHttpResponse
 * records the rate-limit headers on the request and, unless the server looks overloaded or
 * limited, updates the shared server clock from the Date header.
 */
package com.galdenix.twitter;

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

import com.bridatra.http.twitter.TwitterError;
import com.bridatra.http.twitter.TwitterException;
import com.bridatra.http.twitter.OAuthConsumerTwitter;
import com.bridatra.http.twitter.HttpTwitterRequest;
import com.bridatra.socialapi.AppLogger;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class TwitterResponseHandler<T> extends ResponseHandler<T, TwitterException> {
    /**
     * Static, so every handler instance shares it; the stream is closed in the JSON and plain-text
     * branches.
     */
    private static final XferTransformChain<HttpResponse, TwitterException> responseChain = BodyTransformChain.createBuilder(XferTransformResponseInputStream.INSTANCE)
            .addDataTransform(new XferTransform<InputStream, TwitterException>() {
            @Override
            public TwitterException transformData(InputStream data, ImmutableHttpRequest request) throws IOException, ParserException {
                return parseBody(data, request);
            }

            private TwitterException parseBody(InputStream stream, ImmutableHttpRequest request) throws IOException, ParserException {
                // A null type skips the JSON test and the middle test, which requires a non-null
                // type, so it is read as plain text.
                MediaType type = MediaType.parse(request.getHttpResponse().getContentType());

                TwitterError error;

                if (XferTransformInputStreamServerException.MEDIA_TYPE_JSON.equalsType(type)) {
                    try {
                        // Reads the whole stream into a string, then parses it as a JSON object
                        // before the error fields are extracted.
                        final JSONObject data = XferTransformStringJSONObject.INSTANCE.transformData(XferTransformInputStreamString.INSTANCE.transformData(stream, request), request);
                        // extractError returns null when neither "errors" nor "error" is present,
                        // so the exception can carry no error.
                        error = TwitterResponseHandler.extractError(data, new TwitterError.Builder((HttpTwitterRequest)request.getHttpRequest()));
                    } finally {
                        stream.close();
                    }
                } else if (type != null && !"text".equals(type.type())) {
                    // Unknown type, we don't know what this is
                    error = null;
                } else {
                    // plain text
                    try {
                        // The whole text body becomes the message, and no code is set.
                        String stringError = XferTransformInputStreamString.INSTANCE.transformData(stream, request);
                        TwitterError.Builder errorBuilder = new TwitterError.Builder((HttpTwitterRequest) request.getHttpRequest());
                        errorBuilder.setErrorMessage(stringError);
                        error = errorBuilder.build();
                    } finally {
                        stream.close();
                    }
                }

                // An exception is returned in every branch, even when error is null, for example
                // for a non-text type such as application/octet-stream.
                return new TwitterException(request, error);
            }
        }).build();

    public TwitterResponseHandler(XferTransform<HttpResponse, T> transform) {
        super(transform, responseChain);
    }

    /**
     * Returns null only when both keys are absent or JSON null. "errors" is checked first, so an
     * object holding both keys uses only "errors".
     */
    public static TwitterError extractError(final JSONObject data, TwitterError.Builder errorBuilder) {
        if (!data.isNull("errors")) {
            // errors { code, message }
            try {
                // Only the first array entry is used. An empty array or a non-object entry throws
                // a JSONException whose message does not match the test below, so it ends in the
                // unknown-error branch.
                final JSONObject errorObj = data.getJSONArray("errors").getJSONObject(0);
                if (errorObj.isNull("code")== false)
                    errorBuilder.setErrorCode(errorObj.optInt("code"));
                if (errorObj.isNull("message"))
                    errorBuilder.setErrorMessage("unknown Twitter error");
                else {
                    errorBuilder.setErrorMessage(errorObj.optString("message"));
                    // known error messages
                    if (errorBuilder.getErrorCode()==0) {
                        // Runs only while the code is still 0, so {"errors":[{"message":"Timestamp
                        // out of bounds"}]} with no code gets 135.
                        if (errorObj.optString("message").contains("Timestamp out of bounds")) {
                            errorBuilder.setErrorCode(135);
                        }
                    }
                }
            } catch (JSONException e) {
                // org.json reports this when "errors" holds a non-array value, so a plain string
                // such as {"errors":"Status is a duplicate"} lands here and is matched by
                // substring.
                if (e.getMessage().contains("cannot be converted to JSONArray")) {
                    // known error messages
                    String errorMsg = data.optString("errors"); errorBuilder.setErrorMessage(errorMsg);

                    // The checks run in order and the first match wins; a string that matches none
                    // keeps its message with no code.
                    if (errorMsg.contains("sharing is not permissible for this status")) {
                        errorBuilder.setErrorCode(2000);
                        // Building here only produces the log text; the error returned below is
                        // built again from the same builder.
                        AppLogger.getInstance().e("PlumeSocial", "unknown share error data:"+errorBuilder.build());
                    } else if (errorMsg.contains("Timestamp out of bounds")) {
                        errorBuilder.setErrorCode(135);
                    } else if (errorMsg.contains("User has been suspended")) {
                        errorBuilder.setErrorCode(63);
                    } else if (errorMsg.contains("User has been deleted")) {
                        errorBuilder.setErrorCode(998);
                    } else if (errorMsg.contains("Status is a duplicate")) {
                        errorBuilder.setErrorCode(187);
                    } else if (errorMsg.contains("cannot send messages to users who are not following you")) {
                        errorBuilder.setErrorCode(150);
                    } else if (errorMsg.contains("Status is over 140 characters") || errorMsg.contains("The text of your tweet is too long")) {
                        errorBuilder.setErrorCode(186);
                    } else if (errorMsg.contains("You have been blocked from retweeting this user's tweets at their request")) {
                        errorBuilder.setErrorCode(136);
                    }
                } else {
                    // The raw object text replaces any message already set, so the caller sees the
                    // whole payload.
                    errorBuilder.setErrorMessage("unknown Twitter JSON error: "+data);
                    AppLogger.getInstance().e("PlumeSocial", "unknown Twitter error:"+errorBuilder.build());
                }
            }
            return errorBuilder.build();
        }

        // The single "error" key holds either an object with a message or a plain string.
        if (!data.isNull("error")) {
            // error : error message
            try {
                // The object form sets only the message; an object without "message" yields an
                // empty string from optString.
                errorBuilder.setErrorMessage(data.getJSONObject("error").optString("message"));
            } catch (JSONException e) {
                if (e.getMessage().contains("cannot be converted to JSONObject")) {
                    // plain string: {"error":"Timestamp out of bounds"}
                    String errorMsg = data.optString("error");
                    // Both suspension wordings map to 63. The message is set after the matching,
                    // whether or not a code was found.
                    if (errorMsg.contains("Timestamp out of bounds"))
                        errorBuilder.setErrorCode(135);
                    else if (errorMsg.contains("User has been deleted"))
                        errorBuilder.setErrorCode(998);
                    else if (errorMsg.contains("User has been suspended"))
                        errorBuilder.setErrorCode(63);
                    else if (errorMsg.contains("Your account is suspended"))
                        errorBuilder.setErrorCode(63);
                    errorBuilder.setErrorMessage(errorMsg);
                } else {
                    errorBuilder.setErrorMessage("unknown Twitter JSON error: "+data);
                    AppLogger.getInstance().e("PlumeSocial", "unknown Twitter error:"+errorBuilder.build());
                }
            }
            return errorBuilder.build();
        }
        return null;
    }

    @Override
    public void onHttpResponse(HttpRequest request, HttpResponse response) {

        // Only Twitter requests get header processing; every response still reaches the base
        // handler at the end.
        if (request instanceof HttpTwitterRequest) {
            HttpTwitterRequest twitterRequest = (HttpTwitterRequest) request;
            try {
                // Any 5xx status counts like an exhausted limit, so the Date header of a failing
                // server is never used.
                boolean rateLimitExceeded = response.getResponseCode()>=500;
                String strLimit = response.getHeaderField("x-rate-limit-limit");
                String strRemaining = response.getHeaderField("x-rate-limit-remaining");
                String strResetTime = response.getHeaderField("x-rate-limit-reset");
                // All three headers are required; if any one is missing, the request's rate state
                // is left untouched.
                if (strResetTime!=null && strLimit!=null && strRemaining!=null) {
                    // The reset value is multiplied by 1000 below, so it is taken as seconds: a
                    // reset of 1000 with a server time of 400000 ms passes 600000 ms to
                    // setRateRemaining.
                    long resetTime = Long.parseLong(strResetTime);
                    AppLogger.getInstance().d("rateLimit", "Rate Limit "+strRemaining + "/" + strLimit + " reset:" + strResetTime + " date:"+resetTime+"/"+System.currentTimeMillis()+" req:"+twitterRequest);
                    int remaining = Integer.parseInt(strRemaining);
                    // A remaining count of 0 also blocks the server-date update below.
                    if (remaining==0)
                        rateLimitExceeded = true;
                    twitterRequest.setRateRemaining(remaining, (resetTime*1000)-OAuthConsumerTwitter.instance.getServerTime());
                    // The limit is stored with the raw reset value, unlike the millisecond
                    // difference passed above.
                    twitterRequest.setRateLimit(Integer.valueOf(strLimit), resetTime);
                }

                if (!rateLimitExceeded) {
                    // only pull the server time out of the header if the server is still responding
                    String serverDate = response.getHeaderField("date");
                    if ((serverDate!=null) && !TextUtils.isEmpty(serverDate)) {
                        // The server date goes into the single shared OAuthConsumerTwitter
                        // instance, so every later request reads the updated value.
                        OAuthConsumerTwitter.instance.setServerDate(serverDate);
                    }
                }
            } catch (IllegalStateException e) {
                // headers not readable anymore, ignored
            } catch (NullPointerException e) {
                // no matching headers
                AppLogger.getInstance().i("PlumeSocial", "failed to use the headers for:" + response);
            } catch (IOException e) {
                // something weird with the connection...
                AppLogger.getInstance().i("PlumeSocial", "failed to read the headers for:" + response+" "+e);
            }
        }

        // Runs after the header handling in every case, including when a header read failed and
        // was caught above.
        super.onHttpResponse(request, response);
    }


}
