/*
 * Holds one channel's display fields plus an ordered, duplicate-free list of candidate stream URLs
 * and a cursor into that list. addUrl fills the list, while activeUrl and nextUrlAlways read and
 * advance the cursor. Both pull the cursor back to 0 if the list has shrunk below it. stableKey
 * derives the key that favourites, recents and filters look channels up by.
 */
package com.pelrotec.livetv.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个频道：名称、分组、海报、强调色与候选播放地址。
 * 按对象身份比较（不覆写 equals/hashCode）。
 */
public class Channel {
    public String id;
    public String name;
    public String sub;
    public String poster;
    /** "01" 风格的频道号；默认 null。 */
    public String num;
    /** 0 = 未设置。 */
    public int accentColor;
    /** 当前候选源下标（urls 里的位置）。 */
    public int currentSource;
    public final List<String> urls = new ArrayList<String>();

    public Channel(String id, String name, String sub, String poster, int accentColor) {
        this.id = id;
        this.name = name;
        this.sub = sub;
        this.poster = poster;
        this.accentColor = accentColor;
    }

    /** 追加一个候选源；空白与已有的地址忽略。 */
    public void addUrl(String url) {
        // The duplicate check compares the raw string, so a URL that differs only by surrounding
        // spaces is added as a separate entry.
        if (url == null || url.trim().isEmpty() || urls.contains(url)) return;
        urls.add(url);
    }

    public String primaryUrl() {
        return urls.isEmpty() ? null : urls.get(0);
    }

    /** urls 可能变短，下标越界时回到首个源。 */
    public String activeUrl() {
        if (urls.isEmpty()) return null;
        if (currentSource < 0 || currentSource >= urls.size()) currentSource = 0;
        return urls.get(currentSource);
    }

    /** 循环切到下一个源。 */
    public String nextUrlAlways() {
        if (urls.isEmpty()) return null;
        // The stale index is clamped first so the modulo starts from a valid position; with 3 URLs
        // and index 2, the next index is (2+1)%3 = 0.
        activeUrl();
        currentSource = (currentSource + 1) % urls.size();
        return activeUrl();
    }

    public void resetSource() {
        currentSource = 0;
    }

    /** 收藏 / 最近观看 / 过滤共用的键："id:…"、"g:分组::名称" 或 "n:名称"。 */
    public String stableKey() {
        // An id wins over a group, and a group wins over a name alone. The empty result means no
        // key could be made, and every such channel shares it.
        if (id != null && !id.trim().isEmpty()) return "id:" + id.trim();
        if (sub != null && !sub.trim().isEmpty()) {
            return "g:" + Favorites.norm(sub) + "::" + Favorites.norm(name);
        }
        if (name != null && !name.trim().isEmpty()) return "n:" + Favorites.norm(name);
        return "";
    }

    /** 来源短标签：当前源的主机名。 */
    public String tag() {
        String host = SourceInfo.hostLabel(activeUrl());
        return host.isEmpty() ? "直播" : "来自「" + host + "」";
    }
}
