/*
 * Plays live TV streams with ExoPlayer and sends each open through either a direct HTTP
 * data-source factory or a proxy factory chosen per channel. openInternal resets the per-open
 * state, picks the factory into activeFactory, and may resolve the URL asynchronously on attempt
 * 0. prepareAndPlay then builds a MediaItem, whose MIME comes from resolvedHls or inferMime, and a
 * HLS or progressive MediaSource over activeFactory. The player listener drives reconnects through
 * the main-thread handler, sharing reconnectCount and everPlayed with the open path. The player is
 * built lazily by ensurePlayer, and after release every public entry returns early.
 */
package com.pelrotec.livetv.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;
import com.pelrotec.livetv.data.Channel;
import com.pelrotec.livetv.data.DiagLog;
import com.pelrotec.livetv.data.LocalProxyServer;
import com.pelrotec.livetv.data.PlayerConfig;
import com.pelrotec.livetv.data.ProxyConfig;
import com.pelrotec.livetv.data.ProxyList;
import com.pelrotec.livetv.data.ProxyRule;
import com.pelrotec.livetv.data.ProxyStore;
import com.pelrotec.livetv.data.SourceResolver;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Live-stream player built on ExoPlayer.
 *
 * Multi-attempt fallback (attempt index passed to open):
 *   0  auto: URL resolution first, MIME inferred from the URL
 *   1  HLS hint
 *   2  MPEG-TS hint
 *   3  no MIME hint
 *
 * LoadControl buffer durations come from PlayerConfig.
 */
public class LivePlayer {

    /**
     * Equals the number of attempt indices, 0 through 3, that inferMime distinguishes.
     */
    public static final int MAX_ATTEMPT = 4;
    private static final String TAG = "LivePlayer";

    private final Context ctx;
    private ExoPlayer player;
    /**
     * Reconnect runnables are posted here, and release removes every pending callback and message
     * on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The URL of the current open, replaced by the resolved URL once prepareAndPlay runs. While it
     * is empty, reconnectSoon does nothing.
     */
    private String currentUrl = "";
    /**
     * The URL last handed to the player. It is cleared on each open, so a reconnect during async
     * resolution falls back to currentUrl.
     */
    private String lastPreparedUrl = "";

    /**
     * Read only as the last rule in inferMime, for URLs that have an extension and matched no
     * earlier rule.
     */
    private boolean forceHls = false;
    /**
     * The fallback index of the current open, which selects the MIME hint in inferMime.
     */
    private int attempt = 0;
    /** URL 解析结果是否为 HLS（来自 SourceResolver 结果），据此选用 HlsMediaSource。 */
    private volatile boolean resolvedHls = false;
    /**
     * Cleared before every prepare or reconnect and set when the player reaches READY.
     */
    private boolean firstFrameSent = false;
    /**
     * Once READY has been reached for the current open, errors switch to the silent reconnect
     * policy in onPlayerError.
     */
    private boolean everPlayed = false;
    /**
     * Shared by the ENDED and error handlers as a reconnect budget. It is reset to zero on each
     * open and on every READY, so the budget renews after each successful start.
     */
    private int reconnectCount = 0;
    private Listener listener;
    /**
     * Built once and reused by ensurePlayer; notifyTracks reads its current mapped track info.
     */
    private final DefaultTrackSelector trackSelector;
    private final DefaultBandwidthMeter bandwidthMeter;

    // 直连 / 节点 两套数据源工厂，按频道分流
    private volatile DataSource.Factory directFactory;
    /**
     * Null when no usable proxy node exists, in which case pickFactory always returns the direct
     * factory.
     */
    private DataSource.Factory proxyFactory;
    /** 当前一次 open 实际起播所用的数据源工厂（按频道命中节点规则选定）*/
    private volatile DataSource.Factory activeFactory;
    /** 本次起播是否走了节点。 */
    private volatile boolean playingViaProxy = false;

    /**
     * Loads PlayerConfig first because both factories read the user agent from it. The ExoPlayer
     * itself is not built here.
     */
    public LivePlayer(Context context) {
        ctx = context.getApplicationContext();

        // Pull latest tuning before building the factories.
        PlayerConfig.load(ctx);

        // Bandwidth meter for adaptive track selection (HLS especially)
        bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();

        // 网络栈工厂抽为方法，applyConfig / refreshProxy 可单独重建。
        directFactory = buildDirectFactory(ctx);
        proxyFactory  = buildProxyFactory(ctx);
        activeFactory = directFactory;

        // Video track selection parameters
        trackSelector = new DefaultTrackSelector(context);
    }

