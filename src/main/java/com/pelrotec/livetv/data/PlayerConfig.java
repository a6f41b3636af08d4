package com.pelrotec.livetv.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 播放参数运行时覆盖层，进程内全局；持久化用分隔符串进 SharedPreferences。
 * 常量作为默认值保留。
 */
public final class PlayerConfig {

    private PlayerConfig() {
    }

    public static final String DEFAULT_UA = "okHttp/Mod-1.5.0.0";

    public static final int DEFAULT_LIVE_MIN_BUFFER = 8000;
    public static final int DEFAULT_LIVE_MAX_BUFFER = 30000;
    public static final int DEFAULT_LIVE_BUFFER_FOR_PLAYBACK = 800;
    public static final int DEFAULT_LIVE_BUFFER_AFTER_REBUFFER = 2000;
    public static final int DEFAULT_LIVE_EDGE_OFFSET = 1500;
    public static final int DEFAULT_LIVE_MAX_DRIFT = 5000;
    public static final boolean DEFAULT_ALLOW_DRIFT_SEEK = false;
    public static final int DEFAULT_LIVE_STALL_TIMEOUT = 12000;
    public static final boolean DEFAULT_DEBUG = false;

    // 取值范围（setter 与 sanitize 共用）。
    public static final int MIN_MIN_BUFFER = 1000;             // 最小缓冲下限 1s
    public static final int MIN_MIN_BUFFER_MAX = 60000;        // 最小缓冲上限 60s
    public static final int MIN_MAX_BUFFER = 2000;             // 最大缓冲下限 2s
    public static final int MIN_MAX_BUFFER_MAX = 120000;       // 最大缓冲上限 120s
    public static final int PLAYBACK_MIN = 100;                // 起播阈值下限 100ms
    public static final int PLAYBACK_MAX = 10000;              // 起播阈值上限 10s
    public static final int REBUFFER_MIN = 100;                // 重缓冲恢复下限 100ms
    public static final int REBUFFER_MAX = 60000;              // 重缓冲恢复上限 60s（且不得高于最小缓冲）
    public static final int EDGE_OFFSET_MIN = 0;
    public static final int EDGE_OFFSET_MAX = 30000;
    public static final int MAX_DRIFT_MIN = 500;
    public static final int MAX_DRIFT_MAX = 60000;
    public static final int STALL_MIN = 2000;
    public static final int STALL_MAX = 120000;

    public static final String PREF = "nbtv_pref";
    public static final String KEY = "player_params";
    private static final String SEP = "\u0001";

    private static volatile String sUa = DEFAULT_UA;
    private static volatile int sLiveMinBuffer = DEFAULT_LIVE_MIN_BUFFER;
    private static volatile int sLiveMaxBuffer = DEFAULT_LIVE_MAX_BUFFER;
    private static volatile int sLiveBufferForPlayback = DEFAULT_LIVE_BUFFER_FOR_PLAYBACK;
    private static volatile int sLiveBufferAfterRebuffer = DEFAULT_LIVE_BUFFER_AFTER_REBUFFER;
    private static volatile int sLiveEdgeOffset = DEFAULT_LIVE_EDGE_OFFSET;
    private static volatile int sLiveMaxDrift = DEFAULT_LIVE_MAX_DRIFT;
    private static volatile boolean sAllowDriftSeek = DEFAULT_ALLOW_DRIFT_SEEK;
    private static volatile int sLiveStallTimeout = DEFAULT_LIVE_STALL_TIMEOUT;
    private static volatile boolean sDebug = DEFAULT_DEBUG;

    private static volatile boolean sLoaded;

    public static String UA() {
        return sUa;
    }

    public static int LIVE_MIN_BUFFER() {
        return sLiveMinBuffer;
    }

    public static int LIVE_MAX_BUFFER() {
        return sLiveMaxBuffer;
    }

    public static int LIVE_BUFFER_FOR_PLAYBACK() {
        return sLiveBufferForPlayback;
    }

    public static int LIVE_BUFFER_AFTER_REBUFFER() {
        return sLiveBufferAfterRebuffer;
    }

    public static int LIVE_EDGE_OFFSET() {
        return sLiveEdgeOffset;
    }

    public static int LIVE_MAX_DRIFT() {
        return sLiveMaxDrift;
    }

    public static boolean ALLOW_DRIFT_SEEK() {
        return sAllowDriftSeek;
    }

    public static int LIVE_STALL_TIMEOUT() {
        return sLiveStallTimeout;
    }

    public static boolean DEBUG() {
        return sDebug;
    }

