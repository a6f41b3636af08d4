/*
 * Keeps a process-wide unlock flag in a volatile static, so a change on one thread is seen by
 * readers on others.
 */
package com.pelrotec.livetv.data;

/**
 * 进程内"已解锁"标记：解锁后置 true，clear() 清为 false。
 */
public final class PassSession {

    private static volatile boolean unlocked = false;

    private PassSession() {}

    public static void unlock() { unlocked = true; }
    public static boolean isUnlocked() { return unlocked; }
    public static void clear() { unlocked = false; }
}