    /** 直连数据源工厂，UA 取自 PlayerConfig。 */
    private static DataSource.Factory buildDirectFactory(Context ctx) {
        // Uses 4-second connect and read timeouts. Cross-protocol redirects let a stream move
        // between http and https.
        DefaultHttpDataSource.Factory f = new DefaultHttpDataSource.Factory()
                .setUserAgent(PlayerConfig.UA())
                .setConnectTimeoutMs(4000)
                .setReadTimeoutMs(4000)
                .setAllowCrossProtocolRedirects(true);
        // Wrapping in DefaultDataSource also handles non-HTTP URIs such as file or content URIs,
        // while HTTP goes through the factory above.
        return new DefaultDataSource.Factory(ctx, f);
    }

    /**
     * 构造"节点"数据源工厂（使用当前生效节点；type 1 经本地 HTTP 代理桥转发）。
     * 未配节点 / 节点非法 / 节点地址解析失败 / 构造异常 → 返回 null，调用方据此直连。
     */
    private static DataSource.Factory buildProxyFactory(Context ctx) {
        ProxyList.Entry e = ProxyStore.activeEntry(ctx);
        // Without a valid active entry there is no proxy, and the caller treats null as go direct.
        if (e == null || !e.isValid()) {
            return null;
        }
        try {
            int type = e.type;
            String host = ProxyConfig.cleanHost(e.host);
            int port = e.port;
            String user = e.user;
            String pass = e.pass;

            // type 1 经本地 HTTP 代理桥，OkHttp 走 HTTP 代理
            Proxy proxy;
            // The SOCKS5 type is routed through a local bridge. ensure returns the bridge's local
            // port, a value of zero or less means it failed, and this open then goes direct.
            if (type == ProxyConfig.TYPE_SOCKS5) {
                int lp = LocalProxyServer.get().ensure(type, host, port, user, pass);
                if (lp <= 0) {
                    // 桥启动失败 → 本次直连
                    Log.w(TAG, "本机代理桥启动失败，本次直连");
                    return null;
                }
                // OkHttp sees an ordinary HTTP proxy on loopback. The address is created
                // unresolved, so no lookup happens here.
                proxy = new Proxy(Proxy.Type.HTTP,
                        InetSocketAddress.createUnresolved("127.0.0.1", lp));
                Log.i(TAG, "代理桥已就绪: 127.0.0.1:" + lp + " → "
                        + ProxyConfig.describe(type, host, port, user, pass));
            } else {
                // Any UnknownHostException raised in this try block lands in the first catch below
                // and yields direct playback.
                proxy = ProxyConfig.buildProxy(type, host, port);
            }

            // Timeouts match the direct factory. retryOnConnectionFailure lets OkHttp retry a
            // failed connection on its own.
            OkHttpClient.Builder ob = new OkHttpClient.Builder()
                    .connectTimeout(4000, TimeUnit.MILLISECONDS)
                    .readTimeout(4000, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(true)
                    .proxy(proxy);

            // An authenticator is added only for the HTTP type with credentials. SOCKS5
            // credentials are passed to the bridge through ensure instead.
            if (type == ProxyConfig.TYPE_HTTP && ProxyConfig.needsAuth(user, pass)) {
                // Null user or password becomes an empty string, so Credentials.basic always gets
                // non-null input.
                final String u = user == null ? "" : user;
                final String pwd = pass == null ? "" : pass;
                ob.proxyAuthenticator(new Authenticator() {
                    @Override public Request authenticate(Route route, Response response) {
                        // If the rejected request already carried Proxy-Authorization, returning
                        // null makes OkHttp give up instead of resending the same credentials in a
                        // loop.
                        if (response.request().header("Proxy-Authorization") != null) return null;
                        String cred = Credentials.basic(u, pwd, Charset.forName("UTF-8"));
                        return response.request().newBuilder()
                                .header("Proxy-Authorization", cred).build();
                    }
                });
            }

            OkHttpClient client = ob.build();
            OkHttpDataSource.Factory okFactory = new OkHttpDataSource.Factory(client)
                    .setUserAgent(PlayerConfig.UA());
            Log.i(TAG, "代理节点可用：" + ProxyConfig.describe(type, host, port, user, pass));
            return new DefaultDataSource.Factory(ctx, okFactory);
        } catch (UnknownHostException uhe) {
            Log.w(TAG, "节点地址解析失败，将全部直连：" + uhe.getMessage());
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "代理节点配置失败，将全部直连", t);
            return null;
        }
    }

