package com.app.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/**
	 * Makes the folder, with its missing parents when withParents is set.
	 */
	public static boolean createDirs(String dir, boolean withParents) {
		File f = new File(dir);
		return withParents ? f.mkdirs() : f.mkdir();
	}

	/**
	 * Makes the folders that will hold the file at path, or the folder path itself when
	 * isDirectory is set.
	 */
	public static void preparePath(String path, boolean isDirectory) {
		File f = new File(path);
		File dir = isDirectory ? f : f.getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
	}

	/**
	 * A relative path lies under the app's files folder.
	 */
	public static String resolvePath(Context context, String path) {
		if (new File(path).isAbsolute()) {
			return path;
		}
		return new File(context.getFilesDir(), path).getPath();
	}

	/**
	 * Opens the file with the app that views its type.
	 */
	public static void openFile(Context context, String path) {
		File file = new File(path);
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void writeBytes(String path, byte[] data) {
		preparePath(path, false);
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The whole file, or null when it can't be read.
	 */
	public static byte[] readBytes(File file) {
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n == -1) {
					break;
				}
				read += n;
			}
			in.close();
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
