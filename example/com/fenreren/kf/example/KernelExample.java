/* Does the Kernel's part: boots, then installs files or uninstalls features by name. */
package com.fenreren.kf.example;

import com.fenreren.kf.DynamicFeatureLoader;
import ej.kf.Feature;
import ej.kf.Kernel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

public class KernelExample {

	/** Usage: <code>install FILE...</code> or <code>uninstall NAME...</code> */
	public static void main(String[] args) {
		// Installed features are registered first, so uninstall can find them by name.
		DynamicFeatureLoader loader = new DynamicFeatureLoader();
		loader.loadInstalledFeatures();
		for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
			// Any command other than install is treated as uninstall.
			if (args[0].equals("install")) {
				try (InputStream is = new FileInputStream(arg)) {
					byte signature[] = new byte[4];
					// A short file gives a shorter signature, and read returning -1 gives an empty
					// one, e.g. 2 bytes read gives a 2-byte array.
					signature = Arrays.copyOf(signature, Math.max(is.read(signature), 0));
					// Files with a signature the loader rejects are skipped without a message.
					if (loader.canLoad(signature)) {
						Feature f = loader.load(signature, is);
						Kernel.addInstalledFeature(f);
						System.out.println("Installed " + f.getName());
					}
				} catch (Exception e) {
					// A failing file is reported and the loop goes on to the next one.
					System.out.println(arg + ": " + e);
				}
			} else {
				Feature f = Kernel.getFeatureByName(arg);
				// Unload is tried only for a registered feature, and only if the loader can
				// unload.
				boolean unloaded = f != null && loader.canUnload() && loader.unload(f);
				System.out.println((unloaded ? "Uninstalled " : "Not uninstalled ") + arg);
			}
		}
	}
}
