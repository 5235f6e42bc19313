/*
 * Shows toast messages from any thread. Each call starts a thread that only posts the work to a
 * main-looper handler. One Toast is shared, so a new message replaces the text of the current
 * toast instead of queueing another.
 */
package com.ixreno.leddisplay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
	/**
	 * Bound to the main looper, so posted runnables run on the UI thread.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Created with the Context of the first call, then reused by every later call.
	 */
	static Toast toast = null;
	static Object synObj = new Object();

	public static void showMessage(final Context act, final String msg)
	{
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	public static void showMessage(final Context act, final int msg)
	{
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	public static void showMessage(final Context act, final String msg,
			final int len)
	{
		new Thread(new Runnable() {
			public void run()
			{
				handler.post(new Runnable() {
					public void run()
					{
						synchronized (synObj)
						{
							// Reusing the existing toast updates its text and duration in place.
							if (toast != null)
							{
								toast.setText(msg);
								toast.setDuration(len);
							}
							else
							{
								toast = Toast.makeText(act, msg, len);
							}
							toast.show();
						}
					}
				});
			}
		}).start();
	}

	public static void showMessage(final Context act, final int msg,
			final int len)
	{
		new Thread(new Runnable() {
			public void run()
			{
				handler.post(new Runnable() {
					public void run()
					{
						synchronized (synObj)
						{
							if (toast != null)
							{
								toast.setText(msg);
								toast.setDuration(len);
							}
							else
							{
								toast = Toast.makeText(act, msg, len);
							}
							toast.show();
						}
					}
				});
			}
		}).start();
	}
}
