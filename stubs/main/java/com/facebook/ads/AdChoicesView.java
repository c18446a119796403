// Stand-in for the Facebook Audience Network SDK's AdChoicesView (com.facebook.ads), serving no ads:
// a plain view where the SDK shows its AdChoices icon.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
    }
}
