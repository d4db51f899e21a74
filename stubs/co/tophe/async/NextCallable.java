// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// makes the second step of a CallableChain from the result of the first.
package co.tophe.async;

import java.util.concurrent.Callable;

public interface NextCallable<T, P> {
    Callable<T> createCallable(P previousResult) throws Exception;
}
