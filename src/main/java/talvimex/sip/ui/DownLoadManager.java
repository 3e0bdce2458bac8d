/*
 * Saves HTTP response bodies as files in a folder on external storage named by MyConfig, with ad
 * pictures in a subfolder, and decodes saved pictures back into Bitmaps. All three save methods
 * run through download, and only saveFile records the server's declared size in the shared static
 * length.
 */
package talvimex.sip.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import talvimex.sip.utils.MyConfig;

/**
 * Downloads pictures and sounds into the app's folder on external storage and reads them back.
 */
public class DownLoadManager {

	private static final String AD_FOLDER = "ADpicture";

	// 最近一次 saveFile 时服务器声明的文件大小
	public static long length = 0;

	/**
	 * Builds the folder and creates any missing directories on every call, reads included; a null
	 * sub gives the base folder.
	 */
	private static File getFolder(String sub) {
		File folder = new File(Environment.getExternalStorageDirectory(), MyConfig.getSDCardFolder());
		if (sub != null) {
			folder = new File(folder, sub);
		}
		folder.mkdirs();
		return folder;
	}

	/**
	 * Stores the body of url as file; false when the download fails.
	 */
	private static boolean download(String url, File file, boolean keepLength) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// A non-200 answer returns false before the file is opened, so an earlier file of that
			// name stays as it was.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			if (keepLength) {
				// Taken before the body is read; -1 when the server sends no length.
				length = conn.getContentLengthLong();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			// Removes the partial file when connecting, reading or writing throws.
			file.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static boolean saveBmpFile(String url, String name) {
		return download(url, new File(getFolder(null), name), false);
	}

	public static boolean saveADBmpFile(String url, String name) {
		return download(url, new File(getFolder(AD_FOLDER), name), false);
	}

	public static boolean saveFile(String url, String name) {
		return download(url, new File(getFolder(null), name), true);
	}

	public static Bitmap getBmpFile(String name) {
		return BitmapFactory.decodeFile(new File(getFolder(null), name).getAbsolutePath());
	}

	public static Bitmap getADBmpFile(String name) {
		return BitmapFactory.decodeFile(new File(getFolder(AD_FOLDER), name).getAbsolutePath());
	}
}
