// Stand-in for RxLife (com.rxjava.rxlife, by liujingxing), which no Maven registry serves: an
// Observable wrapper whose subscription observes on the main thread and is disposed when the
// owner's lifecycle reaches ON_DESTROY (never subscribed when the owner is already destroyed).
package com.rxjava.rxlife;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

public class ObservableLife<T> {

    private final Observable<T> upstream;
    private final LifecycleOwner owner;

    ObservableLife(Observable<T> upstream, LifecycleOwner owner) {
        this.upstream = upstream;
        this.owner = owner;
    }

    /**
     * Only this two-callback subscribe exists in this stub, while the real ObservableLife also
     * offers subscribe() with no arguments, with one Consumer, with an added onComplete Action,
     * and with an Observer.
     */
    public Disposable subscribe(Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) return Disposable.disposed();
        Binding binding = new Binding(lifecycle);
        binding.attach();
        Disposable d = upstream.observeOn(AndroidSchedulers.mainThread())
                .doFinally(binding::detach)
                .subscribe(onNext, onError);
        binding.setDisposable(d);
        return d;
    }

    /** Lifecycle observer that disposes the subscription at ON_DESTROY. */
    private static final class Binding implements LifecycleEventObserver {
        private final Lifecycle lifecycle;
        private Disposable disposable;
        private boolean destroyed;

        Binding(Lifecycle lifecycle) {
            this.lifecycle = lifecycle;
        }

        void attach() {
            onMain(() -> {
                if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) markDestroyed();
                else lifecycle.addObserver(this);
            });
        }

        void detach() {
            onMain(() -> lifecycle.removeObserver(this));
        }

        void setDisposable(Disposable d) {
            boolean disposeNow;
            synchronized (this) {
                disposable = d;
                disposeNow = destroyed;
            }
            if (disposeNow) d.dispose();
        }

        private void markDestroyed() {
            Disposable d;
            synchronized (this) {
                destroyed = true;
                d = disposable;
            }
            if (d != null) d.dispose();
        }

        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                lifecycle.removeObserver(this);
                markDestroyed();
            }
        }

        private static void onMain(Runnable r) {
            if (Looper.myLooper() == Looper.getMainLooper()) r.run();
            else new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
