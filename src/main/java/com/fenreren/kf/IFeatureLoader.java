package com.fenreren.kf;

import ej.kf.AlreadyLoadedFeatureException;
import ej.kf.Feature;
import ej.kf.IncompatibleFeatureException;
import ej.kf.InvalidFormatException;

import java.io.IOException;
import java.io.InputStream;

/**
 * How the Kernel calls a feature loader.
 */
public interface IFeatureLoader {

	/** @return <code>true</code> if this loader can load a stream beginning with <code>signature</code>. */
	boolean canLoad(byte signature[]);

	/** @return <code>true</code> if this loader can unload its features. */
	boolean canUnload();

	/** Load a feature from the rest of a stream, after its <code>signature</code>. */
	Feature load(byte signature[], InputStream is) throws IOException, InvalidFormatException, IncompatibleFeatureException,
			AlreadyLoadedFeatureException;

	/** @return <code>true</code> if the <code>feature</code> was unloaded. */
	boolean unload(Feature feature);

	/** Load all the installed features and register them in the Kernel. */
	void loadInstalledFeatures();
}
