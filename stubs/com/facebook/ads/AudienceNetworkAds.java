// Stand-in for the Facebook Audience Network SDK, which no registry here serves: the app's calls
// run, and no ad ever loads.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
    }
}
