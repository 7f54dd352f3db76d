/*
 * Shows a ControllerDialog built from the querier's context and translates its outcome for the
 * caller. An int[] result becomes a JSONArray of the same numbers, a cancel reports false, and
 * setup errors report null with the exception.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.content.Context;
import android.content.DialogInterface;

import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

import org.json.JSONArray;

public class RTVController
{
	private static final String TAG = RTVController.class.getSimpleName();

	private final RTVGameApi gameApi;

	public RTVController(RTVGameApi gameApi)
	{
		this.gameApi = gameApi;
	}

	public void showController(final Querier querier, final Callback callback)
	{
		try
		{
			final Context context = (Context) querier.query("context");

			final ControllerDialog dialog = new ControllerDialog(context, querier, new Callback()
			{
				@Override
				public <T> void done(T result, Exception e)
				{
					// For example, {2, 0, 1} becomes [2, 0, 1], and a null result gives an empty
					// array with the dialog's exception passed along.
					int[] ret = (int[]) result;
					JSONArray options = new JSONArray();
					for (int i = 0; ret != null && i < ret.length; i++)
					{
						options.put(ret[i]);
					}
					callback.done(options, e);
				}
			});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					callback.done(false, null);
				}
			});
			dialog.show();
		}
		catch (Exception e)
		{
			callback.done(null, e);
		}
	}
}