    /**
     * 按频道选数据源工厂：该频道命中节点规则 → 节点工厂，否则/节点缺失/判定异常 →
     * 直连工厂。结果记为 activeFactory，buildSource 与重连沿用同一工厂。
     */
    private DataSource.Factory pickFactory(Channel ch) {
        // playingViaProxy is updated on every path, so isPlayingViaProxy always matches the
        // factory just chosen.
        if (proxyFactory == null) {
            playingViaProxy = false;
            DiagLog.proxy("未走节点（代理工厂为空）");
            return directFactory;
        }
        boolean use;
        try {
            // An exception while evaluating the rule is treated as not proxied, and the channel
            // plays direct.
            use = ProxyStore.shouldProxy(ctx, ch);
        } catch (Throwable t) {
            Log.w(TAG, "代理规则判定失败，本次直连", t);
            use = false;
            DiagLog.proxy("规则判定异常，本次直连");
        }
        playingViaProxy = use;
        if (use) {
            Log.i(TAG, "本次播放走节点：" + (ch == null ? "(未知频道)" : ch.name));
            // 把命中的关键字与范围记进诊断
            String hit = "";
            // The hit keyword is looked up only for the diagnostic line. A failure is swallowed
            // and does not change the chosen factory.
            try {
                String rk = ProxyRule.hitKey(ProxyStore.keys(ctx), ch);
                hit = " ← 命中 " + ((rk == null || rk.isEmpty()) ? "(?)" : rk)
                        + " · 范围=" + ProxyRule.modeName(ProxyStore.mode(ctx));
            } catch (Throwable ignore) {}
            DiagLog.proxy("本次走节点：" + (ch == null ? "(未知频道)" : ch.name) + hit);
            return proxyFactory;
        }
        DiagLog.proxy("本次直连：" + (ch == null ? "(未知频道)" : ch.name));
        return directFactory;
    }

    /** 本次实际起播是否走了节点。 */
    public boolean isPlayingViaProxy() {
        return playingViaProxy;
    }

    /** 代理节点变更后重建节点数据源工厂。返回节点是否可用。 */
    public boolean refreshProxy() {
        try {
            // Only proxyFactory is rebuilt. activeFactory keeps whatever the last open picked, so
            // reconnects of the current stream keep the old factory until the next open calls
            // pickFactory.
            proxyFactory = buildProxyFactory(ctx);
        } catch (Throwable t) {
            Log.w(TAG, "重建代理工厂失败，改为直连", t);
            proxyFactory = null;
        }
        return proxyFactory != null;
    }

    /** 按当前配置重建直连工厂并重载节点。返回节点是否可用。 */
    public boolean applyConfig() {
        try {
            // If rebuilding fails, the previous direct factory stays in place.
            directFactory = buildDirectFactory(ctx);
        } catch (Throwable t) {
            Log.w(TAG, "重建直连网络栈失败，保持原工厂", t);
        }
        // activeFactory is set to direct, so reconnects of the current stream go direct until the
        // next open re-picks. playingViaProxy is left unchanged.
        activeFactory = directFactory;
        return refreshProxy();
    }

    /** 当前缓冲配置摘要。 */
    public String describeBuffer() {
        // Reports the current PlayerConfig values. A player that already exists keeps the buffer
        // durations read when ensurePlayer built it.
        return "min=" + PlayerConfig.LIVE_MIN_BUFFER()
                + " max=" + PlayerConfig.LIVE_MAX_BUFFER()
                + " play=" + PlayerConfig.LIVE_BUFFER_FOR_PLAYBACK()
                + " rebuf=" + PlayerConfig.LIVE_BUFFER_AFTER_REBUFFER()
                + " ua=" + PlayerConfig.UA();
    }

