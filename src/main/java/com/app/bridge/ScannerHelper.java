/*
 * Turns text into a square QR code bitmap, reads barcode results back from a bitmap or an image
 * file, and opens the camera scan screen. Encoding goes through ZXing's MultiFormatWriter and is
 * painted into an ARGB bitmap. Decoding goes through BitmapDecoder, which is built with the stored
 * context. Scanning starts CaptureActivity from the stored activity, so the scan result comes back
 * to that activity's onActivityResult under the request code used.
 */
package com.app.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import cn.hugo.android.scanner.BitmapDecoder;
import cn.hugo.android.scanner.CaptureActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.luckycat.utils.u620;

import java.util.Hashtable;

public class ScannerHelper{
    private Activity activity=null;
   private Context context=null;
    public ScannerHelper(Context mContext,Activity act) {
        super();
        context=mContext;
	activity=act;
		}

	/**
	 * Encode the content to a square barcode bitmap
	 * 
	 * @param content
	 * @param widthPix
	 */
	public Bitmap encodeQrBitmap(String content,int widthPix) {
		// The character-set hint tells ZXing how to turn the content string into bytes before
		// encoding.
		Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, 
				u620.֏("B735AB8F94BD88CB"));
		BitMatrix matrix = null;
		try {
			// The same widthPix is passed as both width and height, so the matrix is square. If
			// encoding fails, the method returns null rather than a bitmap.
			matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, widthPix, hints);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		// Pixels are stored row by row at index y * width + x. For example, with width 200 the
		// module at x=5, y=2 lands at index 405.
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (matrix.get(x, y)) {
					// A set module becomes opaque black and an unset one opaque white, so the
					// bitmap has no transparent pixels.
					pixels[y * width + x] = 0xff000000;
				}else{
					pixels[y * width + x]=0xffffffff;
				}

			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels,0,width, 0, 0, width, height);
		return bitmap;
	}
	public Result decodeBitmap(Bitmap bitmap) {
	return new BitmapDecoder(context).decode(bitmap);
	}
	public Result decodeFile(String path) {
	// The file is loaded by BitmapLoader and then decoded exactly as in decodeBitmap.
	Bitmap bitmap = BitmapLoader.load(path);
	return new BitmapDecoder(context).decode(bitmap);
	}
		/**
	 * Open the scan window
	 */
	public void startScan() {
	Intent openCameraIntent = new Intent(context,
			CaptureActivity.class);
	// The request code is fixed at 1102. Use startScanForResult when the caller needs a different
	// code.
	activity.startActivityForResult(openCameraIntent, 1102);
        }
	 /**
	  * Open the scan window with the given request code
	  */

	 public void startScanForResult(int code) {
		 Intent openCameraIntent = new Intent(context,
				 CaptureActivity.class);
		 activity.startActivityForResult(openCameraIntent, code);
	 }

}
