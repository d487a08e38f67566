package com.iapp.app;

import android.app.Activity;

/**
 * The downloads screen that DownloadTask's notification opens.
 */
public class DownList extends Activity {
}