    /**
     * Every callback is skipped after release, because release nulls the listener and each handler
     * checks released.
     */
    public interface Listener {
        void onBuffering(boolean buffering);
        void onError(String msg);
        void onFirstFrame();
        void onPlaying();
        /** Fired when track info (resolution, audio channels) becomes known */
        void onTracks(String videoInfo, String audioInfo);
        /** Fired on video size change */
        void onVideoSize(int width, int height);
    }

    public void setListener(Listener l) { listener = l; }

    /**
     * True between the first ensurePlayer that builds a player and release.
     */
    public boolean isAttached() {
        return player != null && !released;
    }

    public boolean isPlaying() {
        return player != null && !released && player.isPlaying();
    }

    /** 用 SurfaceView 承载视频。 */
    public void attachSurface(SurfaceView sv) {
        // Builds the player on demand, so attaching a surface before any open is allowed. Failures
        // are only logged.
        try {
            ensurePlayer();
            if (player != null && sv != null) player.setVideoSurfaceView(sv);
        } catch (Throwable t) { Log.e(TAG, "attachSurface 失败", t); }
    }
    public void attachSurface(TextureView tv) {
        try {
            ensurePlayer();
            if (player != null && tv != null) player.setVideoTextureView(tv);
        } catch (Throwable t) { Log.e(TAG, "attachSurface 失败", t); }
    }
    public void detachSurface() {
        // Clears whichever surface or texture view is attached. It does nothing when no player
        // exists yet.
        try { if (player != null) player.clearVideoSurface(); } catch (Throwable ignored) {}
    }

    // -----------------------------------------------------------------------

