/*
 * Starts the replacement servers of this package on 127.0.0.1, for the start command (main) and
 * for tests (start/stop in-process): ConnectServer (with its tasks proxy) on connect.port (default
 * 18080), BoxServer on box.port (18081) and NewsServer on news.port (18082); port 0 picks a free
 * one. The app is pointed at them by its own settings: Connect's base URL is connectUrl(), Box's API
 * host boxUrl() (the client adds /2.0), the news feed newsUrl().
 */
package com.prilenex.stubs.server;

import java.io.IOException;

public final class StubServers {
    private static ConnectServer connect;
    private static BoxServer box;
    private static NewsServer news;

    /** Starts all three with fresh state, stopping any running ones first. */
    public static synchronized void start() throws IOException {
        stop();
        connect = new ConnectServer();
        box = new BoxServer();
        news = new NewsServer();
        connect.start(StubHttp.intSetting("connect.port", 18080));
        box.start(StubHttp.intSetting("box.port", 18081));
        news.start(StubHttp.intSetting("news.port", 18082));
    }

    public static synchronized void stop() {
        for (StubHttp server : new StubHttp[] {connect, box, news}) {
            if (server != null) server.stop();
        }
        connect = null;
        box = null;
        news = null;
    }

    /** Connect's base URL, e.g. http://127.0.0.1:18080. */
    public static String connectUrl() {
        return connect.url();
    }

    /** Box's host, e.g. http://127.0.0.1:18081; the API, uploads included, is under /2.0. */
    public static String boxUrl() {
        return box.url();
    }

    /** The news feed, e.g. http://127.0.0.1:18082/feed. */
    public static String newsUrl() {
        return news.url() + NewsServer.PATH;
    }

    public static void main(String[] args) throws IOException {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServers::stop));
        System.out.println("Connect: " + connectUrl() + "  (user " + System.getProperty("connect.user", ConnectServer.DEFAULT_USER) + ")");
        System.out.println("Box:     " + boxUrl());
        System.out.println("News:    " + newsUrl());
    }
}
