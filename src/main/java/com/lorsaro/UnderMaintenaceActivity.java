/*
 * Shows only the under-maintenance layout and has no logic of its own.
 */
package com.lorsaro;

import android.app.Activity;
import android.os.Bundle;

public class UnderMaintenaceActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.under_maintenance);
	}
}