    private void ensurePlayer() {
        // A no-op once released or already built, so a released instance can never be reopened,
        // and later config changes do not reach an existing player.
        if (released || player != null) return;

        // Live-tuned LoadControl from PlayerConfig.
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setAllocator(new DefaultAllocator(/* trimOnReset= */ true,
                                                   C.DEFAULT_BUFFER_SEGMENT_SIZE))
                .setBufferDurationsMs(
                        PlayerConfig.LIVE_MIN_BUFFER(),           // min_buffer
                        PlayerConfig.LIVE_MAX_BUFFER(),           // max_buffer
                        PlayerConfig.LIVE_BUFFER_FOR_PLAYBACK(),  // buffer_for_playback
                        PlayerConfig.LIVE_BUFFER_AFTER_REBUFFER() // buffer_after_rebuffer
                )
                .build();

        // Lazy preparation delays loading media until it is needed.
        player = new ExoPlayer.Builder(ctx)
                .setTrackSelector(trackSelector)
                .setLoadControl(lc)
                .setBandwidthMeter(bandwidthMeter)
                .setUseLazyPreparation(true)
                .build();

        // Audio output: media usage, movie content type
        player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                /* handleAudioFocus= */ true);
        // With this set, ExoPlayer pauses when audio becomes noisy, such as when headphones are
        // unplugged.
        player.setHandleAudioBecomingNoisy(true);
        // 搜索/漂移回正用最近关键帧，常速播放。
        try {
            // CLOSEST_SYNC makes seeks land on the nearest keyframe. Failures are ignored because
            // these settings are optional.
            player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
            player.setPlaybackParameters(new PlaybackParameters(1f, 1f));
        } catch (Throwable ignored) {}

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (released || listener == null) return;
                if (state == Player.STATE_BUFFERING) {
                    listener.onBuffering(true);
                } else if (state == Player.STATE_READY) {
                    // This branch runs on every READY, including after a rebuffer, so onFirstFrame
                    // and onPlaying can fire more than once per open.
                    firstFrameSent = true;
                    everPlayed = true;
                    reconnectCount = 0;
                    listener.onBuffering(false);
                    listener.onFirstFrame();
                    listener.onPlaying();
                    notifyTracks();
                } else if (state == Player.STATE_ENDED) {
                    // 直播流不应 ENDED；重连。
                    if (reconnectCount < 2) { reconnectCount++; reconnectSoon(1000); }
                }
            }
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Only the transition into playing is forwarded; pauses are not reported.
                if (released || !isPlaying || listener == null) return;
                listener.onPlaying();
            }
            @Override
            public void onPlayerError(PlaybackException error) {
                if (released) return;
                Log.w(TAG, "播放错误: " + error.getErrorCodeName(), error);
                DiagLog.error("ExoPlayer: " + error.getErrorCodeName() + " / " + rootCause(error));

                // 重连 ≥2 次仍失败 → 让 SourceResolver 作废该地址的解析缓存。
                if (reconnectCount >= 2) {
                    SourceResolver.invalidate(ctx, currentUrl);
                }

                // 曾正常播放 → 最多重连 3 次，耗尽后不再上报错误。
                if (everPlayed) {
                    // After a successful start, delays grow as count × 600 ms: 600, 1200 and 1800
                    // ms. A fourth error without an intervening READY returns silently.
                    if (reconnectCount < 3) {
                        reconnectCount++;
                        reconnectSoon(reconnectCount * 600L);
                    }
                    return;
                }

                reconnectCount++;
                // 启动期: 先重连 2 次，仍失败再上报错误
                if (reconnectCount == 1 && !currentUrl.isEmpty()) {
                    reconnectSoon(400);
                } else if (reconnectCount == 2 && !currentUrl.isEmpty()) {
                    reconnectSoon(800);
                } else {
                    if (listener != null) listener.onError(describe(error));
                }
            }
            @Override
            public void onVideoSizeChanged(VideoSize vs) {
                // Events with a width of 0, meaning an unknown size, are not forwarded.
                if (!released && listener != null && vs.width > 0) {
                    listener.onVideoSize(vs.width, vs.height);
                }
            }
        });
    }

    private void reconnectSoon(long delay) {
        // Checked both when posting and when running, because release or a new open may happen
        // during the delay. The fields are read at run time, not at post time.
        if (released || currentUrl.isEmpty()) return;
        main.postDelayed(() -> {
            if (released || player == null || currentUrl.isEmpty()) return;
            try {
                firstFrameSent = false;
                // lastPreparedUrl is empty while async resolution is pending, so the original URL
                // is used.
                String target = lastPreparedUrl.isEmpty() ? currentUrl : lastPreparedUrl;
                // The source is rebuilt from the current resolvedHls and activeFactory. There is
                // no re-resolution and no new factory pick, and any failure is swallowed.
                MediaItem item = createMediaItem(target);
                player.setMediaSource(buildSource(item));
                player.prepare();
                player.setPlayWhenReady(true);
            } catch (Throwable ignored) {}
        }, delay);
    }

    /**
     * Open a URL (forceHls=false, attempt 0).
     *
     * @param url     on attempt 0 SourceResolver may swap in the resolved URL.
     * @param flush   if true and the URL is the current one, the player is stopped before reloading
     */
    public void open(String url, boolean flush) {
        // Passes no channel, so pickFactory receives null and logs the channel as unknown.
        open(url, flush, false, 0);
    }

    /**
     * 无频道信息的入口（attempt 0）。
     * @param forceHls  treat URLs with an unknown extension as HLS
     */
    public void open(String url, boolean flush, boolean forceHls) {
        open(url, flush, forceHls, 0);
    }

    /**
     * 频道感知入口 —— 按该频道命中节点规则选数据源工厂。
     */
    public void open(Channel ch, String url, boolean flush, boolean forceHls, int attempt) {
        // The only entry that passes a Channel, which pickFactory and the resolver use for the
        // proxy rule.
        openInternal(ch, url, flush, forceHls, attempt);
    }

    /**
     * Multi-attempt open.
     *
     * @param attemptIndex 0=auto (first try, with URL resolution)
     *                     1=HLS hint
     *                     2=MPEG-TS hint
     *                     3=no hint
     */
    public void open(String url, boolean flush, boolean forceHls, int attemptIndex) {
        // The channel is null here as well, so proxy routing depends on how ProxyStore.shouldProxy
        // treats a null channel.
        openInternal(null, url, flush, forceHls, attemptIndex);
    }

    private void openInternal(Channel ch, String url, boolean flush, boolean forceHls, int attemptIndex) {
        if (released) return;
        // A null or empty URL reports an error without touching the player or any state.
        if (url == null || url.isEmpty()) {
            if (listener != null) listener.onError("没有可用的播放地址");
            return;
        }
        try {
            ensurePlayer();
            if (player == null) return;

            // 按频道选数据源（命中节点→节点，否则直连），本次重连沿用
            activeFactory = pickFactory(ch);

            // Computed before currentUrl is overwritten. With flush set, it compares the trimmed
            // URL against the previous current URL or the last prepared one.
            boolean sameUrl = flush && isSameUrl(url);
            currentUrl = url;
            lastPreparedUrl = "";
            resolvedHls = false;   // 新一轮待定，由下面解析回调/起播前确定
            firstFrameSent = false;
            everPlayed = false;
            reconnectCount = 0;
            this.forceHls = forceHls;
            this.attempt = attemptIndex;

            // Buffering is reported immediately, before async resolution finishes.
            if (listener != null) listener.onBuffering(true);
            // Only a reload of the same URL stops the player. A different URL is simply replaced
            // by setMediaSource.
            if (sameUrl) player.stop();

            // Only the first attempt resolves the URL; later attempts play the given URL.
            if (attemptIndex == 0 && SourceResolver.needsResolve(url)) {
                SourceResolver.resolveAsync(ctx, url, ch, new SourceResolver.Callback() {
                    @Override public void onResolved(String resolved) {
                        // The old single-URL callback is forwarded with hls=false, so only
                        // onResolvedResult results can force HlsMediaSource.
                        onResolvedResult(new SourceResolver.Result(resolved, false));
                    }
                    @Override public void onResolvedResult(SourceResolver.Result result) {
                        // A later open has replaced this URL; its late result is dropped.
                        if (released || player == null || !url.equals(currentUrl)) return;
                        // A non-null result URL that differs from the requested one is played. For
                        // example, requesting a page URL and getting back a different stream URL
                        // switches to the latter; a null or identical result keeps the original.
                        boolean changed = result != null && result.url != null
                                && !result.url.equals(url);
                        String playUrl = changed ? result.url : url;
                        // Set before prepareAndPlay, so both createMediaItem and buildSource see
                        // it.
                        resolvedHls = result != null && result.hls;
                        Log.i(TAG, "起播地址: " + (changed ? "已解析真实源" : "原地址")
                                + (resolvedHls ? "（HLS）" : ""));
                        DiagLog.play("起播 " + (changed ? "已解析真实源" : "原地址")
                                + (resolvedHls ? "·HLS" : "·非HLS") + " " + shortUrl(playUrl));
                        prepareAndPlay(playUrl);
                    }
                });
            } else {
                // 不解析：resolvedHls 保持 false，MIME 由 inferMime 按 attempt/forceHls 决定。
                resolvedHls = false;
                prepareAndPlay(url);
            }
        } catch (Throwable t) {
            Log.e(TAG, "open 失败", t);
            if (listener != null) listener.onError("无法打开频道：" + t.getMessage());
        }
    }

    /** 设 player 源 → prepare → play。供 open 与异步解析回调共用。 */
    private void prepareAndPlay(String playUrl) {
        // Overwrites currentUrl with the URL actually played, so later isSameUrl, reconnects,
        // isHls(currentUrl) and SourceResolver.invalidate all use it.
        if (released || player == null) return;
        try {
            currentUrl = playUrl;
            lastPreparedUrl = playUrl;
            MediaItem item = createMediaItem(playUrl);
            player.setMediaSource(buildSource(item));
            player.prepare();
            player.setPlayWhenReady(true);
        } catch (Throwable t) {
            Log.e(TAG, "prepare 失败", t);
            if (listener != null) listener.onError("无法打开频道：" + t.getMessage());
        }
    }

    private boolean isSameUrl(String url) {
        if (url == null) return false;
        String x = url.trim();
        // Only the argument is trimmed; the stored URLs are compared as stored.
        return x.equals(currentUrl) || x.equals(lastPreparedUrl);
    }

    private MediaItem createMediaItem(String url) {
        MediaItem.Builder b = new MediaItem.Builder().setUri(Uri.parse(url));
        // resolvedHls 优先，否则按 URL 推断。
        String mime = resolvedHls ? MimeTypes.APPLICATION_M3U8 : inferMime(url);
        if (mime != null) b.setMimeType(mime);
        return b.build();
    }

    /**
     * Infer MIME type from URL and the current attempt. Returns null when no
     * MIME hint should be set.
     */
    private String inferMime(String url) {
        if (url == null) return null;
        String l = url.toLowerCase(Locale.US);
        // Extension checks come before attempt hints, so a .m3u8 URL stays HLS even on attempt 2.
        // The bare "m3u" check also matches any URL containing that substring.
        if (l.contains(".m3u8") || l.contains("m3u"))        return MimeTypes.APPLICATION_M3U8;
        if (l.contains(".flv"))                              return MimeTypes.VIDEO_FLV;
        if (l.contains(".mp4"))                              return MimeTypes.VIDEO_MP4;
        if (attempt == 1)                                    return MimeTypes.APPLICATION_M3U8;
        if (attempt == 2)                                    return MimeTypes.VIDEO_MP2T;
        if (attempt == 3)                                    return null;
        // 动态接口（.php / 以 /live 结尾）或路径无扩展名 → 按 HLS 处理
        if (l.contains(".php") || l.endsWith("/live") || !hasExtension(l)) return MimeTypes.APPLICATION_M3U8;
        if (forceHls)                                        return MimeTypes.APPLICATION_M3U8;
        return null;
    }

    /** Which fallback attempt the current open is on. */
    public int attemptIndex() { return attempt; }

    private static String shortUrl(String u) {
        // Strips the http and https scheme prefixes and caps the result at 80 characters for the
        // diagnostic log.
        if (u == null) return "";
        u = u.replace("http://", "").replace("https://", "");
        return u.length() > 80 ? u.substring(0, 80) + "…" : u;
    }

    /** 取异常最深一层（至多 8 层）根因，供诊断定位。 */
    private static String rootCause(Throwable t) {
        if (t == null) return "";
        Throwable r = t;
        // Stops after 8 levels or at a cause that points to itself, which guards against cycles.
        for (int i = 0; i < 8 && r.getCause() != null && r.getCause() != r; i++) r = r.getCause();
        String m = r.getMessage();
        if (m == null) m = "";
        if (m.length() > 100) m = m.substring(0, 100) + "…";
        return r.getClass().getSimpleName() + (m.isEmpty() ? "" : ": " + m);
    }

    /** URL 最后一段是否带扩展名（粗略：最后一个 . 在最后一个 / 之后且距末尾 ≤ 5）。 */
    private static boolean hasExtension(String lower) {
        int q = lower.lastIndexOf('/');
        int dot = lower.lastIndexOf('.');
        return dot > q && lower.length() - dot <= 5;
    }

    private MediaSource buildSource(MediaItem item) {
        // 用本次选定的 activeFactory，缺失时回落直连。
        DataSource.Factory useFactory = (activeFactory != null) ? activeFactory : directFactory;
        // 解析结果 / MIME / URL 任一判为 HLS → HlsMediaSource，否则渐进式。
        boolean isHls = resolvedHls
                || item.localConfiguration != null
                && MimeTypes.APPLICATION_M3U8.equals(item.localConfiguration.mimeType)
                || isHls(currentUrl);
        if (isHls) {
            return new HlsMediaSource.Factory(useFactory).createMediaSource(item);
        }
        return new ProgressiveMediaSource.Factory(useFactory)
                .createMediaSource(item);
    }

    private static boolean isHls(String url) {
        if (url == null) return false;
        String l = url.toLowerCase(Locale.US);
        // Broader than inferMime: any URL containing "hls" counts as HLS here.
        return l.contains(".m3u8") || l.contains("m3u") || l.contains("hls");
    }

    /** The URL currently being played. */
    public String currentUrl() { return currentUrl; }
    /** Whether playback reached READY since the last open. */
    public boolean hasPlayed() { return everPlayed; }

    /**
     * 暂停/继续。返回 true=刚暂停，false=刚继续播放。
     * 直播暂停后继续 → seekToDefaultPosition 回到直播默认位置，避免停在暂停前的旧位置。
     */
    public boolean togglePause() {
        if (released) return false;
        try {
            if (player == null) return false;
            // Returns true when it has just paused. Pausing only clears playWhenReady and keeps
            // the position.
            if (player.getPlayWhenReady()) { player.setPlayWhenReady(false); return true; }
            // On resume, the player jumps to the default live position instead of continuing from
            // where it paused.
            try { player.seekToDefaultPosition(); } catch (Throwable ignored) {}
            player.setPlayWhenReady(true);
            return false;
        } catch (Throwable t) { Log.w(TAG, "togglePause 失败", t); return false; }
    }

    /** 漂移回正用，贴近直播边界。*/
    public void trimToLiveEdge() {
        if (released) return;
        if (!PlayerConfig.ALLOW_DRIFT_SEEK()) return;
        try {
            if (player == null) return;
            // Works in ExoPlayer milliseconds. Example: duration 60000, position 45000, max drift
            // 10000 and edge offset 3000 give a gap of 15000, which exceeds 10000, so it seeks to
            // 57000. An unset or non-positive duration skips the check.
            long dur = player.getDuration();
            if (dur != C.TIME_UNSET && dur > 0
                    && dur - player.getCurrentPosition() > PlayerConfig.LIVE_MAX_DRIFT()) {
                // Math.max keeps the seek target at zero or above when the edge offset exceeds the
                // duration.
                player.seekTo(Math.max(0, dur - PlayerConfig.LIVE_EDGE_OFFSET()));
            }
        } catch (Throwable ignored) {}
    }

    /** Pull track info and push to listener (resolution info). */
    private void notifyTracks() {
        // Called on every READY. It scans every renderer, group and track, so when several formats
        // are present the last one listed of each kind is the one reported.
        if (released || listener == null || player == null) return;
        try {
            MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
            if (info == null) return;

            String videoInfo = "";
            String audioInfo = "";
            for (int rendererIdx = 0; rendererIdx < info.getRendererCount(); rendererIdx++) {
                TrackGroupArray groups = info.getTrackGroups(rendererIdx);
                for (int gi = 0; gi < groups.length; gi++) {
                    TrackGroup g = groups.get(gi);
                    for (int ti = 0; ti < g.length; ti++) {
                        Format f = g.getFormat(ti);
                        if (f == null || f.sampleMimeType == null) continue;
                        if (f.sampleMimeType.startsWith("video")) {
                            // A height of 720 or more gets the high-definition label. For example,
                            // 1280x720 yields "1280x720 高清". Without a width, only the label is
                            // sent.
                            videoInfo = (f.width > 0 ? f.width + "x" + f.height + " " : "")
                                    + (f.height >= 720 ? "高清" : "标清");
                        } else if (f.sampleMimeType.startsWith("audio")) {
                            // A channel count of 0 or less falls back to the stereo label.
                            audioInfo = f.channelCount > 0 ? f.channelCount + "声道" : "立体声";
                        }
                    }
                }
            }
            // Nothing is sent when no video or audio format was found.
            if (!videoInfo.isEmpty() || !audioInfo.isEmpty()) {
                listener.onTracks(videoInfo, audioInfo);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Error codes without a case below fall to the generic message.
     */
    private String describe(PlaybackException e) {
        // 2001=NETWORK_CONNECTION_FAILED 2002=NETWORK_CONNECTION_TIMEOUT
        // 2004=BAD_HTTP_STATUS 2005=FILE_NOT_FOUND
        // 3001=PARSING_CONTAINER_MALFORMED 3002=PARSING_MANIFEST_MALFORMED
        // 4005=DECODING_FORMAT_UNSUPPORTED
        switch (e.errorCode) {
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                return "网络连接失败";
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                return "网络超时";
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                return "源地址返回异常";
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                return "源地址不存在";
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
                return "流格式异常";
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED:
                return "播放列表异常";
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
                return "电视解码器不支持该编码";
            default:
                return "播放失败";
        }
    }

    public void setVolume(float vol) {
        if (released) return;
        // Ignored before a player exists or after release.
        try { if (player != null) player.setVolume(vol); } catch (Throwable ignored) {}
    }

    public void release() {
        // released is set first so player callbacks and any runnable already running return early.
        // The listener is nulled so no callback reaches the UI after this point.
        released = true;
        listener = null;
        // 取消挂起的重连回调，防止 release 后回调打到已销毁的播放器。
        main.removeCallbacksAndMessages(null);
        // Stop and release failures are swallowed so the player reference is always dropped.
        // Because released stays true, this instance cannot play again.
        if (player != null) {
            try { player.stop(); } catch (Throwable ignored) {}
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
    }

    /**
     * Volatile and read by every public entry, the player callbacks and the posted reconnect
     * runnables as the shutdown guard.
     */
    private volatile boolean released = false;
}
