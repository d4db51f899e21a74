// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// runs a Callable, then the Callable made from its result.
package co.tophe.async;

import java.util.concurrent.Callable;

public class CallableChain<P, T> implements Callable<T> {
    private final Callable<P> firstCallable;
    private final NextCallable<T, P> nextCallable;
    private volatile Callable<T> secondCallable;

    public CallableChain(Callable<P> firstCallable, NextCallable<T, P> nextCallable) {
        this.firstCallable = firstCallable;
        this.nextCallable = nextCallable;
    }

    /** @return the second step, null until the first one is done */
    public Callable<T> getSecondCallable() {
        return secondCallable;
    }

    @Override
    public T call() throws Exception {
        P first = firstCallable.call();
        secondCallable = nextCallable.createCallable(first);
        return secondCallable.call();
    }
}
