package com.example.android.hess_sounds_unit_v2r5mx;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;

public class hess_unit_about_activity extends ActionBarActivity {
	private Toolbar	 toolbar;

	/**
	 * Set up the about page
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hess_unit_about_page);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Support Action Bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/*
	 * Enable the supporting action bar up navigation function
	 */
	@Override
	public boolean onSupportNavigateUp(){
		finish();
		return true;
	}
}
