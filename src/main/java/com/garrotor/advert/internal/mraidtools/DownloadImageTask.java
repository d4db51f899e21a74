/*
 * Downloads one URL to a new file inside a destination directory as an AsyncTask and reports
 * through DownloadImageTaskListener. doInBackground streams the response into the file chosen by
 * resolveFile and publishes ProgressUpdate objects, which AsyncTask delivers to onProgressUpdate
 * on the main thread. onPostExecute then reports the saved path, or the url when the download
 * returned null.
 */
package com.garrotor.advert.internal.mraidtools;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garrotor.advert.internal.ConnectionHelper;
import com.garrotor.advert.internal.ConnectionHelper.ConnectionParams;
import com.garrotor.advert.internal.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Random;

public class DownloadImageTask extends AsyncTask<Void, ProgressUpdate, String> {

	public interface DownloadImageTaskListener {

		/**
		 * Called when download-image task fails
		 */
		void failed(String url);

		/**
		 * Called on each update
		 */
		void progressUpdate(ProgressUpdate update);

		/**
		 * Called when the download succeeds
		 * 
		 * @param fileName path of the downloaded file
		 */
		void successful(String fileName);
	}

	private final DownloadImageTaskListener listener;
	private final String url;
	private final File destination;

	@Override
	protected void onProgressUpdate(ProgressUpdate... values) {
		notifyProgress(values);
	}

	@Override
	protected void onPostExecute(String result) {
		notifyResult(result);
	}

	public DownloadImageTask(String url, File destination, DownloadImageTaskListener listener) {
		this.url = url;
		this.destination = destination;
		this.listener = listener;
	}

	/**
	 * IllegalState, IllegalArgument and IO exceptions are swallowed so the method ends at return
	 * null, which notifyResult turns into failed(url). Streams and connection are closed in
	 * finally on both paths.
	 */
	protected String download(Void... params) {
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = ConnectionHelper.createGetConnection(url, new ConnectionParams());
			// -1 means length unknown; it stays -1 when Content-Length is absent, empty or not a
			// number.
			double total = -1;
			in = connection.getInputStream();
			String host = connection.getURL().getHost();
			String lenstr = ConnectionHelper.getHeaderField(connection, "Content-Length");
			if (!TextUtils.isEmpty(lenstr)) {
				try {
					total = Double.parseDouble(lenstr);
				} catch (NumberFormatException e) {
				}
			}
			File dest = resolveFile(connection);
			// The first update has current 0 for a known length and -1 otherwise, which the
			// handler shows as indeterminate.
			publishProgress(new ProgressUpdate(total, total == -1 ? -1 : 0, host, dest.getName()));

			long lastUpdate = System.currentTimeMillis();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(dest);
				byte[] buf = new byte[4 * 1024];
				double current = 0;

				int len = in.read(buf);
				while (len >= 0) {
					current += len;
					out.write(buf, 0, len);
					long now = System.currentTimeMillis();
					// Progress is published at most once per 300 ms, so a quick download may
					// produce only the first update.
					if (now - lastUpdate > 300) { // not so often
						publishProgress(new ProgressUpdate(total, current, host, dest.getName()));
						lastUpdate = now;
					}

					len = in.read(buf);
				}

				return dest.toString();
			} finally {
				if (out != null) {
					out.close();
				}
			}
		} catch (IllegalStateException e) {
		} catch (IllegalArgumentException e) {
		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.logDebug("DownloadImageTask - cannot close input stream.");
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	/**
	 * Takes the name from the URL's last path element, e.g. ".../photos/cat.png" gives "cat" and
	 * ".png". An empty name becomes "image", and a name whose only dot is first, such as ".png",
	 * is kept whole with no extension.
	 */
	private File resolveFile(HttpURLConnection connection) {
		String fname = "";
		String ustr = connection.getURL().toString();
		if (ustr != null) {
			fname = new File(ustr).getName();
		}
		if (fname.equals("")) {
			fname = "image";
		}

		String ext;
		int i = fname.lastIndexOf('.');
		if (i > 0) {
			ext = fname.substring(i);
			fname = fname.substring(0, i);
		} else {
			ext = "";
		}

		// The first "image/x" part of Content-Type replaces the extension, e.g. "image/jpeg" turns
		// "cat.png" into "cat.jpeg"; other types leave it unchanged.
		String conttype = ConnectionHelper.getHeaderField(connection, "Content-Type");
		if (!TextUtils.isEmpty(conttype)) {
			String[] parts = conttype.split(";");
			for (String p : parts) {
				String[] subp = p.split("/");
				if (subp.length == 2 && subp[0].equals("image")) {
					String extt = "." + subp[1];
					if (!ext.equals(extt)) {
						ext = extt; // try to fix extension
					}
					break;
				}
			}
		}

		// Existing files get numbered names, cat.jpeg then cat-1.jpeg up to cat-19.jpeg, then
		// cat-20-xxxxx.jpeg with a random five-letter suffix, looping until a name is free.
		int cnt = 1;
		File f = new File(destination, fname + ext);
		while (f.exists()) {
			if (cnt < 20) {
				f = new File(destination, fname + "-" + cnt + ext);
			} else {
				f = new File(destination, fname + "-" + cnt + "-" + randomSuffix() + ext);
			}
			cnt++;
		}

		return f;
	}

	/**
	 * Letters run from 'a' to 't' because nextInt(20) returns 0 to 19.
	 */
	private String randomSuffix() {
		StringBuilder sb = new StringBuilder();
		Random r = new Random();
		for (int i = 0; i < 5; i++) {
			sb.append((char) ('a' + r.nextInt(20)));
		}
		return sb.toString();
	}

	protected void notifyProgress(ProgressUpdate... updates) {
		// Only the first value is forwarded; each publishProgress call here passes exactly one
		// update.
		listener.progressUpdate(updates[0]);
	}

	protected void notifyResult(String result) {
		super.onPostExecute(result);
		// A cancelled task reports nothing, so the listener gets neither callback.
		if (!isCancelled()) {
			if (result != null) {
				listener.successful(result);
			} else {
				listener.failed(url);
			}
		}
	}

	@Override
	protected String doInBackground(Void... params) {
		return download(params);
	}
}
