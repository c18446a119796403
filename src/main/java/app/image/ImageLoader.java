package app.image;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.norbera.musicdownloader.R;
import com.squareup.picasso.Picasso;

/**
 * Shows album art through Picasso, with the app logo until (or instead of) the art.
 */
public class ImageLoader {

    private Context context;

    /**
     * Picasso.with returns one shared instance, so each adapter's own ImageLoader uses the same
     * cache.
     */
    public ImageLoader(Context context) {
        this.context = context;
    }

    /** An empty uri (album art off) shows just the placeholder. */
    public void displayImage(String uri, ImageView imageView) {
        // Picasso rejects an empty path; a null one cancels the view's request and shows the placeholder.
        Picasso.with(context).load(TextUtils.isEmpty(uri) ? null : uri)
                .placeholder(R.drawable.main_logo).into(imageView);
    }
}
