/*
 * Merges the main channel list with channels fetched from extra sources into one new list. When
 * mainOn is set, it uses the main list, or homeFallback if the main list is null or empty. It then
 * appends each enabled URL's ledger entry in enabledUrls order through ExtraSources.appendDedup.
 * Ledger entries whose URL is not enabled are left out.
 */
package com.pelrotec.livetv.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 主源 + 附加源合并：主源（关闭时为空、为空时用首页兜底），再按启用顺序去重追加各附加源。
 */
public final class ChannelSources {

    private ChannelSources() {}

    /** 附加源账本：附加源 URL → 抓到的频道。 */
    public static Map<String, List<Channel>> newLedger() {
        return new LinkedHashMap<String, List<Channel>>();
    }

    public static List<Channel> build(List<Channel> main, Map<String, List<Channel>> bySource,
                                      List<String> enabledUrls, boolean mainOn,
                                      List<Channel> homeFallback) {
        List<Channel> out = new ArrayList<Channel>();
        if (mainOn) {
            if (main != null && !main.isEmpty()) out.addAll(main);
            else if (homeFallback != null) out.addAll(homeFallback);
        }
        if (bySource == null || enabledUrls == null) return out;
        for (String url : enabledUrls) {
            List<Channel> part = bySource.get(url);
            if (part != null && !part.isEmpty()) out = ExtraSources.appendDedup(out, part);
        }
        return out;
    }
}
