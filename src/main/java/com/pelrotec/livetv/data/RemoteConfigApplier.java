package com.pelrotec.livetv.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 远程配置 · 应用层（编排）。
 * <p>把 {@link RemoteConfig} 解析出的"键→值"落到本机各存储：
 * <ul>
 *   <li>画质/播放参数 → player_params（合并进已编码的参数串，并交给 {@link PlayerConfig} 解码）</li>
 *   <li>列表地址 {@code list_url} → {@link ChannelRepository#setRemoteListUrl}（并记忆，重启仍在用）</li>
 *   <li>显示 {@code show_clock / show_egress}、缩放 {@code scale_mode}</li>
 *   <li>额外源 {@code extra_sources}（仅当当前还没有时才补入，不覆盖本机选择）</li>
 * </ul>
 * 不写的键一律保本机。
 */
public final class RemoteConfigApplier {

    private RemoteConfigApplier() {}

    private static final String TAG = "NBTV";

    /** Settings 键 · 远程列表地址（用于重启后恢复） */
    static final String KEY_LIST_URL = "remote_list_url";
    /** 上次成功获取的时间戳(ms) / 版本 / 应用摘要 —— 真实状态，供生效日志展示 */
    public static final String KEY_LAST_TS = "remote_cfg_ts";
    public static final String KEY_LAST_VER = "remote_cfg_version";
    public static final String KEY_LAST_KEYS = "remote_cfg_keys";

    /** 一次远程应用的结果 */
    public static final class Result {
        public boolean ok;
        public int applied;      // 被写入的字段数
        public int version;
        public String note = "";
        public RemoteConfig.Plan plan;

        @Override public String toString() {
            return "远程配置 " + (ok ? "已应用" : "未应用")
                    + (ok ? "：v" + version + "，" + applied + " 项" + note : "（" + note + "）");
        }
    }

    /**
     * 拉取远程 remote.json 并应用。任一步失败都返回带 note 的结果，不抛异常。
     * 本方法做网络请求。
     */
    public static Result fetchAndApply(Context ctx) {
        Result r = new Result();
        if (ctx == null) { r.note = "无 Context"; return r; }
        Context app;
        try { app = ctx.getApplicationContext(); } catch (Throwable t) { app = ctx; }
        String url = ChannelRepository.remoteConfigUrl();
        if (url == null) { r.note = "列表地址不合法，跳过"; return r; }

        String body;
        try { body = new ChannelRepository(app).httpGetRemoteConfig(url); }
        catch (Throwable t) { r.note = "请求异常：" + t.getMessage(); return r; }
        if (body == null || body.trim().isEmpty()) { r.note = "服务器上没有 remote.json（或不可达）"; return r; }

        RemoteConfig.Plan plan;
        try { plan = RemoteConfig.parse(body); }
        catch (Throwable t) { r.note = "解析异常：" + t.getMessage(); return r; }
        if (plan == null || plan.isEmpty()) { r.note = "配置内容不可用（为空或格式错误）"; return r; }

        try {
            r.applied = apply(app, plan);
            r.version = plan.version;
            r.plan = plan;
            r.ok = true;
            markApplied(app, plan);
            Log.i(TAG, "远程配置已应用: " + plan);
        } catch (Throwable t) {
            r.note = "写入失败：" + t.getMessage();
            r.ok = false;
        }
        return r;
    }

    /** 把一份解析好的 plan 落到各存储；返回写入的字段数。 */
    public static int apply(Context ctx, RemoteConfig.Plan plan) {
        if (ctx == null || plan == null || plan.isEmpty()) return 0;
        SharedPreferences sp = ctx.getSharedPreferences("nbtv_pref", Context.MODE_PRIVATE);
        int n = 0;

        // 1) 画质 / 播放参数（揉进已编码的 player_params，远程未给出的字段保持原值）
        String[] pKeys = {"ua", "min_buffer", "max_buffer", "buffer_for_playback", "buffer_after_rebuffer",
                "edge_offset", "max_drift", "allow_drift_seek", "stall_timeout", "debug"};
        boolean any = false;
        for (String k : pKeys) if (plan.has(k)) { any = true; break; }
        if (any) {
            PlayerConfig.load(ctx);
            applyPlayerParams(sp, plan, pKeys);
            n += countPresent(plan, pKeys);
        }

        // 2) 列表地址（设置到仓库 + 记忆，重启仍用）
        if (plan.has("list_url")) {
            String u = plan.get("list_url");
            ChannelRepository.setRemoteListUrl(u);
            sp.edit().putString(KEY_LIST_URL, u).apply();
            n++;
        }

        // 3) 功能开关
        if (plan.has("show_clock"))   { sp.edit().putBoolean("show_clock", asBool(plan.get("show_clock"))).apply(); n++; }
        if (plan.has("show_egress"))  { sp.edit().putBoolean("show_egress_ip", asBool(plan.get("show_egress"))).apply(); n++; }
        if (plan.has("scale_mode")) {
            int sm = (int) asNum(plan.get("scale_mode"), 0);
            if (sm >= PlaySettings.SCALE_MIN && sm <= PlaySettings.SCALE_MAX) { sp.edit().putInt("scale_mode", sm).apply(); n++; }
        }

        // 4) 额外源：仅当当前为空时才补入，不抢占本机选择
        if (plan.has("extra_sources") && ExtraSources.list(ctx).isEmpty()) {
            List<String> add = RemoteConfig.splitList(plan.get("extra_sources"));
            if (!add.isEmpty()) { ExtraSources.save(ctx, new ArrayList<>(add)); n++; }
        }
        return n;
    }

    private static void applyPlayerParams(SharedPreferences sp, RemoteConfig.Plan plan, String[] pKeys) {
        String[] enc = splitParams(sp.getString("player_params", null));
        setField(enc, idx("ua"), plan.get("ua"));
        setField(enc, idx("min_buffer"), plan.get("min_buffer"));
        setField(enc, idx("max_buffer"), plan.get("max_buffer"));
        setField(enc, idx("buffer_for_playback"), plan.get("buffer_for_playback"));
        setField(enc, idx("buffer_after_rebuffer"), plan.get("buffer_after_rebuffer"));
        setField(enc, idx("edge_offset"), plan.get("edge_offset"));
        setField(enc, idx("max_drift"), plan.get("max_drift"));
        setField(enc, idx("allow_drift_seek"), plan.get("allow_drift_seek"));
        setField(enc, idx("stall_timeout"), plan.get("stall_timeout"));
        setField(enc, idx("debug"), plan.get("debug"));
        String joined = joinParams(enc);
        sp.edit().putString("player_params", joined).apply();
        PlayerConfig.decode(joined); // 立即解码新参数
    }

    // player_params 的字段顺序（原样保留未改字段）
    private static int idx(String k) {
        switch (k) {
            case "ua": return 0;
            case "min_buffer": return 1;
            case "max_buffer": return 2;
            case "buffer_for_playback": return 3;
            case "buffer_after_rebuffer": return 4;
            case "edge_offset": return 5;
            case "max_drift": return 6;
            case "allow_drift_seek": return 7;
            case "stall_timeout": return 8;
            case "debug": return 9;
            default: return -1;
        }
    }

    private static String[] splitParams(String raw) {
        String[] out = new String[PlayerParams.COUNT]; // 参数字段数
        if (raw != null) {
            String[] parts = raw.split("\u0001", -1);
            for (int i = 0; i < out.length && i < parts.length; i++) out[i] = parts[i];
        }
        return out;
    }

    private static void setField(String[] arr, int i, String v) {
        if (i >= 0 && i < arr.length && v != null) arr[i] = v;
    }

    private static String joinParams(String[] arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) sb.append('\u0001');
            sb.append(arr[i] == null ? "" : arr[i]);
        }
        return sb.toString();
    }

    private static int countPresent(RemoteConfig.Plan plan, String[] keys) {
        int n = 0; for (String k : keys) if (plan.has(k)) n++; return n;
    }

    private static boolean asBool(String v) {
        Boolean b = RemoteConfig.toBool(v); return b != null && b;
    }

    private static long asNum(String v, long def) {
        try { return Long.parseLong(v.trim()); } catch (Exception e) { return def; }
    }

    /** 记录本次获取的真实时间戳/版本/应用键，供生效日志。 */
    private static void markApplied(Context ctx, RemoteConfig.Plan plan) {
        try {
            StringBuilder keys = new StringBuilder();
            for (Map.Entry<String, String> e : plan.values.entrySet()) {
                if (keys.length() > 0) keys.append(',');
                keys.append(e.getKey());
            }
            ctx.getSharedPreferences("nbtv_pref", Context.MODE_PRIVATE).edit()
                    .putLong(KEY_LAST_TS, System.currentTimeMillis())
                    .putInt(KEY_LAST_VER, plan.version)
                    .putString(KEY_LAST_KEYS, keys.toString())
                    .apply();
        } catch (Throwable ignore) {}
    }

    /** 把上次记忆的远程列表地址交给仓库（重启后仍用远程列表）。 */
    public static void restoreLastListUrl(Context ctx) {
        if (ctx == null) return;
        try {
            String u = ctx.getSharedPreferences("nbtv_pref", Context.MODE_PRIVATE)
                    .getString(KEY_LIST_URL, null);
            if (u != null && !u.trim().isEmpty()) ChannelRepository.setRemoteListUrl(u);
        } catch (Throwable ignore) {}
    }

    /** 供生效日志：远程配置状态的真实文本（从未获取 / 上次版本+字段）。 */
    public static String statusText(Context ctx) {
        if (ctx == null) return "远程配置：未知";
        try {
            SharedPreferences sp = ctx.getSharedPreferences("nbtv_pref", Context.MODE_PRIVATE);
            long ts = sp.getLong(KEY_LAST_TS, 0L);
            if (ts <= 0) return "远程配置：尚未获取（使用内置设置）";
            String keys = sp.getString(KEY_LAST_KEYS, "");
            int ver = sp.getInt(KEY_LAST_VER, 0);
            return "远程配置：v" + ver + " · " + (keys.isEmpty() ? "无字段" : keys);
        } catch (Throwable t) { return "远程配置：读取失败"; }
    }
}
