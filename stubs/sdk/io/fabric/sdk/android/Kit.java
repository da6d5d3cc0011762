/* Stand-in for the crash-report SDK (Fabric, Crashlytics, Answers), which no registry here serves: it reports nothing. */
package io.fabric.sdk.android;

/** One part of the SDK that Fabric.with sets up. */
public abstract class Kit {
}
