/*
 * Each with() call makes a fresh loader that holds one context and one drawable. A load call
 * replaces the drawable, and into() puts whatever was loaded last on the view.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Sets an image on a view: ImageLoader.with(context).loadResource(id).into(view).
 */
public class ImageLoader {
    private final Context context;
    private Drawable drawable;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader loadResource(int resId) {
        drawable = context.getDrawable(resId);
        return this;
    }

    public ImageLoader loadDrawable(Drawable drawable) {
        this.drawable = drawable;
        return this;
    }

    public void into(ImageView view) {
        // If nothing was loaded, the drawable is null, and that clears the view's image.
        view.setImageDrawable(drawable);
    }
}
