/*
 * Installs one shared uncaught-exception handler that writes each crash's thread name and stack
 * trace to crash-<millis>.log in the app's files directory. It then passes the exception to the
 * handler that was the default before. setCustomCrashHanler must run before any crash, because
 * uncaughtException reads the stored context.
 */
package com.crash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes every uncaught exception to a file in the app's files, then hands it on to the handler
 * that was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler mInstance;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	public static synchronized CrashHandler getInstance() {
		if (mInstance == null) {
			mInstance = new CrashHandler();
		}
		return mInstance;
	}

	public void setCustomCrashHanler(Context context) {
		// The application context is kept instead of the caller's, so a passed activity is not
		// held after it ends.
		mContext = context.getApplicationContext();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Skipping when this handler is already installed stops a second call from saving itself
		// as the previous handler and then calling itself.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		File file = new File(mContext.getFilesDir(), "crash-" + System.currentTimeMillis() + ".log");
		try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
			out.println("thread: " + thread.getName());
			ex.printStackTrace(out);
		} catch (IOException e) {
			Log.e("CrashHandler", "crash not written", e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
