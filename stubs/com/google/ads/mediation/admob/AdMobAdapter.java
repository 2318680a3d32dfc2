// Stand-in for the ads SDK's mediation adapter (not served here): only its class is used, as the
// key of the request extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
