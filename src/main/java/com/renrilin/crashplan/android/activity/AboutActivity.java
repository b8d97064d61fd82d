package com.renrilin.crashplan.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.util.Utils;

import java.util.Calendar;

public class AboutActivity extends Activity {

	private String	TAG	= this.getClass().getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A re-created instance is asked to finish instead of being restored, though the rest of
		// onCreate still runs before it closes.
		if (savedInstanceState != null) {
			finish();
		}
		setContentView(R.layout.activity_about);

		String versionName = AppConfig.getInstance().getAppVersion();

		CrashPlanApplication cpa = (CrashPlanApplication) getApplicationContext();

		// Set strings and typeface values on the about text views.
		Utils.setTypeface(this, R.id.about_version, cpa.lightTypeface);
		Utils.setTypeface(this, R.id.about_version_text, cpa.boldTypeface).setText(versionName);
		TextView eulaText = Utils.setTypeface(this, R.id.about_eula, cpa.boldTypeface);
		eulaText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the EULA address from resources in whatever app handles ACTION_VIEW, such
				// as a browser.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.eula_url))));
			}
		});
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String copyright = getString(R.string.copyright, year);
		Utils.setTypeface(this, R.id.about_copyright, cpa.boldTypeface).setText(copyright);
		Utils.setTypeface(this, R.id.about_rights, cpa.boldTypeface);

	}
}
