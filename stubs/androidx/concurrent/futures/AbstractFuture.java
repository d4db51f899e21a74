/*
 * Stand-in for androidx.concurrent.futures.AbstractFuture, which the served concurrent-futures
 * (1.1.0) no longer has: the same future is there as AbstractResolvableFuture, so this only gives
 * it the name SettableFuture extends.
 */
package androidx.concurrent.futures;

public abstract class AbstractFuture<V> extends AbstractResolvableFuture<V> {
    protected AbstractFuture() {
    }
}
