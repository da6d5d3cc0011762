/* Stand-in for the crash-report SDK (Fabric, Crashlytics, Answers), which no registry here serves: it reports nothing. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/** The crash reporter kit. */
public class Crashlytics extends Kit {
}
