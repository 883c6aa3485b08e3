package com.ixvatra.pai;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry: opens the camera screen and finishes.
 */
public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, SnapActivity.class));
		finish();
	}
}
