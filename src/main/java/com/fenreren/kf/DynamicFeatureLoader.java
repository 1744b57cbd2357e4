package com.fenreren.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;
import ej.kf.Kernel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Feature loader to load native features.
 */
public class DynamicFeatureLoader implements IFeatureLoader {

	private static final int VALID_FEATURE_HANDLE = 1;
	/* Size of the allocated area to load a static feature by its name */
	private static final int MAX_FEATURE_NAME = 256;

	// Internal error type transfered from native.
	private static final int ERROR_FORMAT_MAX_FEATURE_NAME = 50;
	private static final int ERROR_FORMAT_STATIC_FEATURE_NOT_FOUND = 51;

	private static final byte[] SIGNATURE = { 'P', 'K', 3, 4 };

	/**
	 * Check if the feature loader can load the stream
	 * containing the requested feature.
	 * @return always true
	 */
	@Override
	public boolean canLoad(byte signature[]) {
		return true;
	}

	/**
	 * Tells if the signature is an FS3 file signature:
	 * <ul>
	 * <li> byte[0] = 'P'
	 * <li> byte[1] = 'K'
	 * <li> byte[2] = 3
	 * <li> byte[3] = 4
	 * </ul>
	 * 
	 * @param signature the byte array to check.
	 * @return <code>true</code> if the signature is an FS3 file signature, <code>false</code> otherwise.
	 */
	private boolean isFS3(byte[] signature){
		// no check can be performed as soon as the array is too small
		if (signature.length < SIGNATURE.length) {
			return false;
		}

		// check each byte
		for (int i = 0; i < SIGNATURE.length; i++) {
			if (signature[i] != SIGNATURE[i]) {
				return false;
			}
		}

		return true;

	}

	/**
	 * Check if the feature can be unloaded.
	 * 
	 * @return always true
	 */
	@Override
	public boolean canUnload() {
		return true;
	}

	/**
	 * Load a feature from a stream and a file signature.
	 *
	 * @param signature the beginning of the stream which is needed by the feature loader to detect if the stream
	 * contains the requested feature.
	 * @param is the stream containing the feature.
	 * @return the loaded feature.
	 * @throws IOException if an input or output exception occurred.
	 * @throws AlreadyLoadedFeatureException if the feature to load is already loaded.
	 * @throws IncompatibleFeatureException if the feature to load might not be linked with a standalone binary.
	 * @throws InvalidFormatException if the format of the input isn't compatible the feature loader.
	 */
	@Override
	public Feature load(byte signature[], InputStream is) throws IOException, InvalidFormatException, IncompatibleFeatureException,
			AlreadyLoadedFeatureException {

		// A signature shorter than four bytes is never FS3 and is treated as a name prefix.
		if(isFS3(signature)){
			// The stream holds what follows the signature, so loadFS3 sends the signature bytes
			// first.
			return loadFS3(is);
		}

		// In this mode signature is the beginning of the feature name
		return loadFromFeatureClasspath(signature, is);
	}

	/**
	 * Unload the provided <code>feature</code>.
	 *
	 * @param feature the feature to unload
	 * @return <code>true</code> if no problem occurred during the unloading, <code>false</code> otherwise.
	 */
	@Override
	public boolean unload(Feature feature) {
		if(unloadFS3(feature)){
			return true;
		}
		
		return false;
	}

	/**
	 * Load all the installed features and register them in the Kernel.
	 */
	@Override
	public void loadInstalledFeatures() {
		long featureSectionDescriptor;
		int nbInstalledFeatures = DynamicLoaderNatives.getMaxNbInstalledFeatures();
		int i = -1;
		while (++i < nbInstalledFeatures) {
			featureSectionDescriptor = DynamicLoaderNatives.getInstalledFeatureDescriptor(i);
			// A descriptor of -1 marks an empty installed slot, which is skipped.
			if (featureSectionDescriptor != -1) {
				Kernel.addInstalledFeature(new Feature(this, featureSectionDescriptor, VALID_FEATURE_HANDLE));
			}
		}
	}

