package com.app.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

	/**
	 * The bitmap decoded from the file, or null.
	 */
	public static Bitmap load(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * The bitmap decoded from the file opened through the context's content resolver, or null.
	 */
	public static Bitmap loadWithContext(Context context, String path) {
		try {
			InputStream in = context.getContentResolver().openInputStream(Uri.fromFile(new File(path)));
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
