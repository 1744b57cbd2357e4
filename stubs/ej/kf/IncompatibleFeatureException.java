/* Stand-in for the MicroEJ Kernel's exception: the feature is not linked for this Kernel. */
package ej.kf;

public class IncompatibleFeatureException extends Exception {
}
