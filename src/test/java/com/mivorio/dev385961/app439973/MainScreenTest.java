/*
 * Checks the main activity against its PAGES table, with one list row per entry in order. It also
 * covers the about screen reached from the menu, and navigating into one page and back out with
 * up. Robolectric only records started activities, so each test builds the target activity from
 * the recorded intent and goes on from there.
 */
package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void startsOnTheMainScreenListingThePages() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
		MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
		assertEquals("Mivorio", main.getSupportActionBar().getTitle().toString());
		ListView list = (ListView) main.findViewById(R.id.page_list);
		// Row i shows the string resource of PAGES[i].title, so count and order follow the table
		// exactly.
		assertEquals(MivorioMainActivity.PAGES.length, list.getAdapter().getCount());
		for (int i = 0; i < MivorioMainActivity.PAGES.length; i++) {
			assertEquals(main.getString(MivorioMainActivity.PAGES[i].title), list.getAdapter().getItem(i));
		}
	}

	@Test
	public void menuOpensAboutWithVersionAndAnalyticsNotice() {
		MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
		shadowOf(main).clickMenuItem(R.id.about);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(MivorioAboutActivity.class.getName(), started.getComponent().getClassName());

		// Built from the recorded intent so the about screen starts as the menu launched it.
		MivorioAboutActivity about = Robolectric.buildActivity(MivorioAboutActivity.class, started).setup().get();
		assertEquals("Version 5.1.1", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		assertEquals("About Mivorio", about.getSupportActionBar().getTitle().toString());
		// No opt-out has been used here; SettingsTest shows this visibility following the switch.
		assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
	}

	@Test
	public void aboutUpArrowClosesTheScreen() {
		MivorioAboutActivity about = Robolectric.setupActivity(MivorioAboutActivity.class);
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}

	@Test
	public void tappingAPageOpensItAndUpReturnsToTheMainScreen() {
		MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.page_list);
		int position = 0;
		// Finds the row whose entry opens Custompage631048; with no such entry, position runs past
		// the end and throws ArrayIndexOutOfBoundsException.
		while (MivorioMainActivity.PAGES[position].page != Custompage631048.class) {
			position++;
		}
		// The row's position is passed as both position and id.
		list.performItemClick(null, position, position);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Custompage631048.class.getName(), started.getComponent().getClassName());

		MivorioActivity page = Robolectric.buildActivity(Custompage631048.class, started).setup().get();
		shadowOf(page).clickMenuItem(android.R.id.home);
		// Up from a page starts the main activity and finishes the page.
		assertEquals(MivorioMainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}
}
