/*
 * Decides from a remote key-value plan whether a newer APK should be downloaded, and prepares its
 * address and display name. decide checks in order that there is a plan, a local version code,
 * apk_url and apk_version. It then resolves apk_url against the config address, compares versions
 * and fills in Result. Each early return leaves needUpdate false and sets a reason string, which
 * is used for logging and the status note.
 */
package com.pelrotec.livetv.data;

public final class UpdatePlan {
    private UpdatePlan() {}

    public static final class Result {
        public boolean needUpdate;
        public String url;
        public int versionCode;
        public String versionName = "";
        public String note = "";
        public String reason = "";

        @Override public String toString() {
            return needUpdate
                    ? "更新判定：有新版本 v" + versionName + " (" + versionCode + ") → " + url
                    : "更新判定：无需更新（" + reason + "）";
        }
    }

    public static Result decide(RemoteConfig.Plan plan, int localVerCode, String remoteUrl) {
        Result r = new Result();
        try {
            if (plan == null) { r.reason = "没有远程配置"; return r; }
            if (localVerCode <= 0) { r.reason = "本机版本号读取失败"; return r; }
            if (!plan.has("apk_url")) { r.reason = "未下发下载地址"; return r; }
            if (!plan.has("apk_version")) { r.reason = "未下发版本号"; return r; }

            // A relative apk_url is resolved against the config URL, so the package path can be
            // given relative to the config file.
            String url = resolveUrl(plan.get("apk_url"), remoteUrl);
            if (url == null) { r.reason = "下载地址不合法"; return r; }

            // A missing or unparsable number becomes 0, which falls into the already-latest branch
            // below.
            int remoteVer = (int) num(plan.get("apk_version"), 0);
            if (remoteVer <= localVerCode) {
                r.reason = "已是最新（远程 " + remoteVer + " ≤ 本机 " + localVerCode + "）";
                return r;
            }

            r.needUpdate = true;
            r.url = url;
            r.versionCode = remoteVer;
            r.versionName = displayName(plan.get("apk_name"), remoteVer);
            String note = plan.get("apk_note");
            r.note = note != null ? note : "";
            return r;
        } catch (Throwable t) {
            // A fresh Result is returned so that a half-filled one never reports needUpdate.
            Result bad = new Result();
            bad.reason = "判定异常：" + t;
            return bad;
        }
    }

    public static String resolveUrl(String raw, String base) {
        if (raw == null) return null;
        String t = raw.trim();
        if (t.isEmpty()) return null;
        if (isHttp(t)) return t;
        if (hasScheme(t)) return null;
        if (base == null) return null;
        String b = base.trim();
        int schemeEnd = b.indexOf("://");
        if (schemeEnd < 0) return null;
        int pathStart = schemeEnd + "://".length();
        int slash = b.lastIndexOf('/');
        String out;
        if (t.startsWith("/")) {
            // 以 / 开头：替换整个路径，接在主机之后
            int root = b.indexOf('/', pathStart);
            out = (root < 0 ? b : b.substring(0, root)) + t;
        } else if (slash < pathStart) {
            out = b + "/" + t;
        } else {
            out = b.substring(0, slash + 1) + t;
        }
        // A base with a non-http scheme produces a joined result that is rejected here.
        return isHttp(out) ? out : null;
    }

    public static boolean isHttp(String s) {
        if (s == null) return false;
        String lower = s.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public static boolean hasScheme(String s) {
        if (s == null) return false;
        int idx = s.indexOf("://");
        if (idx <= 0) return false;
        for (int i = 0; i < idx; i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'));
            if (!ok) return false;
        }
        return true;
    }

    public static String displayName(String apkName, int remoteVer) {
        String name = normalizeVersionName(apkName);
        if (!name.isEmpty()) return name;
        return fallbackName(remoteVer);
    }

    /**
     * The name is kept only if it contains a digit. For example, 'beta' yields '', and displayName
     * then falls back to 'build 12' for version 12.
     */
    public static String normalizeVersionName(String raw) {
        if (raw == null) return "";
        String t = raw.trim();
        if (t.isEmpty()) return "";
        for (int i = 0; i < t.length(); i++) {
            if (Character.isDigit(t.charAt(i))) return t;
        }
        return "";
    }

    public static String fallbackName(int remoteVer) {
        return remoteVer > 0 ? "build " + remoteVer : "";
    }

    private static long num(String s, long def) {
        if (s == null) return def;
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
    }
}
