package com.pelrotec.livetv;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Proxy nodes for the tests, from Debian's packages, on 127.0.0.1 only: tinyproxy (HTTP, Basic
 * auth u/p) on 18888, microsocks (SOCKS5) with user u/p on 18889 and without a user on 18890.
 * Each runs once per test JVM and logs to target/NAME.out (tinyproxy to target/tinyproxy.log).
 * Like the JVM (-Djdk.net.hosts.file), each sees stubs/hosts as its /etc/hosts, in a mount
 * namespace of its own, so the public hosts the app names resolve to this machine there too.
 */
public final class Peers {
    public static final int HTTP = 18888, SOCKS_AUTH = 18889, SOCKS_OPEN = 18890;

    private Peers() {}

    public static synchronized void start() throws Exception {
        File conf = new File("target/tinyproxy.conf");
        try (FileWriter w = new FileWriter(conf)) {
            w.write("Port " + HTTP + "\nListen 127.0.0.1\nTimeout 30\nMaxClients 50\nAllow 127.0.0.1\n"
                    + "BasicAuth u p\nLogLevel Info\nLogFile \"" + new File("target/tinyproxy.log").getAbsolutePath() + "\"\n");
        }
        run("tinyproxy", HTTP, "tinyproxy", "-d", "-c", conf.getPath());
        run("microsocks-auth", SOCKS_AUTH, "microsocks", "-i", "127.0.0.1", "-p", "" + SOCKS_AUTH, "-u", "u", "-P", "p");
        run("microsocks-open", SOCKS_OPEN, "microsocks", "-i", "127.0.0.1", "-p", "" + SOCKS_OPEN);
    }

    /** What the node has logged so far. */
    public static String log(String name) throws Exception {
        File f = new File("target/" + name + (name.equals("tinyproxy") ? ".log" : ".out"));
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static void run(String name, int port, String... cmd) throws Exception {
        if (listening(port)) return;
        List<String> line = new ArrayList<>(Arrays.asList("unshare", "-m", "sh", "-c",
                "mount --bind stubs/hosts /etc/hosts; exec \"$0\" \"$@\""));
        line.addAll(Arrays.asList(cmd));
        final Process p = new ProcessBuilder(line).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/" + name + ".out"))).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (int i = 0; i < 50 && !listening(port); i++) Thread.sleep(100);
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
