package com.galvovel.izurvive.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galvovel.ginfo.pubg.R;

/**
 * Activity whose onCreate only inflates the attribution layout; it holds no state and handles no
 * events.
 */
public class AttributionActivity extends AppCompatActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.attribution_activity);
	}
	
}