    public static boolean isCustomized() {
        return !DEFAULT_UA.equals(sUa)
                || sLiveMinBuffer != DEFAULT_LIVE_MIN_BUFFER
                || sLiveMaxBuffer != DEFAULT_LIVE_MAX_BUFFER
                || sLiveBufferForPlayback != DEFAULT_LIVE_BUFFER_FOR_PLAYBACK
                || sLiveBufferAfterRebuffer != DEFAULT_LIVE_BUFFER_AFTER_REBUFFER
                || sLiveEdgeOffset != DEFAULT_LIVE_EDGE_OFFSET
                || sLiveMaxDrift != DEFAULT_LIVE_MAX_DRIFT
                || sAllowDriftSeek != DEFAULT_ALLOW_DRIFT_SEEK
                || sLiveStallTimeout != DEFAULT_LIVE_STALL_TIMEOUT
                || sDebug != DEFAULT_DEBUG;
    }

    public static void setUa(String ua) {
        sUa = ua == null || ua.trim().isEmpty() ? DEFAULT_UA : ua.trim();
    }

    public static void setLiveMinBuffer(int v) {
        sLiveMinBuffer = clamp(v, MIN_MIN_BUFFER, MIN_MIN_BUFFER_MAX);
        if (sLiveBufferAfterRebuffer > sLiveMinBuffer) {
            sLiveBufferAfterRebuffer = sLiveMinBuffer;
        }
        if (sLiveMaxBuffer < sLiveMinBuffer) {
            sLiveMaxBuffer = sLiveMinBuffer;
        }
    }

    public static void setLiveMaxBuffer(int v) {
        sLiveMaxBuffer = clamp(v, MIN_MAX_BUFFER, MIN_MAX_BUFFER_MAX);
        if (sLiveMaxBuffer < sLiveMinBuffer) {
            sLiveMaxBuffer = sLiveMinBuffer;
        }
    }

    public static void setLiveBufferForPlayback(int v) {
        sLiveBufferForPlayback = clamp(v, PLAYBACK_MIN, PLAYBACK_MAX);
    }

    public static void setLiveBufferAfterRebuffer(int v) {
        sLiveBufferAfterRebuffer = clamp(v, REBUFFER_MIN, REBUFFER_MAX);
        if (sLiveBufferAfterRebuffer > sLiveMinBuffer) {
            sLiveBufferAfterRebuffer = sLiveMinBuffer;
        }
    }

    public static void setLiveEdgeOffset(int v) {
        sLiveEdgeOffset = clamp(v, EDGE_OFFSET_MIN, EDGE_OFFSET_MAX);
    }

    public static void setLiveMaxDrift(int v) {
        sLiveMaxDrift = clamp(v, MAX_DRIFT_MIN, MAX_DRIFT_MAX);
    }

    public static void setAllowDriftSeek(boolean v) {
        sAllowDriftSeek = v;
    }

    public static void setLiveStallTimeout(int v) {
        sLiveStallTimeout = clamp(v, STALL_MIN, STALL_MAX);
    }

    public static void setDebug(boolean v) {
        sDebug = v;
    }

    public static synchronized void load(Context ctx) {
        if (sLoaded) {
            return;
        }
        sLoaded = true;
        if (ctx == null) {
            return;
        }
        try {
            SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String raw = sp.getString(KEY, null);
            if (raw == null || raw.isEmpty()) {
                return;
            }
            decode(raw);
        } catch (Throwable ignored) {
            reset();
        }
    }

