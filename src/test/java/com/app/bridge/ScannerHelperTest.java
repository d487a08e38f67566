/*
 * Runs ScannerHelper under Robolectric against a real activity. A QR code it encodes must decode
 * back, from a bitmap and from a PNG file, and a blank bitmap must give null. Starting a scan must
 * launch CaptureActivity for a result, with either the default request code or the given one. A
 * last test checks that the DownList screen can be created and stays open.
 */
package com.app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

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

	/**
	 * Built and set up for each test instance; the same activity is passed as both constructor
	 * arguments.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ScannerHelper scanner = new ScannerHelper(activity, activity);

	@Test
	public void encodeQrBitmapIsReadBackByDecodeBitmap() {
		Bitmap code = scanner.encodeQrBitmap("HELLO 123", 240);
		// The size argument becomes the bitmap's width, here 240 pixels.
		assertEquals(240, code.getWidth());
		assertEquals("HELLO 123", scanner.decodeBitmap(code).getText());
	}

	@Test
	public void decodeFileReadsTheQrTextFromAPng() throws Exception {
		File png = tmp.newFile("code.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless and ignores the quality of 100, so the file holds exactly the encoded
		// pixels.
		scanner.encodeQrBitmap("from a file", 200).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		assertEquals("from a file", scanner.decodeFile(png.getPath()).getText());
	}

	@Test
	public void aBitmapWithNoCodeGivesNull() {
		Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// Opaque white everywhere, so no code can be found.
		blank.eraseColor(0xffffffff);
		assertNull(scanner.decodeBitmap(blank));
	}

	@Test
	public void startScanOpensTheScanScreenForAResult() {
		scanner.startScan();
		// Each getNextStartedActivityForResult call takes one recorded start, so reading right
		// after each launch pairs them in order.
		IntentForResult first = shadowOf(activity).getNextStartedActivityForResult();
		scanner.startScanForResult(7);
		IntentForResult second = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), first.intent.getComponent().getClassName());
		// startScan with no argument uses request code 1102.
		assertEquals(1102, first.requestCode);
		assertEquals(CaptureActivity.class.getName(), second.intent.getComponent().getClassName());
		assertEquals(7, second.requestCode);
	}

	@Test
	public void theDownloadsScreenOpens() {
		assertFalse(Robolectric.buildActivity(DownList.class).setup().get().isFinishing());
	}
}
