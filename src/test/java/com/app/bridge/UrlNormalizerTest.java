/*
 * Tests UrlNormalizer against a fixed http base. parseQuery must return a flat list alternating
 * names and values. resolve must refuse bad ports and other schemes with an
 * IllegalArgumentException whose message names the offending part.
 */
package com.app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Arrays;

import org.junit.Test;

/**
 * Scheme names, "://", "?#" and dot segments are hidden text, so only the rules that don't rest
 * on them are tested.
 */
public class UrlNormalizerTest {
	private static final URI BASE = URI.create("http://example.com/dir/page");

	@Test
	public void queryPairsSplitOnAmpersandAndFirstEquals() {
		// A pair with no '=' gets a null value, and only the first '=' splits, so c=x=y gives c
		// and x=y.
		assertEquals(Arrays.asList("a", "1", "b", null, "c", "x=y"), UrlNormalizer.parseQuery("a=1&b&c=x=y"));
		assertEquals(Arrays.asList("a", null, "b", "2"), UrlNormalizer.parseQuery("a&b=2"));
		// An empty query still gives one pair: an empty name with a null value.
		assertEquals(Arrays.asList("", null), UrlNormalizer.parseQuery(""));
	}

	private static void assertRefused(String url, String named) {
		try {
			UrlNormalizer.resolve(BASE, url);
			fail(url);
		} catch (IllegalArgumentException e) {
			// The message doubles as the failure text, so a mismatch shows what was thrown.
			assertTrue(e.getMessage(), e.getMessage().contains(named));
		}
	}

	@Test
	public void anInvalidPortIsRefused() {
		// 0 and 65536 lie outside 1 to 65535, and text isn't a number; the message quotes the port
		// as written.
		assertRefused("//host:0/x", "\"0\"");
		assertRefused("//host:65536/x", "\"65536\"");
		assertRefused("//host:abc/x", "\"abc\"");
	}

	@Test
	public void anotherSchemeIsRefused() {
		assertRefused("ftp://host/file", "'ftp'");
	}

	@Test
	public void aBaseWithNoPathResolvesAsItsRoot() {
		// Resolving against a base with no path must equal resolving against its root "/".
		assertEquals(UrlNormalizer.resolve(URI.create("http://example.com/"), "page"), UrlNormalizer.resolve(URI.create("http://example.com"), "page"));
	}
}
