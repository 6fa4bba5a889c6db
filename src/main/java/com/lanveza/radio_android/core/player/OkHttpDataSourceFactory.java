package com.lanveza.radio_android.core.player;

import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.CacheControl;
import okhttp3.Call;

/** A {@link HttpDataSource.Factory} that produces OkHttpDataSource. */
public final class OkHttpDataSourceFactory extends HttpDataSource.BaseFactory {

    /**
     * Shared by every source this factory creates, so all of them send requests through the same
     * OkHttp client.
     */
    private final Call.Factory callFactory;
    private final String userAgent;
    private final TransferListener listener;
    private final CacheControl cacheControl;

    /**
     *  Creates.
     *
     * @param callFactory A {@link Call.Factory} for use by the sources created by the factory.
     * @param userAgent The user agent that will be used.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent) {
        // Without a listener or cache control, sources get no transfer listener and a null
        // CacheControl.
        this(callFactory, userAgent, null, null);
    }

    /**
     *  Creates.
     *
     * @param callFactory A {@link Call.Factory} for use by the sources created by the factory.
     * @param userAgent The user agent that will be used.
     * @param cacheControl The {@link CacheControl} that will be used.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, CacheControl cacheControl) {
        this(callFactory, userAgent, null, cacheControl);
    }

    /**
     *  Creates.
     *
     * @param callFactory A {@link Call.Factory} for use by the sources created by the factory.
     * @param userAgent The user agent that will be used.
     * @param listener An optional listener.
     */
    public OkHttpDataSourceFactory(
            Call.Factory callFactory, String userAgent, TransferListener listener) {
        this(callFactory, userAgent, listener, null);
    }

    /**
     *  Creates.
     *
     * @param callFactory A {@link Call.Factory} for use by the sources created by the factory.
     * @param userAgent The user agent that will be used.
     * @param listener An optional listener.
     * @param cacheControl The {@link CacheControl} that will be used.
     */
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent,
                                   TransferListener listener, CacheControl cacheControl) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
        this.cacheControl = cacheControl;
    }

    /**
     * Called once per new source, so each playback gets a fresh OkHttpDataSource with the current
     * default request properties.
     */
    @Override
    protected OkHttpDataSource createDataSourceInternal(
            HttpDataSource.RequestProperties defaultRequestProperties) {
        OkHttpDataSource dataSource =
                new OkHttpDataSource(callFactory, userAgent, null, cacheControl, defaultRequestProperties);
        // The listener is optional and is attached only when one was supplied.
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }

}
