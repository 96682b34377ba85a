package com.calnovex.driver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Opened by SplashScreenActivity when the server's version differs from this one: Update opens
 * the app's store page, Close leaves.
 */
public class UpdateAppActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_app);
		findViewById(R.id.btUpdate).setOnClickListener(this);
		findViewById(R.id.btClose).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btUpdate) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + getPackageName())));
		} else {
			finish();
		}
	}
}
