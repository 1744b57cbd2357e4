/* Stand-in for the MicroEJ Kernel's exception: the feature is already loaded. */
package ej.kf;

public class AlreadyLoadedFeatureException extends Exception {

	private final Feature feature;

	/** @param feature the feature already loaded. */
	public AlreadyLoadedFeatureException(Feature feature) {
		super("Feature already loaded: " + feature.getName());
		this.feature = feature;
	}

	/** @return the feature already loaded. */
	public Feature getFeature() {
		return feature;
	}
}
