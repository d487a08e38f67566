package cn.hugo.android.scanner;

import android.app.Activity;

/**
 * Stand-in for the scanner library's camera scan screen (a device): a plain Activity that
 * ScannerHelper starts for a result.
 */
public class CaptureActivity extends Activity {
}
