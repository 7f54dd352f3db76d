/*
 * Caches poster ads and shows one of them. prepareAds wipes the ads/posters cache directory and
 * starts one asynchronous download for each entry of type "poster". Each file is named by the MD5
 * hex of its URL. showAds later picks a random file from that directory and shows it in an
 * AdsDialog on the UI thread. Dismissal reports true, and setup errors report null with the
 * exception.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTVAds
{
	private static final String TAG = RTVAds.class.getSimpleName();

	private final RTVGameApi gameApi;

	public RTVAds(RTVGameApi gameApi)
	{
		this.gameApi = gameApi;
	}

	public void showAds(final Querier querier, final Callback callback)
	{
		try
		{

			// The querier's "context" must be an Activity, because it is cast below to post work
			// to the UI thread.
			final Context context = (Context) querier.query("context");

			final File posterDir = new File(context.getCacheDir(), "/ads/posters/");
			// If the directory does not exist, listFiles returns null. If it is empty, the index
			// below is out of range. Either case throws and ends in the catch, which reports null
			// with the exception.
			final File[] posters = posterDir.listFiles();

			// Math.random() is in [0, 1), so the truncated product runs from 0 to length - 1. For
			// example, with 3 files, 0.7 * 3 = 2.1 gives index 2.
			final File poster = posters[(int) (Math.random() * posters.length)];

			((Activity) context).runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AdsDialog dialog = new AdsDialog(context, poster);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							// Fires after any dismissal, including a cancel, since cancelling also
							// dismisses the dialog.
							callback.done(true, null);
						}
					});
					dialog.show();
				}
			});
		}
		catch (Exception e)
		{
			callback.done(null, e);
		}
	}

	//prepare ========================================================

	public static void prepareAds(Context ctx, JSONArray ads)
	{
		// Old posters are removed before the new list is fetched, so the cache holds only files
		// from the latest ad list.
		File posterDir = new File(ctx.getCacheDir(), "/ads/posters/");
		if (posterDir.exists())
		{
			// a directory can only be deleted once it is empty
			File[] oldPosters = posterDir.listFiles();
			if (oldPosters != null)
			{
				for (File oldPoster : oldPosters)
				{
					oldPoster.delete();
				}
			}
			posterDir.delete();
		}

		// Each entry must be a JSON object. A non-object entry yields null and throws inside
		// prepareAdsEach, which stops the loop.
		for (int i = 0; i < ads.length(); i++)
		{
			prepareAdsEach(ctx, ads.optJSONObject(i));
		}
	}

	private static void prepareAdsEach(Context ctx, JSONObject ads)
	{
		String type = ads.optString("type");
		// Only "poster" entries are fetched, and other types are skipped.
		if ("poster".equals(type))
		{
			prepareAdsEachPoster(ctx, ads.optString("url"));
		}
	}

	private static void prepareAdsEachPoster(Context ctx, String url)
	{
		final File posterDir = new File(ctx.getCacheDir(), "/ads/posters/");
		// Naming the file by the URL's hash maps the same URL to the same file, so a repeated URL
		// overwrites rather than duplicates.
		final File poster = new File(posterDir, getMD5(url));

		if (!posterDir.exists())
		{
			// Recreates the directory that prepareAds deleted.
			posterDir.mkdirs();
		}

		// The download runs asynchronously, so prepareAds returns before any file exists, and a
		// showAds call made in between can find fewer files or none. The listener only logs
		// completion. Errors and warnings are ignored.
		FileDownloader.getImpl().create(url).setPath(poster.getAbsolutePath()).setListener(new FileDownloadListener()
		{
			@Override
			protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes)
			{

			}

			@Override
			protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes)
			{

			}

			@Override
			protected void completed(BaseDownloadTask task)
			{
				Log.d(TAG, "ads ready: " + task);
			}

			@Override
			protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes)
			{

			}

			@Override
			protected void error(BaseDownloadTask task, Throwable e)
			{

			}

			@Override
			protected void warn(BaseDownloadTask task)
			{

			}
		}).start();
	}

	public static String getMD5(String str)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset.
			md.update(str.getBytes());
			// Signum 1 reads the digest as a positive number. toString(16) drops leading zeros, so
			// a name can be shorter than 32 hex digits.
			return new BigInteger(1, md.digest()).toString(16);
		}
		catch (Exception e)
		{
			throw new RuntimeException("MD5加密出现错误");
		}
	}
}
