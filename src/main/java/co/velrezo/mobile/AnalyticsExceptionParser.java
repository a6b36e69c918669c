/*
 * Builds a one-line crash description from a thread name, a throwable and its stack trace. It
 * writes the description to the app log and flushes the log before returning it.
 */
package co.velrezo.mobile;

import android.util.Log;

public class AnalyticsExceptionParser {

	private static final String TAG = "AnalyticsExceptionParser";

	/**
	 * Get description for throwable.
	 */
	public String getDescription(String threadName,	Throwable throwable) {
		String msg = "Thread: "+ threadName + ", Exception: "+throwable.toString()+", StackTrace: "+getStackTrace(throwable);
		LogToFile(msg);
		return msg;
	}

	private String getStackTrace(Throwable e) {
		return Log.getStackTraceString(e);
	}
	
	private void LogToFile(String message) {
		co.velrezo.cms_common.logcat.Log.e(TAG, "UnCaughtException Occurs.");
		co.velrezo.cms_common.logcat.Log.e(TAG, message);
		co.velrezo.cms_common.logcat.Log.flush();
	}
}
