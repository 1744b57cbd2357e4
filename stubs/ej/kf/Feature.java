/* Stand-in for the MicroEJ Kernel's Feature: a loaded feature, named by the VM stand-in. */
package ej.kf;

import com.fenreren.kf.DynamicLoaderNatives;
import com.fenreren.kf.IFeatureLoader;

public class Feature {

	private final long descriptor;

	/** A feature of the VM's <code>descriptor</code>. */
	public Feature(IFeatureLoader loader, long descriptor, int handle) {
		this.descriptor = descriptor;
	}

	/** @return the VM's descriptor of this feature. */
	public long getDescriptor() {
		return descriptor;
	}

	/** @return the name of this feature, or null if the VM has none. */
	public String getName() {
		return DynamicLoaderNatives.getFeatureName(descriptor);
	}
}
