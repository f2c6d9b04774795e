// Stand-in for Fabric: a kit given to Fabric.with (crash reporting is not served here).
package io.fabric.sdk.android;

/**
 * This class is not generic and has no abstract methods, unlike the real Kit.
 */
public abstract class Kit {
}
