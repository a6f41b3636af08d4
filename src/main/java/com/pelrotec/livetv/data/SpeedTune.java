/*
 * Holds fixed tuning switches and small helpers for channel loading. Boot and extra fetches run in
 * parallel, list requests get a shorter timeout on a cache hit, and neighbouring channels are
 * prefetched and warmed. A resolved stream address is reused only on a first attempt. describe()
 * builds its status line by calling these same helpers, so changing a helper also changes that
 * line.
 */
package com.pelrotec.livetv.data;

import java.util.ArrayList;
import java.util.List;

public final class SpeedTune {

    private SpeedTune() {}

    public static final int WARM_PER_CHANNEL = 3;
    public static final int LEVER_COUNT = 6;

    public static boolean parallelBootFetch() {
        return true;
    }

    public static boolean extrasFetchInParallel() {
        return true;
    }

    public static boolean homeCacheFirst(boolean requested) {
        return requested;
    }

    public static int listTimeoutMs(boolean cacheHit) {
        // A cache hit gets 4000 ms and a miss gets 9000 ms.
        return cacheHit ? 4_000 : 9_000;
    }

    /**
     * Forward is capped at 3 and backward at 1, and both are limited by how many other channels
     * exist. For example, 2 channels give 1/1, 50 give 3/1, and 0 or 1 give 0/0.
     */
    public static Span prefetchSpan(int channelCount) {
        if (channelCount <= 1) return new Span(0, 0);
        int between = channelCount - 1;
        return new Span(Math.min(3, between), Math.min(1, between));
    }

    public static List<String> urlsToWarm(List<String> channelUrls, int maxCount) {
        List<String> out = new ArrayList<>();
        if (channelUrls == null || channelUrls.size() <= 1 || maxCount <= 0) return out;
        // The loop starts at index 1, so the first entry is never returned. Null and blank entries
        // are skipped and trimmed duplicates are kept once, so [a, ' b ', b] with max 3 gives [b].
        for (int i = 1; i < channelUrls.size() && out.size() < maxCount; i++) {
            String url = channelUrls.get(i);
            if (url == null) continue;
            String trimmed = url.trim();
            if (trimmed.isEmpty()) continue;
            if (!out.contains(trimmed)) out.add(trimmed);
        }
        return out;
    }

    public static boolean shouldReuseResolved(String cached, boolean enabled, boolean isFirstAttempt) {
        if (cached == null || cached.trim().isEmpty()) {
            return false;
        }
        if (!enabled) {
            return false;
        }
        return isFirstAttempt;
    }

    public static String describe(boolean cache) {
        Span span = prefetchSpan(50);
        return "缓存优先=" + homeCacheFirst(cache)
                + " 并行启动=" + parallelBootFetch()
                + " 列表超时=" + listTimeoutMs(cache) + "ms"
                + " 预取=" + span
                + " 单台预热=" + WARM_PER_CHANNEL;
    }

    public static final class Span {
        public final int forward;
        public final int backward;
        public Span(int forward, int backward) {
            this.forward = forward;
            this.backward = backward;
        }
        @Override public String toString() {
            return "下 " + forward + " / 上 " + backward;
        }
    }
}
