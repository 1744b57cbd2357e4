/*
 * Tests DynamicFeatureLoader against a fresh temporary flash folder, which each test points to
 * through the kf.flash property. The load helper splits a stream as the Kernel does, into a 4-byte
 * signature and the rest. FS3 streams are zip files whose first entry name becomes the feature
 * name; other tests load features by name from short byte strings.
 */
package com.fenreren.kf;

import static org.junit.Assert.*;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DynamicFeatureLoaderTest {

	@Rule
	public TemporaryFolder flash = new TemporaryFolder();

	private final DynamicFeatureLoader loader = new DynamicFeatureLoader();

	@Before
	public void setFlash() {
		System.setProperty("kf.flash", flash.getRoot().getPath());
	}

	/** Load <code>stream</code> as the Kernel does: its first 4 bytes are the signature. */
	private Feature load(byte[] stream) throws Exception {
		// Arrays.copyOf pads with zero bytes, so "ab" gives the signature a, b, 0, 0 and an empty
		// rest stream.
		return loader.load(Arrays.copyOf(stream, 4), new ByteArrayInputStream(stream, 4, stream.length - 4));
	}

	/** @return an FS3 stream of over 1024 bytes whose first entry is <code>name</code>. */
	private static byte[] fs3(String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Level 0 turns off compression, so the 2000 zero bytes keep the stream over 1024
			// bytes.
			zip.setLevel(0);
			zip.putNextEntry(new ZipEntry(name));
			zip.write(new byte[2000]);
		}
		return bytes.toByteArray();
	}

	@Test
	public void loadsAndUnloadsFS3() throws Exception {
		byte[] stream = fs3("app");
		Feature f = load(stream);
		assertEquals("app", f.getName());
		// The first feature installed goes to slot file 0.fo, stored byte for byte with its
		// signature.
		assertArrayEquals(stream, Files.readAllBytes(new File(flash.getRoot(), "0.fo").toPath()));
		assertTrue(loader.unload(f));
		// A feature already unloaded must not unload again.
		assertFalse(loader.unload(f));
	}

	@Test
	public void loadsInstalledFeatures() throws Exception {
		load(fs3("a"));
		Feature b = load(fs3("b"));
		load(fs3("c"));
		loader.unload(b);
		// A new loader rebuilds the Kernel's list from flash alone, skipping the slot freed by
		// unloading b.
		new DynamicFeatureLoader().loadInstalledFeatures();
		assertNotNull(Kernel.getFeatureByName("a"));
		assertNull(Kernel.getFeatureByName("b"));
		assertNotNull(Kernel.getFeatureByName("c"));
	}

	@Test
	public void loadsStaticFeaturesByName() throws Exception {
		Feature hello = load("hello".getBytes());
		assertEquals("hello", hello.getName());
		assertEquals("ab", load("ab".getBytes()).getName());
		Kernel.addInstalledFeature(hello);
		// Once hello is registered, loading that name again must fail and carry the registered
		// instance.
		assertSame(hello, assertThrows(AlreadyLoadedFeatureException.class, () -> load("hello".getBytes())).getFeature());
	}

	@Test
	public void rejectsUnknownAndTooLongNames() {
		// Unknown names and 300-byte names must fail with different error numbers at the end of
		// the message.
		assertTrue(assertThrows(InvalidFormatException.class, () -> load("unknown".getBytes())).getMessage().endsWith(" 51"));
		byte[] tooLong = new byte[300];
		Arrays.fill(tooLong, (byte) 'a');
		assertTrue(assertThrows(InvalidFormatException.class, () -> load(tooLong)).getMessage().endsWith(" 50"));
	}
}
