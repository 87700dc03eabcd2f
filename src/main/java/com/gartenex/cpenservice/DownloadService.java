/*
 * Copies the resource at the url extra into outputName under a subdirectory of external storage,
 * reading 4096 bytes at a time on the IntentService worker thread. While copying, it sends whole
 * percentages of the content length to the caller's ResultReceiver, each tagged with the caller's
 * type extra.
 */
package com.gartenex.cpenservice;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads url to external storage and reports the progress in percent to the receiver.
 */
public class DownloadService extends IntentService {
	public static final int UPDATE_PROGRESS = 8344;
	private static final String LOG_TAG = "DownloadService";

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String urlToDownload = intent.getStringExtra("url");
		int type = intent.getIntExtra("type", 0);
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
		// The subdirectory extra is joined to the storage path as plain text, so it needs its own
		// leading separator, as in "/dl/". A directory that cannot be made shows up later as an
		// IOException when the output file is opened.
		File dir = new File(Environment.getExternalStorageDirectory() + intent.getStringExtra("subDirectoryOnSdCard"));
		dir.mkdirs();
		try {
			URLConnection connection = new URL(urlToDownload).openConnection();
			int fileLength = connection.getContentLength();
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(new File(dir, intent.getStringExtra("outputName")));
			byte[] data = new byte[4096];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
				total += count;
				// getContentLength gives -1 when the size is unknown, and then no intermediate
				// reports are sent. total is a long, so total * 100 cannot overflow; for example,
				// 4096 of 10000 bytes gives 40.
				if (fileLength > 0 && total < fileLength) { // 100 is sent once, after the loop
					sendProgress(receiver, (int) (total * 100 / fileLength), type);
				}
			}
			output.close();
			input.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, e.toString());
		}
		sendProgress(receiver, 100, type);
	}

	private void sendProgress(ResultReceiver receiver, int progress, int type) {
		Bundle resultData = new Bundle();
		resultData.putInt("progress", progress);
		resultData.putInt("type", type);
		receiver.send(UPDATE_PROGRESS, resultData);
	}
}