	/**
	 * Loads an FS3 input stream.
	 * 
	 * @param is	the stream to load.
	 * @return the loaded feature.
	 * @throws IOException if an input or output exception occurred.
	 */
	private Feature loadFS3(InputStream is) throws IOException {

		// Open the transfer
		int id = DynamicLoaderNatives.openDynamicFeatureTransfer();

		// Transfer the signature
		DynamicLoaderNatives.transferDynamicFeature(id, SIGNATURE, SIGNATURE.length);

		int read;
		byte[] buffer = new byte[1024];
		
		// Transfer the content read from stream (buffered)
		for(read = is.read(buffer); read != -1 ; read = is.read(buffer)){


			// Only the count actually read is passed, so a short read never sends stale buffer
			// bytes.
			DynamicLoaderNatives.transferDynamicFeature(id, buffer, read);

		}

		// Close the transfer
		long vmDescriptor = DynamicLoaderNatives.closeDynamicFeatureTransfer(id);

		return new Feature(this, vmDescriptor, VALID_FEATURE_HANDLE);
	}
	
	/*
	 * Method to load an installed feature. The name of the feature is
	 * read from the InputStream to handle the case of a multi-static files.
	 */
	@SuppressWarnings("resource")
	private Feature loadFromFeatureClasspath(byte signature[], InputStream is) throws IOException, AlreadyLoadedFeatureException, InvalidFormatException {
		InputStreamReader reader =  new InputStreamReader(is);
		// Sized one above the name limit, so a name longer than 256 chars fills 257 slots and is
		// rejected below instead of being cut silently.
		char charArray[] = new char[MAX_FEATURE_NAME+1];

		int i, totalNbRead, nbRead;
		totalNbRead = 0;
		i = -1;
		while (++i < signature.length) {
			// Each signature byte becomes an unsigned char, so 0xE9 gives 233, not a negative
			// value. A zero byte ends the prefix, and later signature bytes are dropped.
			char c = (char) (signature[i] & 0xff);
			if (c == 0)
				break;
			charArray[totalNbRead++] = c;
		}

		// A single read fills whatever room the signature prefix left. With a 4-byte prefix that
		// is at most 253 chars.
		nbRead = reader.read(charArray, totalNbRead, charArray.length - totalNbRead);

		// On end of stream, read returns -1, so the name is only the signature prefix.
		if (nbRead != -1) {
			totalNbRead += nbRead;
		}

		if (totalNbRead > MAX_FEATURE_NAME) {
			/*
			 * Maximum Feature name reached
			 */
			throw new InvalidFormatException(ERROR_FORMAT_MAX_FEATURE_NAME);
		}
		
		long featureSectionDescriptor = DynamicLoaderNatives.loadStaticFeatureByName(charArray, totalNbRead);
		
		// Zero counts as a valid descriptor.
		if (featureSectionDescriptor >= 0) {
			// Positive value returned
			return new Feature(this, featureSectionDescriptor, VALID_FEATURE_HANDLE);
		}
		// Negative results encode errors: -1 means a feature of this name is already loaded, and
		// -2 means it was not found. Any other negative value reaches the default branch.
		switch ((int) featureSectionDescriptor) {
			case -1:
				// The lookup uses exactly the chars passed to the native call, so it finds the
				// feature reported as already loaded.
				Feature f = Kernel.getFeatureByName(new String(charArray, 0, totalNbRead));
				assert (f != null);
				throw new AlreadyLoadedFeatureException(f);
			case -2:
				/*
				 * Can not find static feature into the Feature classpath
				 */
				throw new InvalidFormatException(ERROR_FORMAT_STATIC_FEATURE_NOT_FOUND);
	
			default:
				throw new RuntimeException(); // Unreachable part of code
		}
	}

	/**
	 * Unload a feature transfered with an FS3.
	 * 
	 * @param feature the feature to unload.
	 * @return		  <code>true</code> if the unloading succeeded, <code>false</code> otherwise.
	 */
	private boolean unloadFS3(Feature feature) {
		
		// Unload the feature
		return DynamicLoaderNatives.unloadDynamicFeature(feature);
		
	}
}
