/*
 * Hosts a ViewPager whose adapter reports exactly one page, a LayoutTwo created with this activity
 * as its OnDataPass receiver. Values the page passes back are only written to the debug log.
 */
package com.gartenex.cpenwizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

/**
 * The first-run wizard: a pager showing the wizard pages.
 */
public class ViewPagerStyle1Activity extends FragmentActivity implements LayoutTwo.OnDataPass {
	private static final String LOG_TAG = "ViewPagerStyle1Activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cpenwizard_main);
		ViewPager pager = (ViewPager) findViewById(R.id.viewPager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// The position is not used, so with getCount at 1 the single page is always a new
				// LayoutTwo.
				return LayoutTwo.newInstance(ViewPagerStyle1Activity.this);
			}

			@Override
			public int getCount() {
				return 1;
			}
		});
	}

	public void onDataPass(int data) {
		Log.d(LOG_TAG, "onDataPass: " + data);
	}

	public void onDataPass(String data) {
		Log.d(LOG_TAG, "onDataPass: " + data);
	}
}
