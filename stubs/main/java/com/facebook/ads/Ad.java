// Stand-in for the Facebook Audience Network SDK's Ad (com.facebook.ads), serving no ads.
package com.facebook.ads;

public interface Ad {
    void loadAd();
}
