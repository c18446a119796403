// Stand-in for the Facebook Audience Network SDK's MediaView (com.facebook.ads), serving no ads:
// a plain view, inflated from layouts, where the SDK plays a native ad's image or video.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaView extends View {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
