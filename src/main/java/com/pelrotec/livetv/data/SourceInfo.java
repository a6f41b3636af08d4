/*
 * Builds the user-facing text for the source and channel screens: a now-playing summary, a host
 * label taken from a source URL, titles for extra sources, a usage line and a delete prompt. All
 * methods are static and pure string assembly with no shared state.
 */
package com.pelrotec.livetv.data;

import java.util.List;

public final class SourceInfo {

    private SourceInfo() {}

    /**
     * Same as the full overload with multiSource set to true.
     */
    public static String summary(String nowChannel, String nowUrlLabel,
                                 int total, String status,
                                 List<String> names, List<String> urls) {
        return summary(nowChannel, nowUrlLabel, total, status, names, urls, true);
    }

    /**
     * The first line is the trimmed channel name or a placeholder when null or blank. The second
     * line is the label, with the candidate count appended only when total is above 1.
     */
    public static String summary(String nowChannel, String nowUrlLabel,
                                 int total, String status,
                                 List<String> names, List<String> urls,
                                 boolean multiSource) {
        StringBuilder sb = new StringBuilder();
        String ch = nowChannel == null ? "" : nowChannel.trim();
        sb.append(ch.isEmpty() ? "（未知频道）" : ch).append('\n');

        String label = nowUrlLabel == null ? "" : nowUrlLabel.trim();
        if (label.isEmpty()) {
            sb.append("正在播放：（未在播放）");
        } else {
            sb.append("").append(label);
            if (total > 1) {
                sb.append("").append(total).append(" 个候选源，列表里长按可切换）");
            }
        }
        return sb.toString();
    }

    public static String hostLabel(String url) {
        if (url == null) return "";
        String u = url.trim();
        int p = u.indexOf("://");
        if (p >= 0) u = u.substring(p + 3);
        int slash = u.indexOf('/');
        if (slash >= 0) u = u.substring(0, slash);
        int at = u.lastIndexOf('@');
        if (at >= 0) u = u.substring(at + 1);
        return u.trim();
    }

    /**
     * Falls back to the index alone when no host can be taken from the URL.
     */
    public static String extraTitle(int oneBasedIndex, String url) {
        String host = hostLabel(url);
        if (host.isEmpty()) return "" + oneBasedIndex;
        return "" + oneBasedIndex + "" + host;
    }

    public static String mainTitle() {
        return "主源（内置）";
    }

    /**
     * Zero or negative counts show the built-in-channels message. Otherwise the source count is
     * followed by the channel total once loadedChannels is positive, or by a loading notice.
     */
    public static String usageSummary(int additionalCount, int loadedChannels) {
        if (additionalCount <= 0) {
            return "未启用直播源 · 正在使用内置频道";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(additionalCount).append(" 个直播源");
        if (loadedChannels > 0) {
            sb.append(" · 共 ").append(loadedChannels).append("");
        } else {
            sb.append(" · 频道加载中…");
        }
        return sb.toString();
    }

    /**
     * The host is used as given, and the channel count is added only when positive.
     */
    public static String deleteConfirmText(String host, int loadedChannels) {
        StringBuilder sb = new StringBuilder();
        sb.append(host).append("");
        if (loadedChannels > 0) {
            sb.append(' ').append(loadedChannels).append("");
        }
        sb.append("");
        return sb.toString();
    }
}
