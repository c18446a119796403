package animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Depth effect: the left page slides as usual, the right page waits behind it, faded and shrunk.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        // position is the page's offset from the centre in page widths: -1 fully left, 0 centred,
        // 1 fully right.
        if (position < -1 || position > 1) {
            // off screen
            page.setAlpha(0f);
        } else if (position <= 0) {
            // the page moving out to the left keeps its default look
            page.setAlpha(1f);
            // Resets the values the right-hand branch changed, since the same view passes through
            // both branches.
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            // the page coming in: counter the slide so it stays in place, fade and scale it up
            page.setAlpha(1 - position);
            page.setTranslationX(page.getWidth() * -position);
            // Example: at 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