    public static void save(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE);
            sp.edit().putString(KEY, encode()).apply();
        } catch (Throwable ignored) {
            // 持久化失败时忽略，内存中的值仍生效。
        }
    }

    public static void clearSaved(Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE);
            sp.edit().remove(KEY).apply();
        } catch (Throwable ignored) {
            // ignore
        }
    }

    public static synchronized void resetLoadFlag() {
        sLoaded = false;
    }

    public static void reset() {
        sUa = DEFAULT_UA;
        sLiveMinBuffer = DEFAULT_LIVE_MIN_BUFFER;
        sLiveMaxBuffer = DEFAULT_LIVE_MAX_BUFFER;
        sLiveBufferForPlayback = DEFAULT_LIVE_BUFFER_FOR_PLAYBACK;
        sLiveBufferAfterRebuffer = DEFAULT_LIVE_BUFFER_AFTER_REBUFFER;
        sLiveEdgeOffset = DEFAULT_LIVE_EDGE_OFFSET;
        sLiveMaxDrift = DEFAULT_LIVE_MAX_DRIFT;
        sAllowDriftSeek = DEFAULT_ALLOW_DRIFT_SEEK;
        sLiveStallTimeout = DEFAULT_LIVE_STALL_TIMEOUT;
        sDebug = DEFAULT_DEBUG;
    }

    public static String encode() {
        StringBuilder sb = new StringBuilder();
        sb.append(esc(sUa)).append(SEP);
        sb.append(sLiveMinBuffer).append(SEP);
        sb.append(sLiveMaxBuffer).append(SEP);
        sb.append(sLiveBufferForPlayback).append(SEP);
        sb.append(sLiveBufferAfterRebuffer).append(SEP);
        sb.append(sLiveEdgeOffset).append(SEP);
        sb.append(sLiveMaxDrift).append(SEP);
        sb.append(sAllowDriftSeek ? 1 : 0).append(SEP);
        sb.append(sLiveStallTimeout).append(SEP);
        sb.append(sDebug ? 1 : 0).append(SEP);
        return sb.toString();
    }

    public static void decode(String raw) {
        if (raw == null) {
            reset();
            return;
        }
        String[] p = raw.split(SEP, -1);
        if (p.length < PlayerParams.COUNT) {
            reset();
            return;
        }
        sUa = unesc(p[0]);
        if (sUa.isEmpty()) {
            sUa = DEFAULT_UA;
        }
        sLiveMinBuffer = num(p[1], DEFAULT_LIVE_MIN_BUFFER);
        sLiveMaxBuffer = num(p[2], DEFAULT_LIVE_MAX_BUFFER);
        sLiveBufferForPlayback = num(p[3], DEFAULT_LIVE_BUFFER_FOR_PLAYBACK);
        sLiveBufferAfterRebuffer = num(p[4], DEFAULT_LIVE_BUFFER_AFTER_REBUFFER);
        sLiveEdgeOffset = num(p[5], DEFAULT_LIVE_EDGE_OFFSET);
        sLiveMaxDrift = num(p[6], DEFAULT_LIVE_MAX_DRIFT);
        sAllowDriftSeek = bool(p[7], DEFAULT_ALLOW_DRIFT_SEEK);
        sLiveStallTimeout = num(p[8], DEFAULT_LIVE_STALL_TIMEOUT);
        sDebug = bool(p[9], DEFAULT_DEBUG);
        sanitize();
    }

    public static void sanitize() {
        sLiveMinBuffer = clamp(sLiveMinBuffer, MIN_MIN_BUFFER, MIN_MIN_BUFFER_MAX);
        sLiveMaxBuffer = clamp(sLiveMaxBuffer, MIN_MAX_BUFFER, MIN_MAX_BUFFER_MAX);
        sLiveBufferForPlayback = clamp(sLiveBufferForPlayback, PLAYBACK_MIN, PLAYBACK_MAX);
        sLiveEdgeOffset = clamp(sLiveEdgeOffset, EDGE_OFFSET_MIN, EDGE_OFFSET_MAX);
        sLiveMaxDrift = clamp(sLiveMaxDrift, MAX_DRIFT_MIN, MAX_DRIFT_MAX);
        sLiveStallTimeout = clamp(sLiveStallTimeout, STALL_MIN, STALL_MAX);
        sLiveBufferAfterRebuffer = clamp(sLiveBufferAfterRebuffer, REBUFFER_MIN, REBUFFER_MAX);
        if (sLiveMaxBuffer < sLiveMinBuffer) {
            sLiveMaxBuffer = sLiveMinBuffer;
        }
        if (sLiveBufferAfterRebuffer > sLiveMinBuffer) {
            sLiveBufferAfterRebuffer = sLiveMinBuffer;
        }
        if (sUa == null || sUa.trim().isEmpty()) {
            sUa = DEFAULT_UA;
        }
    }

    private static int num(String s, int fb) {
        if (s == null) {
            return fb;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (Throwable t) {
            return fb;
        }
    }

    private static boolean bool(String s, boolean fb) {
        if (s == null) {
            return fb;
        }
        String t = s.trim();
        if (t.isEmpty()) {
            return fb;
        }
        if ("1".equals(t) || "true".equalsIgnoreCase(t) || "on".equalsIgnoreCase(t) || "yes".equalsIgnoreCase(t)) {
            return true;
        }
        if ("0".equals(t) || "false".equalsIgnoreCase(t) || "off".equalsIgnoreCase(t) || "no".equalsIgnoreCase(t)) {
            return false;
        }
        return fb;
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                out.append("\\\\");
            } else if (c == '\u0001') {
                out.append("\\1");
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c == '\r') {
                out.append("\\r");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String unesc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == '\\') {
                    out.append('\\');
                    i++;
                } else if (n == '1') {
                    out.append('\u0001');
                    i++;
                } else if (n == 'n') {
                    out.append('\n');
                    i++;
                } else if (n == 'r') {
                    out.append('\r');
                    i++;
                } else {
                    out.append('\\');
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    public static int clamp(int v, int min, int max) {
        if (min > max) {
            return min;
        }
        if (v < min) {
            return min;
        }
        if (v > max) {
            return max;
        }
        return v;
    }
}
