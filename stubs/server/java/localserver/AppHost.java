/*
 * Polls every 50 ms, for at most 30 seconds, idling the main looper on each pass until
 * rv_home_songs has children. The screenshot is saved even if the list never fills, and the
 * finally block stops the server.
 */
package localserver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalriza.AbientSounds.MainActivity;
import com.jalriza.AbientSounds.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a device: the README's start command. Starts the server stand-in on 127.0.0.1:8765
 * (where the app's "abient.server" setting points by default), launches MainActivity in
 * Robolectric, lets Home load from the server and writes target/screenshots/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppHost {

    @Test
    public void run() throws Exception {
        CatalogueServer server = CatalogueServer.start(8765);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            long end = System.currentTimeMillis() + 30000;
            RecyclerView songs = null;
            while (System.currentTimeMillis() < end && (songs == null || songs.getChildCount() == 0)) {
                shadowOf(Looper.getMainLooper()).idle();
                songs = activity.findViewById(R.id.rv_home_songs);
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/dashboard.png");
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Home loaded: " + (songs != null && songs.getChildCount() > 0) + ", picture: " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
