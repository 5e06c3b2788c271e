// Stand-in for RxLife (com.rxjava.rxlife, by liujingxing), which no Maven registry serves: binds an
// Observable to a LifecycleOwner so results arrive on the main thread and stop at ON_DESTROY.
package com.rxjava.rxlife;

import androidx.lifecycle.LifecycleOwner;

import io.reactivex.rxjava3.core.ObservableConverter;

public final class RxLife {

    private RxLife() {
    }

    /** For {@code observable.to(RxLife.asOnMain(owner))}. */
    public static <T> ObservableConverter<T, ObservableLife<T>> asOnMain(LifecycleOwner owner) {
        return upstream -> new ObservableLife<>(upstream, owner);
    }
}
