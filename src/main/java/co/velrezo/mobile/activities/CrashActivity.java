/*
 * Activity that runs only the default creation step and sets no content.
 */
package co.velrezo.mobile.activities;

import android.app.Activity;
import android.os.Bundle;

public class CrashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
