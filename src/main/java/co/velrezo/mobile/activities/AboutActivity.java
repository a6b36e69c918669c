package co.velrezo.mobile.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.velrezo.cms_common.logcat.Log;
import co.velrezo.mobile.R;
import co.velrezo.mobile.data.PDASettings;

/**
 * Shows the installed version of the app and the company the driver works for.
 */
public class AboutActivity extends AppCompatActivity {

    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.about_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_gradent_actionbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_logo));

        TextView tvAboutVersion = (TextView) findViewById(R.id.tvAboutVersion);
        TextView tvAboutCompany = (TextView) findViewById(R.id.tvAboutCompany);
        tvAboutVersion.setText(getVersion());
        // The company name comes with the login settings; before a login it is empty.
        tvAboutCompany.setText(PDASettings.getMsCompanyName());
    }

    /**
     * Version name and code of the installed package, e.g. "2.4.1 (241)".
     */
    private String getVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersion()", e);
            return getString(R.string.about_version_unknown);
        }
    }
}
