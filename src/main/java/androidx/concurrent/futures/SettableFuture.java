/*
 * A future that is completed from outside. The public, final set, setException and setFuture
 * methods only forward to AbstractFuture and return its boolean result. The private constructor
 * leaves create() as the only way to get an instance.
 */
package androidx.concurrent.futures;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.google.common.util.concurrent.ListenableFuture;

@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
public final class SettableFuture<V> extends AbstractFuture<V> {
    @Override // androidx.concurrent.futures.AbstractFuture
    public final boolean set(@Nullable V value) {
        return super.set(value);
    }

    @Override // androidx.concurrent.futures.AbstractFuture
    public final boolean setException(Throwable throwable) {
        return super.setException(throwable);
    }

    @Override // androidx.concurrent.futures.AbstractFuture
    public final boolean setFuture(ListenableFuture<? extends V> future) {
        return super.setFuture(future);
    }

    private SettableFuture() {
    }

    public static <V> SettableFuture<V> create() {
        return new SettableFuture<>();
    }
}
