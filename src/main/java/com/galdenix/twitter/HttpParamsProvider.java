/*
 * Lets an object add its own entries to an outgoing HTTP parameter set.
 */
package com.galdenix.twitter;

import co.tophe.HttpParameters;

public interface HttpParamsProvider {
    void fillHttpParams(HttpParameters params);
}
