package com.jaltatec.sportsapk.biz;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.ProgressDialog;

/**
 * Downloads the update package into the app's external cache folder, showing the progress in the
 * given dialog.
 */
public class DownLoadManager {
	private static final String FILE_NAME = "updata.apk";

	/**
	 * Blocks on network I/O, so it must run off the main thread. The dialog's maximum is the
	 * content length; progress is the number of bytes read so far.
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		pd.setMax(conn.getContentLength());
		File file = new File(pd.getContext().getExternalCacheDir(), FILE_NAME);
		InputStream is = conn.getInputStream();
		OutputStream os = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[1024];
			int total = 0;
			for (int len; (len = is.read(buffer)) != -1; ) {
				os.write(buffer, 0, len);
				total += len;
				pd.setProgress(total);
			}
		} finally {
			os.close();
			is.close();
		}
		return file;
	}
}
