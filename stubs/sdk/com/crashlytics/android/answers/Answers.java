/* Stand-in for the crash-report SDK (Fabric, Crashlytics, Answers), which no registry here serves: it reports nothing. */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

/** The usage events kit. */
public class Answers extends Kit {
}
