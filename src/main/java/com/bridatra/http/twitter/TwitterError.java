/*
 * Holds one Twitter error reply: its numeric code, its message and the request it came from, all
 * fixed once built. A Builder tied to the request collects the code and message, and build copies
 * them into the final fields. Named constants give the codes that callers compare errorCode
 * against; toString and getOAuthUser read the fields back.
 */
package com.bridatra.http.twitter;

import com.bridatra.socialapi.Account;
import com.bridatra.socialapi.twitter.TwitterNetwork;

public class TwitterError {

        /**
         * Copies the builder's values, so later changes to the builder do not reach this error.
         */
        protected TwitterError(Builder builder) {
            this.errorCode = builder.errorCode;
            this.request = builder.request;
            this.errorMessage = builder.errorMessage;
        }

        public final int errorCode;
        public final String errorMessage;
        public final HttpTwitterRequest<?> request;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(64);
            sb.append('{');
            // Starts from Object's text, the class name and hash code.
            sb.append(super.toString());
            // A code of 0, the builder default when setErrorCode is never called, is left out, as
            // is a null message. For example, code 88 with message "Rate limit exceeded" adds "
            // #88 msg:Rate limit exceeded".
            if (errorCode != 0) {
                sb.append(" #");
                sb.append(errorCode);
            }
            if (errorMessage != null) {
                sb.append(" msg:");
                sb.append(errorMessage);
            }
            return sb.toString();
        }

        /**
         * Returns the account the failed request ran for, read through the stored request.
         */
        public Account<TwitterNetwork> getOAuthUser() {
            return request.getAccount();
        }

        public static class Builder {
            /**
             * Protected rather than private, so Builder subclasses can read or set the code
             * directly.
             */
            protected int errorCode;
            private String errorMessage;
            private final HttpTwitterRequest<?> request;

            public Builder(HttpTwitterRequest<?> request) {
                this.request = request;
            }

            public Builder setErrorCode(int errorCode) {
                this.errorCode = errorCode;
                return this;
            }

            public int getErrorCode() {
                return errorCode;
            }

            public Builder setErrorMessage(String errorMessage) {
                this.errorMessage = errorMessage;
                return this;
            }

            public TwitterError build() {
                return new TwitterError(this);
            }
        }


        /**
         * Known error codes. errorCode can hold any int, so values not named here still pass
         * through unchanged.
         */
        public static final int ERROR_MISSING_PARAM = 47;
        public static final int ERROR_TWITTER_ALREADY_SHARED = 2000;
        public static final int ERROR_BAD_AUTHENTICATE = 32;
        public static final int ERROR_BAD_COORDINATES = 3;
        public static final int ERROR_RECIPIENT_MISSING = 38;
        public static final int ERROR_DM_NOT_FOLLOWER = 150;
        public static final int ERROR_INTERNAL_ERROR = 131;
        public static final int ERROR_BLOCKED_BY_USER = 136;
        public static final int ERROR_MISSING_AUTH = 215;
        public static final int ERROR_DETECTED_SPAM = 226;
        public static final int ERROR_STATUS_TOO_LONG = 186;
        public static final int ERROR_DUPLICATE = 187;
        public static final int ERROR_MISSING_STATUS = 170;
        public static final int ERROR_RATE_LIMIT = 88;
        public static final int ERROR_UNKNOWN_USER = 163;
        public static final int ERROR_USER_SUSPENDED = 63;
        public static final int ERROR_PAGE_GONE = 34;
        public static final int ERROR_BAD_TIMESTAMP = 135;
        public static final int ERROR_NOT_AUTHORIZED = 179;
        public static final int ERROR_OVER_CAPACITY = 130;
        public static final int ERROR_CREATING_STATUS = 189;
        public static final int ERROR_USER_GONE = 998;
        public static final int ERROR_FORBIDDEN = 403;
        public static final int ERROR_RT_PROTECTED = 328;
        public static final int ERROR_MUTING_SELF = 271;
        public static final int ERROR_NOT_MUTING = 272;
        public static final int ERROR_ALREADY_FAVORITE = 139;
        public static final int ERROR_CANT_FAVORITE = 142;
        public static final int ERROR_INVALID_TOKEN = 89;
}
