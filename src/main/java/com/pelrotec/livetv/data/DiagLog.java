/*
 * Keeps a bounded, process-wide queue of timestamped log lines guarded by the class lock. add
 * appends a line and trims from the front once the size passes MAX. snapshot and clear take the
 * same lock, so a reader never sees a half-trimmed deque.
 */
package com.pelrotec.livetv.data;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 进程内诊断日志（多线程写入），由 ui.DiagOverlay 显示。最多保留 MAX 条，旧的先丢。
 */
public final class DiagLog {

    static final int MAX = 200;
    private static final ArrayDeque<String> LINES = new ArrayDeque<String>();

    private DiagLog() {}

    public static synchronized void clear() {
        LINES.clear();
    }

    public static void add(String tag, String msg) {
        // The formatter is created per call and used outside the lock, because SimpleDateFormat is
        // not thread-safe and formatting need not hold up other writers.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        String line = time + " [" + tag + "] " + msg;
        synchronized (DiagLog.class) {
            LINES.addLast(line);
            while (LINES.size() > MAX) LINES.removeFirst();
        }
    }

    public static void proxy(String msg) { add("节点", msg); }
    public static void net(String msg) { add("网络", msg); }
    public static void error(String msg) { add("错误", msg); }
    public static void resolve(String msg) { add("解析", msg); }
    public static void play(String msg) { add("播放", msg); }

    /** 副本，旧的在前。 */
    public static synchronized List<String> snapshot() {
        return new ArrayList<String>(LINES);
    }
}
