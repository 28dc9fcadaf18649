/*
 * Downloads an APK from a URL into a file path taken from the intent, reports progress to a
 * ResultReceiver, and then registers the package in a list that a main-thread timer scans every
 * ten seconds. Each intent runs on the IntentService worker thread. An ADD_PACK intent only
 * registers the package. Any other intent downloads first, then either registers the package or,
 * for UPDATE_PACK, marks an existing entry as an APK. Once a registered package shows up in the
 * PackageManager, the timer sends START_APP with its guid, zone and isApk to the stored receiver
 * and launches the app once.
 */
package com.appnext.appnextsdk.welcome;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("WorldReadableFiles")
public class DownloadService extends IntentService {

	/**
	 * Result codes sent to the ResultReceiver; ADD_PACK and UPDATE_PACK are also values of the
	 * added_info extra, which decides how onHandleIntent treats an intent.
	 */
	public static final int INIT_PROGRESS = 8345;
	public static final int UPDATE_PROGRESS = 8344;
	public static final int START_APP = 8346;
	public static final int ADD_PACK = 8348;
	public static final int UPDATE_PACK = 8349;
	public static final int ERR = 8347;
	/**
	 * Created lazily by addPack, so it is null until the first registration; copy-on-write lets
	 * the main-thread scan iterate while the worker thread adds entries.
	 */
	private CopyOnWriteArrayList<Pack> packs;

	/**
	 * Main-looper handler, non-null only after the first addPack, which also starts the ten-second
	 * scan exactly once.
	 */
	private Handler mHandler;

	private class Pack {
		String pack;
		String guid;
		ResultReceiver receiver;
		/**
		 * Set when the package is first found installed, so START_APP and the launch happen a
		 * single time per entry.
		 */
		boolean started = false;
		String isApk;
		String zone;
	}

	public DownloadService() {
		super("DownloadService");
	}

	private boolean isExist(String pack) {
		if (packs != null) {
			for (Pack p : packs) {
				if (pack.equals(p.pack))
					return true;
			}
		}
		return false;
	}

	/**
	 * A package name already registered is ignored, so a repeat keeps the first guid, receiver and
	 * zone; synchronized so the existence check and the add happen as one step.
	 */
	public synchronized void addPack(String pack, String guid, ResultReceiver receiver, String isApk, String zone) {
		if (!isExist(pack)) {
			if (packs == null)
				packs = new CopyOnWriteArrayList<Pack>();

			Pack p = new Pack();
			p.guid = guid;
			p.pack = pack;
			p.receiver = receiver;
			p.isApk = isApk;
			p.zone = zone;

			packs.add(p);

			if (mHandler == null) {
				mHandler = new Handler(Looper.getMainLooper());
				mHandler.postDelayed(checkPackRunnable, 10000);
			}

			Log.v("AppnextSDK", "Package added: " + p.pack);

		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent.getIntExtra("added_info", 0) == ADD_PACK) {
			// No download happens for ADD_PACK, and the zone is stored as an empty string.
			addPack(intent.getStringExtra("package"), intent.getStringExtra("guid"), (ResultReceiver) intent.getParcelableExtra("receiver"), intent.getStringExtra("isApk"), "");
		}
		else {
			String url = intent.getStringExtra("url");
			ResultReceiver receiver = intent.getParcelableExtra("receiver");

			Bundle results = new Bundle();
			results.putInt("len", 70);
			receiver.send(INIT_PROGRESS, results);

			try {
				URL destinationUrl = new URL(url);
				URLConnection con = destinationUrl.openConnection();
				con.connect();

				int lengthOfFile = con.getContentLength();

				results = new Bundle();
				// Length is reported in KiB; getContentLength returns -1 when the server sends no
				// length, and -1/1024 is 0 in integer division.
				results.putInt("len", lengthOfFile/1024);
				receiver.send(INIT_PROGRESS, results);

				// A second stream is opened on the same URL; the connection used above only
				// supplies the length.
				InputStream input = new BufferedInputStream(destinationUrl.openStream());
				// create an empty world-readable file named after the package
				FileOutputStream writer = openFileOutput(intent.getStringExtra("package") + ".apk", Context.MODE_WORLD_READABLE);
				writer.write("".getBytes());
				writer.close();
				// The downloaded bytes go to the path in the location extra, not to the private
				// file created just above.
				OutputStream output = new FileOutputStream(intent.getStringExtra("location"));

				byte data[] = new byte[1024];
				long total = 0;
				int count;

				while ((count = input.read(data)) != -1) {
					total += count;
					// Progress is in whole KiB, for example 2500 bytes read gives p = 2; a message
					// is sent for every read.
					int p = (int) (total / 1024);

					results = new Bundle();
					results.putInt("progress", p);
					results.putInt("len",   lengthOfFile/1024);

					receiver.send(UPDATE_PROGRESS, results);

					output.write(data, 0, count);

				}

				output.flush();
				output.close();
				input.close();

			} catch (Exception e) {
				// On any failure the receiver gets ERR with an empty bundle, and the package is
				// neither registered nor updated.
				e.printStackTrace();

				results = new Bundle();
				receiver.send(ERR, results);
				stopSelf();
				return;
			}

			// Reached only after a successful download.
			if (intent.getIntExtra("added_info", 0) == UPDATE_PACK) {
				updatePack(intent.getStringExtra("package"));
			}
			else {
				addPack(intent.getStringExtra("package"), intent.getStringExtra("guid"), receiver, intent.getStringExtra("isApk"), intent.getStringExtra("zone"));
			}
		}
	}

	/**
	 * PackageManager throws NameNotFoundException for a package that is not installed, which maps
	 * to false.
	 */
	private boolean isPackageExists(String targetPackage) {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Marks the first matching entry as an APK; an unknown package is ignored, because updatePack
	 * never registers one.
	 */
	private void updatePack(String pack) {
		if (packs != null) {
			for (Pack p : packs) {
				if (pack.equals(p.pack)) {
					p.isApk = "1";
					return;
				}
			}
		}
	}

	private Runnable checkPackRunnable = new Runnable() {
		@Override
		public void run() {
			// packs is non-null here, because the handler that posts this runnable is only created
			// in addPack after the list exists.
			for (Pack p : packs) {
				if (!p.started && isPackageExists(p.pack)) {
					p.started = true;
					Bundle results = new Bundle();
					results.putString("guid", p.guid);
					results.putString("zone", p.zone);
					results.putString("isApk", p.isApk);
					p.receiver.send(START_APP, results);

					Intent launchIntent = getPackageManager().getLaunchIntentForPackage(p.pack);
					if (launchIntent != null) {
						startActivity(launchIntent);
					}
				}
			}

			// Reschedules itself every time it runs, so the scan keeps repeating every ten
			// seconds.
			mHandler.postDelayed(checkPackRunnable, 10000);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Lets a client bound through onBind get this instance and call addPack on it directly.
	 */
	public class LocalBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
}
