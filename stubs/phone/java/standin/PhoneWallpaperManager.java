/*
 * The phone's wallpaper service (Robolectric 4.18.1's own WallpaperManager shadow needs SDK 36
 * classes on SDK 35): records clear() and setBitmap() and prints them. Registered in
 * src/test/resources/robolectric.properties. Part of stubs/, not of the app.
 */
package standin;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class PhoneWallpaperManager {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    @Implementation
    protected void clear() {
        record("clear");
    }

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        record("setBitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static void record(String call) {
        calls.add(call);
        System.out.println(">> WALLPAPER: " + call);
    }
}
