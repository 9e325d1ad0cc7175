package app.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.jalriza.AbientSounds.R;

import java.io.InputStream;
import java.net.URL;

/** Puts a row's picture from its http(s) address into an ImageView, read off the main thread. */
public final class ImageLoader {

    private ImageLoader() {
    }

    /**
     * Shows the placeholder, then the picture once it has arrived. An empty, "null" or non-http(s)
     * address, or one that cannot be read, keeps the placeholder. A recycled view keeps only the
     * picture of the address it was given last.
     */
    public static void load(final ImageView view, final String url) {
        view.setImageResource(R.drawable.placeholder);
        view.setTag(url);
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... nothing) {
                try (InputStream in = new URL(url).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && url.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
