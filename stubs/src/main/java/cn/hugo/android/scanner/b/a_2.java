package cn.hugo.android.scanner.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the scanner library's image loader: the bitmap decoded from an image file.
 */
public class a_2 {
    public static Bitmap a(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
