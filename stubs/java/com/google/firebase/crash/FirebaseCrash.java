// Stand-in for Firebase Crash Reporting: no crash service is reachable here. A report is written
// to the log under the tag "FirebaseCrash".
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    public static void report(Throwable throwable) {
        // Only logs it, unlike Firebase, which sends the report.
        Log.e("FirebaseCrash", "report", throwable);
    }
}
