/* Stand-in for the MicroEJ Kernel: the list of its features. */
package ej.kf;

import java.util.ArrayList;
import java.util.List;

public class Kernel {

	private static final List<Feature> FEATURES = new ArrayList<>();

	/** Register <code>feature</code> in the Kernel. */
	public static void addInstalledFeature(Feature feature) {
		FEATURES.add(feature);
	}

	/** @return the registered feature named <code>name</code>, or null. */
	public static Feature getFeatureByName(String name) {
		for (Feature f : FEATURES) {
			if (name.equals(f.getName())) {
				return f;
			}
		}
		return null;
	}
}
