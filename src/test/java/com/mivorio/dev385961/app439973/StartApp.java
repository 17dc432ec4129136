package com.mivorio.dev385961.app439973;

import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints what the main screen shows:
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
		System.out.println(main.getSupportActionBar().getTitle());
		ListAdapter pages = ((ListView) main.findViewById(R.id.page_list)).getAdapter();
		for (int i = 0; i < pages.getCount(); i++) {
			System.out.println("  " + pages.getItem(i));
		}
	}
}
