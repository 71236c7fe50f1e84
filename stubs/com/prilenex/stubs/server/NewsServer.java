/*
 * Stand-in for the maker's blog feed that the home screen shows as news. It serves an RSS 2.0
 * file at GET /feed: the file the setting news.file names (default
 * stubs/com/prilenex/stubs/server/news-feed.xml, relative to the working directory), else the copy
 * beside this class on the class path. The file is read on every request, so edits show at once;
 * "{base}" in it stands for this server's own URL, so the article links follow the port.
 */
package com.prilenex.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class NewsServer extends StubHttp {
    public static final String PATH = "/feed";

    @Override
    protected Reply handle(Req req) throws IOException {
        if (!req.path.equals(PATH) || !req.method.equals("GET")) {
            return Reply.text(404, "Not found");
        }
        byte[] feed = read();
        if (feed == null) return Reply.text(404, "No feed file");
        String xml = new String(feed, StandardCharsets.UTF_8).replace("{base}", url());
        return Reply.bytes(200, "application/rss+xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] read() throws IOException {
        Path file = Paths.get(System.getProperty("news.file", "stubs/com/prilenex/stubs/server/news-feed.xml"));
        if (Files.isRegularFile(file)) return Files.readAllBytes(file);
        try (InputStream in = NewsServer.class.getResourceAsStream("news-feed.xml")) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
