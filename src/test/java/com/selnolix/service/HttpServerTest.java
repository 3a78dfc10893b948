package com.selnolix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Environment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MultiService's file server, in a JVM of its own: the server of the first service started in a
 * JVM keeps the port, with that test's shared storage.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {

	@Test
	public void servesTheSharedStorageAndNothingOutsideIt() throws Exception {
		AppRun.boot();
		// The file is written after boot. SimpleWebServer reads from disk on each request, so
		// later files are served too.
		Files.writeString(Environment.getExternalStorageDirectory().toPath().resolve("served.txt"),
				"served by MultiService");
		try (InputStream in = new URL("http://127.0.0.1:8085/served.txt").openStream()) {
			assertEquals("served by MultiService", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		Path outside = Files.createTempFile("outside", ".txt");
		// The temp file's absolute path becomes the URL path. A 404 shows that the path is
		// resolved under the served root, not as a path on disk.
		try (InputStream in = new URL("http://127.0.0.1:8085" + outside.toAbsolutePath()).openStream()) {
			fail("served " + outside);
		} catch (FileNotFoundException e) {
			// 404: the file is not under the served folder
		} finally {
			// The temp file is deleted whether the fetch failed or not.
			Files.delete(outside);
		}
	}
}
