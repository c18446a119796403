// Stand-in for the Facebook Audience Network SDK's AdIconView (com.facebook.ads), serving no ads:
// a plain view, inflated from layouts, where the SDK draws a native ad's icon.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdIconView extends View {
    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
