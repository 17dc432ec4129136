package com.mivorio.dev385961.app439973;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MivorioAboutActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);

		// Look for the toolbar and set it as the action bar for the given activity.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// When the layout has no toolbar, the action bar null check below covers themes that
		// supply none.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		} else {
			Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
		}

		// Set up the actionbar (i.e. Toolbar)
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayUseLogoEnabled(false);
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeButtonEnabled(true);
			// Formats the app name into the about title string.
			String aboutTitle = getString(R.string.about_dialog_title, getString(R.string.app_name));
			ab.setTitle(aboutTitle);
		}

		TextView app_version = (TextView) findViewById(R.id.app_version);
		if (app_version != null) {
			String v = AppInfo.getVersionName(this);
			// Html.fromHtml renders the markup held in the formatted resource string.
			app_version.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, v)));
		}

		TextView app_developer = (TextView) findViewById(R.id.app_developer);
		if (app_developer != null) {
			// LinkMovementMethod makes the anchor in the HTML respond to taps, since without it
			// the link is drawn but inert.
			app_developer.setMovementMethod(LinkMovementMethod.getInstance());
			app_developer.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b><a href=\"http://profiles.example/sample-developer\">Sample Apps</a></b>")));
			app_developer.setVisibility(View.VISIBLE);
		}

		TextView build_version = (TextView) findViewById(R.id.build_version);
		if (build_version != null) {
			String v = "5.1.1/457";
			build_version.setText(getString(R.string.about_dialog_build_version, v));
		}

		TextView copy = (TextView) findViewById(R.id.copyright);
		if (copy != null) {
			copy.setText(getString(R.string.about_dialog_copyright, "2018"));
		}

		View analytics = findViewById(R.id.analytics_notice);
		if (analytics != null) {
			int visibility = View.GONE;
			// The notice is visible if either Analytics or Telemetry reports enabled, and gone
			// otherwise.
			if (Analytics.isEnabled(this) || Telemetry.isEnabled()) {
				visibility = View.VISIBLE;
			}
			analytics.setVisibility(visibility);
		}

		// One listener is shared by the logo and the banner views.
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				try {
					// Load the mivorio home page in a browser
					StoreUtils.openUrl(v.getContext(), "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app");
				} catch (ActivityNotFoundException e) {
					// If no activity can handle the URL, a short toast is shown instead of letting
					// the exception escape.
					Toast.makeText(v.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
				}
			}
		};

		View mivorio_separator = findViewById(R.id.about_separator);
		if (mivorio_separator != null) {
			mivorio_separator.setVisibility(View.VISIBLE);
		}

		TextView describe_dialog = (TextView) findViewById(R.id.about_mivorio);
		if (describe_dialog != null) {
			describe_dialog.setMovementMethod(LinkMovementMethod.getInstance());
			describe_dialog.setText(Html.fromHtml(getString(R.string.about_dialog_mivorio_blurb, "<b><a href=\"http://profiles.example/sample-developer\">Mivorio</a></b>")));
		}

		View button = findViewById(R.id.mivorio_logo);
		if (button != null) {
			button.setOnClickListener(l);
		}

		button = findViewById(R.id.mivorio_banner);
		if (button != null) {
			button.setOnClickListener(l);
		}

		TextView custom_text = (TextView) findViewById(R.id.custom_text);
		if (custom_text != null) {
			// The custom text view is always hidden on this screen.
			custom_text.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home id is the up arrow enabled above, so tapping it closes this screen, and super
		// still gets the event.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		String name = "About " + getString(R.string.app_name);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onActivityStop in onStop, so each visible period is reported once.
		Analytics.onActivityStart(this, "About App");
	}


	@Override
	protected void onStop() {
		super.onStop();
		Analytics.onActivityStop(this);
	}

}
