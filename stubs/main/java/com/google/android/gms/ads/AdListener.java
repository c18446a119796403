// Stand-in for the Google Mobile Ads SDK's AdListener (com.google.android.gms.ads), serving no ads.
// The app overrides the SDK's shrunk names: a() = loaded, b() = opened, c() = closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
