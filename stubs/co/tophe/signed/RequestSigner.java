// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// signs a request just before it is sent, by setting headers on the engine.
package co.tophe.signed;

import co.tophe.HttpEngine;
import co.tophe.HttpException;

public interface RequestSigner {
    void sign(HttpEngine<?, ?> httpEngine) throws HttpException;
}
