package com.prilenex.android;

import com.prilenex.stubs.server.StubServers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Starts the replacement servers of stubs/ on free loopback ports and points the app's settings at
 * them (Connect, Box, news feed; the usage log goes to the news server, which answers 404) and the
 * Dropbox stand-in at a fresh folder.
 */
public final class TestServers {

	private TestServers() {
	}

	public static void start() throws IOException {
		// Port 0 asks for any free port, so repeated runs do not compete for a fixed one.
		System.setProperty("connect.port", "0");
		System.setProperty("box.port", "0");
		System.setProperty("news.port", "0");
		StubServers.start();
		// The urls are read only after start, once the real ports are known.
		System.setProperty("connect.url", StubServers.connectUrl());
		System.setProperty("box.url", StubServers.boxUrl());
		System.setProperty("news.url", StubServers.newsUrl());
		// The usage-log url is the news url with "/feed" replaced by "/log".
		System.setProperty("tapnexus.url", StubServers.newsUrl().replace("/feed", "/log"));
		// Every start gets a new folder, so files from one run do not show up in the next.
		File dropbox = Files.createTempDirectory("dropbox").toFile();
		System.setProperty("dropbox.root", dropbox.getPath());
	}

	public static void stop() {
		StubServers.stop();
	}
}
