/*
 * Keeps a list of download tasks and runs at most one background worker that starts pending tasks.
 * A task is built from a key, URL and icons, appended to tasks, and then the worker is started if
 * none is running. The worker starts pending tasks one per pass while config.activeCount is below
 * maxThreads. The single config built in the constructor is passed to every DownloadTask, and
 * updateConfig changes it in place. getTaskField and setTaskField map string keys to task fields.
 */
package com.download.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.app.bridge.BitmapLoader;
import com.app.bridge.CommonUtils;
import com.app.bridge.FileUtils;
import com.iapp.qwertyuiopasdfghjklz.R;
import com.luckycat.utils.u620;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class FileCache {
	private CacheConfig config = null;	//默认配置
	private Context context = null;	//上下文

	public ArrayList<DownloadTask> tasks = new ArrayList<DownloadTask>();
	private volatile boolean running = true;

	/**
	 * A separator is always appended here, even if the path already ends in one; updateConfig only
	 * adds it when missing.
	 */
	public FileCache(Context context, String cacheDir, String storeDir, int maxThreads, int chunkCount, int readRetries, int timeoutMillis, boolean notifyEnabled) {
		config = new CacheConfig();
		config.cacheDir = cacheDir + File.separator;
		config.storageDir = storeDir + File.separator;

		config.maxThreads = maxThreads;
		config.chunkCount = chunkCount;
		config.readRetries = readRetries;
		config.timeoutMillis = timeoutMillis;
		config.notifyEnabled = notifyEnabled;

		config.context = context;	
		this.context = context;

		initDirs();
	}

	/**
	 * Bitmaps and Integers pass through unchanged. Strings with one of the constant prefixes are
	 * loaded as bitmaps, with or without the context, and a string matching the constant pattern
	 * is parsed as an int. Anything else gives null.
	 */
	private Object resolveSource(Object source) {
		if (source instanceof Bitmap) {
			return source;
		}
		if (source instanceof Integer) {
			return source;
		}

		String path = String.valueOf(source);
		if (path.startsWith(u620.֏("3D42FA79B5A3801D"))) {
			return BitmapLoader.loadWithContext(context, FileUtils.resolvePath(context, path));
		}
		if (path.startsWith(u620.֏("0BED81DA82048FEC")) || path.startsWith(u620.֏("25AD55417638C673"))) {
			return BitmapLoader.load(FileUtils.resolvePath(context, path));
		}
		if (path.matches(u620.֏("CB617673C4DCC421"))) {
			return Integer.parseInt(path);
		}

		return null;
	}

	private void initDirs() {
		FileUtils.createDirs(config.cacheDir, true);
		FileUtils.createDirs(config.storageDir, true);
		// running starts out true, and clearing it here is what lets the first createTask start
		// the worker.
		running = false;
	}

	public DownloadTask addTask(String key, String url, Object filePathOrObject) {
		return addTaskWithIcon(key, url, url, filePathOrObject);
	}

	/**
	 * The icon is chosen from the URL's suffix, and the first matching branch wins. With no match
	 * the generic object icon is used.
	 */
	public DownloadTask addTaskWithIcon(String key, String url, String appName, Object filePathOrObject) {
		int icon = R.mipmap.img_list_myu;
		if (url.endsWith(u620.֏("AC0724CBE3290B3E")) || url.endsWith(u620.֏("96134DB56D24C398")) || url.endsWith(u620.֏("D08DE30AE7666EB3"))) {
			icon = R.mipmap.img_list_zip;
		}else if (url.endsWith(u620.֏("58194AA0E8EA9C70"))) {
			icon = R.mipmap.img_list_mp3;
		}else if (url.endsWith(u620.֏("A5726958A5DBE69C"))) {
			icon = R.mipmap.img_list_mp4;
		}else if (url.endsWith(u620.֏("95FD80693CC94561"))) {
			icon = R.mipmap.img_list_xml;
		}else if (url.endsWith(u620.֏("45D3DFF5BABF49D7"))) {
			icon = R.mipmap.img_list_txt;
		}else if (url.endsWith(u620.֏("25DC42E2C0660FBF")) || url.endsWith(u620.֏("E069D59FCFFD6B93"))) {
			icon = R.mipmap.img_list_myu;
		}else if (url.endsWith(u620.֏("FD4D2CEA1210EDC7"))) {
			icon = android.R.drawable.sym_def_app_icon;
		}else if (url.endsWith(u620.֏("9CAD793C31468D70"))) {
			icon = R.mipmap.img_list_myu;
		}else {
			icon = R.mipmap.img_list_object;
		}
		return createTask(key, config.storageDir, url, appName, icon, this.config.notifyEnabled, filePathOrObject);
	}

	public DownloadTask addTaskInDir(String filename, String url, String appName, Object smallIcon, Object largeIcon) {
		return createTask(filename, config.storageDir, url, appName, smallIcon, config.notifyEnabled, largeIcon);
	}

	/**
	 * Returns null when DownloadTask rejects the URL. In that case nothing is added and no worker
	 * is started.
	 */
	public DownloadTask createTask(String key, String folder, String url, String appName, Object smallIcon, boolean notifyEnabled, Object largeIcon) {
		if (key.contains(u620.֏("13F5298A1629D4BB"))) {
			key = key.replace(u620.֏("13F5298A1629D4BB"), u620.֏("AB350CD8EA642A46"));
		}
		String encodedKey = "";
		// A byte length different from the char length, in the platform charset, means some
		// characters need more than one byte. Only those characters are encoded with Uri.encode;
		// single-byte characters are kept as they are.
		int len = key.getBytes().length;
		if (len != key.length()) {
			String toStr = "";
			char[] charArray = key.toCharArray();
			for (char c : charArray) {
				toStr = String.valueOf(c);
				if (toStr.getBytes().length == 1) {
					encodedKey += c;
				} else {
					encodedKey += Uri.encode(toStr);
				}
			}
		} else {
			encodedKey = key;
		}

		String fileName = encodedKey;
		folder = folder.replace('\\', '/');
		if (!folder.endsWith(u620.֏("EE5BAA698F3D9ED8")) ) {
			folder += File.separator;
		}

		FileUtils.createDirs(folder, true);

		// The hash is taken from the lower-cased name, so keys that differ only in case get the
		// same hash.
		String hash = CommonUtils.md5OfString(fileName.toLowerCase());
		DownloadTask task = null;
		try {
			task = new DownloadTask(config, 0, url, folder, fileName, hash, largeIcon, appName, resolveSource(smallIcon), notifyEnabled);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (task != null) {
			synchronized (tasks) {
				tasks.add(task);
				// type records the task's index in tasks and is set under the same lock as the
				// add.
				task.type = tasks.size() - 1;
			}
			startWorkers();
		}
		return task;
	}

	/**
	 * Returns null for an unknown key; numeric and boolean fields come back boxed.
	 */
	public Object getTaskField(DownloadTask task, String key) {
		if (key.equals(u620.֏("67B8FB04D0231D40"))) {
			return task.type;
		}
		if (key.equals(u620.֏("B229ED622E047D6E"))) {
			return task.url;
		}
		if (key.equals(u620.֏("2D7044B4BEE33E1FE7D5874E93241EB7"))) {
			return task.filePath;
		}
		if (key.equals(u620.֏("54A6545DCF20D0D5"))) {
			return task.folder;
		}
		if (key.equals(u620.֏("A1309BC6807936FD"))) {
			return task.directory;
		}
		if (key.equals(u620.֏("E9F6C47FD28CD9F9AFFBB4379E9503EB"))) {
			return task.fileName;
		}
		if (key.equals(u620.֏("9F4F9175939EFBA4AB54DCD0A9354D42"))) {
			return task.totalLength;
		}
		if (key.equals(u620.֏("389D85730B4D015E4CCB1762A589B8C4"))) {
			return task.downloaded;
		}
		if (key.equals(u620.֏("FC04302AA8FB84AF77A11F305B27ED1C"))) {
			return task.speed;
		}
		if (key.equals(u620.֏("FC04302AA8FB84AF7EC8DE76D40A791572F0FCAB0D6BBCEF"))) {
			return task.progress;
		}
		if (key.equals(u620.֏("A4F49A9C9BB8B2E6"))) {
			return task.status;
		}
		if (key.equals(u620.֏("DD3CA5DEE18C784F3C5FD58D332970AE8B0A5E2F69BCB702"))) {
			return task.notifyEnabled;
		}
		if (key.equals(u620.֏("431B6D6415DC6129"))) {
			return task.largeIcon;
		}
		if (key.equals(u620.֏("A52BB0E97D20595C"))) {
			return task.appName;
		}
		if (key.equals(u620.֏("F4BB8A90D7DF0C44"))) {
			return task.smallIcon;
		}
		return null;
	}

	/**
	 * At most one worker thread runs, guarded by running. It exits and clears running once no
	 * pending task is left, so the next createTask starts a new one. Both look at tasks and
	 * running under the lock of tasks, so no task is added between the last look and the exit.
	 */
	public void startWorkers() {
		synchronized (tasks) {
			if (running) {
				return;
			}

			running = true;
		}
		new Thread() {
			@Override
			public void run() {
				// While activeCount is at maxThreads the loop keeps re-reading it without taking
				// the lock, until it drops.
				while (running) {
					if (config.activeCount < config.maxThreads) {
						synchronized (tasks) {
							boolean idle = true;

							// start at most one pending task per pass, then re-check the limit
							for (DownloadTask task : tasks) {
								if (task.status == 0 && !task.stopped) {
									// status is set to 1 under the lock before start2, so later
									// passes do not pick the same task again.
									task.status = 1;
									task.start2();
									idle = false;
									break;
								}
							}

							if (idle) {
								running = false;
								return;
							}
						}
					}
				}
			}
		}.start();
	}

	/**
	 * A status value must print as an integer, or parseInt throws. The notify flag becomes true
	 * only for a value equal to Boolean.TRUE. Setting appName also rebuilds notificationTitle, and
	 * unknown keys are ignored.
	 */
	public void setTaskField(DownloadTask task, String key, Object value) {
		if (key.equals(u620.֏("A4F49A9C9BB8B2E6"))) {
			task.setStatus(Integer.parseInt(String.valueOf(value)));
			return;
		}
		if (key.equals(u620.֏("DD3CA5DEE18C784F3C5FD58D332970AE8B0A5E2F69BCB702"))) {
			task.notifyEnabled = value.equals(true);
			return;
		}
		if (key.equals(u620.֏("431B6D6415DC6129"))) {
			task.largeIcon = value;
			return;
		}
		if (key.equals(u620.֏("A52BB0E97D20595C"))) {
			task.appName = String.valueOf(value);
			task.notificationTitle = u620.֏("30437CD70E1EB309") + task.appName + u620.֏("D620F0AB41A79BD43CDF56DD0C05524D");
			return;
		}
		if (key.equals(u620.֏("F4BB8A90D7DF0C44"))) {
			task.smallIcon = resolveSource(value);
			return;
		}
	}

	/**
	 * Backslashes become '/', and a separator is added only when missing. Because config is
	 * changed in place, later tasks and the worker's maxThreads check see the new values.
	 */
	public void updateConfig(String cacheDir, String storageDir, int maxThreads, int chunkCount, int readRetries, int timeoutMillis, boolean notifyEnabled) {
		cacheDir = cacheDir.replace('\\', '/');
		if (!cacheDir.endsWith(u620.֏("EE5BAA698F3D9ED8"))) {
			cacheDir += File.separator;
		}

		storageDir = storageDir.replace('\\', '/');
		if (!storageDir.endsWith(u620.֏("EE5BAA698F3D9ED8"))) {
			storageDir += File.separator;
		}

		config.cacheDir = cacheDir;
		config.storageDir = storageDir;

		FileUtils.createDirs(cacheDir, true);
		FileUtils.createDirs(storageDir, true);

		config.maxThreads = maxThreads;
		config.chunkCount = chunkCount;
		config.readRetries = readRetries;
		config.timeoutMillis = timeoutMillis;
		config.notifyEnabled = notifyEnabled;
	}
}
