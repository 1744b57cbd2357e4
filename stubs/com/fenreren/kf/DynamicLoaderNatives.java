/* Stand-in for the MicroEJ VM's natives of the dynamic feature loader, on a flash folder (see README). */
package com.fenreren.kf;

import ej.kf.Feature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

public class DynamicLoaderNatives {

	private static final int MAX_NB_INSTALLED_FEATURES = 4;
	private static final List<ByteArrayOutputStream> TRANSFERS = new ArrayList<>();
	private static final List<String> STATIC_FEATURES = new ArrayList<>();

	/** @return the file of flash slot <code>i</code>. */
	private static File slot(long i) {
		return new File(System.getProperty("kf.flash", "flash"), i + ".fo");
	}

	/** @return the number of flash slots. */
	public static int getMaxNbInstalledFeatures() {
		return MAX_NB_INSTALLED_FEATURES;
	}

	/** @return <code>i</code> if slot <code>i</code> holds a feature, else -1. */
	public static long getInstalledFeatureDescriptor(int i) {
		return slot(i).exists() ? i : -1;
	}

	/** @return the id of a new transfer. */
	public static int openDynamicFeatureTransfer() {
		TRANSFERS.add(new ByteArrayOutputStream());
		return TRANSFERS.size() - 1;
	}

	/** Append <code>length</code> bytes of <code>bytes</code> to transfer <code>id</code>. */
	public static void transferDynamicFeature(int id, byte[] bytes, int length) {
		TRANSFERS.get(id).write(bytes, 0, length);
	}

	/** @return the slot to which transfer <code>id</code> is written. */
	public static long closeDynamicFeatureTransfer(int id) throws IOException {
		byte[] bytes = TRANSFERS.set(id, null).toByteArray();
		for (int i = 0; i < MAX_NB_INSTALLED_FEATURES; i++) {
			if (!slot(i).exists()) {
				slot(i).getParentFile().mkdirs();
				Files.write(slot(i).toPath(), bytes);
				return i;
			}
		}
		throw new IOException("No free slot in flash");
	}

	/** @return a new descriptor, -1 if already loaded, -2 if there is no such static feature. */
	public static long loadStaticFeatureByName(char[] name, int length) {
		String featureName = new String(name, 0, length);
		if (DynamicLoaderNatives.class.getResource("/" + featureName + ".kf") == null) {
			return -2;
		}
		if (STATIC_FEATURES.contains(featureName)) {
			return -1;
		}
		STATIC_FEATURES.add(featureName);
		return MAX_NB_INSTALLED_FEATURES + STATIC_FEATURES.size() - 1;
	}

	/** @return <code>true</code> if the slot of <code>feature</code> was deleted. */
	public static boolean unloadDynamicFeature(Feature feature) {
		return feature.getDescriptor() < MAX_NB_INSTALLED_FEATURES && slot(feature.getDescriptor()).delete();
	}

	/** @return the static feature's name, or the first entry's of the slot's FS3 file, or null. */
	public static String getFeatureName(long descriptor) {
		if (descriptor >= MAX_NB_INSTALLED_FEATURES) {
			return STATIC_FEATURES.get((int) (descriptor - MAX_NB_INSTALLED_FEATURES));
		}
		try (ZipFile zip = new ZipFile(slot(descriptor))) {
			return zip.entries().nextElement().getName();
		} catch (IOException e) {
			return null;
		}
	}
}
