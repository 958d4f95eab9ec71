// Stand-in for the Fabric SDK (not served by any registry here): a kit passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
