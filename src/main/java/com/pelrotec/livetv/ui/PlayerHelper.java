/*
 * Starts the player, channel-list and settings activities from a Context, turning each failure
 * into a short toast. play fills in a channel's missing addresses from the repository's home list,
 * records the channel's stable key in shared preferences, and packs the channel plus parallel
 * lists describing the home channels into the Intent extras.
 */
package com.pelrotec.livetv.ui;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.pelrotec.livetv.data.Channel;
import com.pelrotec.livetv.data.ChannelRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开播放页、频道列表、设置页的小工具集。
 */
public final class PlayerHelper {

    private PlayerHelper() {}

    /**
     * 启动 PlayerActivity：记下最后播放的频道，把频道地址和首页频道列表一起传过去。
     */
    public static void play(Context ctx, Channel c, List<Channel> homeChannels) {
        // A null channel stops here with a toast, and nothing is stored or started.
        if (c == null) {
            toast(ctx, "频道信息异常，请重新选择");
            return;
        }
        // 没有地址时按 id 从首页频道里找同一频道，把它的地址补进来。
        if (c.urls.isEmpty()) {
            // A fresh home list is built just for this lookup; the first id match wins, and its
            // urls are appended to c.urls in place, which changes the caller's Channel.
            for (Channel h : new ChannelRepository(ctx).buildHome()) {
                if (h.id != null && h.id.equals(c.id)) { c.urls.addAll(h.urls); break; }
            }
        }
        // Still empty after the lookup means no home channel matched or the match had no addresses
        // either.
        if (c.urls.isEmpty()) { toast(ctx, "该频道暂无播放地址"); return; }
        try {
            // The key is saved with apply before the activity starts, so it is recorded even if
            // startActivity then throws.
            ctx.getSharedPreferences("nbtv_pref", Context.MODE_PRIVATE)
                    .edit().putString("last_channel", c.stableKey()).apply();
            Intent it = new Intent(ctx, PlayerActivity.class);
            // Null string fields become empty strings, and a null name becomes a fixed default
            // name, so these extras are never null.
            it.putExtra("channel_id", c.id == null ? "" : c.id);
            it.putExtra("channel_name", c.name == null ? "宁波电视" : c.name);
            it.putExtra("channel_sub", c.sub == null ? "" : c.sub);
            it.putExtra("channel_poster", c.poster == null ? "" : c.poster);
            it.putExtra("channel_color", c.accentColor);
            it.putStringArrayListExtra("urls", new ArrayList<>(c.urls));
            if (homeChannels != null && !homeChannels.isEmpty()) {
                // The three lists are filled in step, one entry per home channel, so index i in
                // each refers to the same channel; nulls become empty strings to keep the lengths
                // equal.
                ArrayList<String> ids = new ArrayList<>(), names = new ArrayList<>(), urls = new ArrayList<>();
                for (Channel h : homeChannels) {
                    ids.add(h.id == null ? "" : h.id);
                    names.add(h.name == null ? "" : h.name);
                    String home = h.primaryUrl() == null ? "" : h.primaryUrl();
                    // 宁波本地频道的首选地址不属于该频道时，不下发这个地址。
                    if (ChannelRepository.isNingboHome(h.id) && !ChannelRepository.belongsTo(h.id, home)) home = "";
                    urls.add(home);
                }
                // The home extras are left out entirely when homeChannels is null or empty.
                it.putStringArrayListExtra("home_ids", ids);
                it.putStringArrayListExtra("home_names", names);
                it.putStringArrayListExtra("home_urls", urls);
            }
            ctx.startActivity(it);
        } catch (Exception e) {
            toast(ctx, "打开播放页失败：" + e.getMessage());
        }
    }

    public static void openList(Context ctx) {
        try { ctx.startActivity(new Intent(ctx, ChannelListActivity.class)); }
        catch (Exception e) { toast(ctx, "无法打开频道列表：" + e.getMessage()); }
    }

    public static void openSettings(Context ctx) {
        try { ctx.startActivity(new Intent(ctx, SettingsActivity.class)); }
        catch (Exception e) { toast(ctx, "无法打开设置：" + e.getMessage()); }
    }

    private static void toast(Context ctx, String msg) {
        // Swallows any exception from building or showing the toast, so the callers' error paths
        // cannot throw in turn.
        try { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show(); } catch (Exception ignore) {}
    }
}
