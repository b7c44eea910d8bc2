package ctrl.remotecs3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): launches MainActivity with the station address from -Dcs2_ip
 * (default Demo), lets it run for -Dseconds, shows the tab -Dshow (control1, control2, keyboard,
 * memory, layout) or the loco menu (menu), and saves a picture of its window as target/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Launch.start(System.getProperty("cs2_ip", "Demo"));
        Launch.run(1000L * Integer.getInteger("seconds", 3));
        String show = System.getProperty("show", "");
        if (show.compareTo("menu") == 0) activity.showSideMenu(1);
        else if (show.length() > 0) activity.tabHost.setCurrentTabByTag(show);
        Launch.run(500);
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
