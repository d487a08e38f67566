package com.app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.iapp.app.DownList;

import cn.hugo.android.scanner.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ScannerHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ScannerHelper scanner = new ScannerHelper(activity, activity);

	private static Bitmap qrBitmap(String text) throws Exception {
		BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		int[] pixels = new int[200 * 200];
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				pixels[y * 200 + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, 200, 0, 0, 200, 200);
		return bitmap;
	}

	@Test
	public void decodeBitmapReadsTheQrText() throws Exception {
		assertEquals("scan me", scanner.decodeBitmap(qrBitmap("scan me")).getText());
	}

	@Test
	public void encodeQrBitmapIsReadBack() {
		Bitmap code = scanner.encodeQrBitmap("HELLO 123", 240);
		assertEquals(240, code.getWidth());
		assertEquals("HELLO 123", scanner.decodeBitmap(code).getText());
	}

	@Test
	public void decodeFileReadsTheQrTextFromAPng() throws Exception {
		File png = tmp.newFile("code.png");
		FileOutputStream out = new FileOutputStream(png);
		qrBitmap("from a file").compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertEquals("from a file", scanner.decodeFile(png.getPath()).getText());
	}

	@Test
	public void aBitmapWithNoCodeGivesNull() {
		Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		blank.eraseColor(0xffffffff);
		assertNull(scanner.decodeBitmap(blank));
	}

	@Test
	public void startScanOpensTheScanScreenForAResult() {
		scanner.startScan();
		IntentForResult first = shadowOf(activity).getNextStartedActivityForResult();
		scanner.startScanForResult(7);
		IntentForResult second = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), first.intent.getComponent().getClassName());
		assertEquals(1102, first.requestCode);
		assertEquals(CaptureActivity.class.getName(), second.intent.getComponent().getClassName());
		assertEquals(7, second.requestCode);
	}

	@Test
	public void theDownloadsScreenOpens() {
		assertFalse(Robolectric.buildActivity(DownList.class).setup().get().isFinishing());
	}
}
