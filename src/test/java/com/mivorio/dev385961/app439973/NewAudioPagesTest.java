package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * The audio pages of issue 11, written from the full pages, each opened from the main screen with
 * AudioService and AudioCacheService bound as the page binds them: the page lists its own tracks
 * and plays one, and shows track info through its own helpers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NewAudioPagesTest {

	/** The page, and the year its track info shows for a file's tags. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> pages() {
		return Arrays.asList(new Object[][] {
				{"Audio55696", "2024"},
				{"Audio55826", "2024"},
				{"Audio55849", "2024"},
				// these pages' tag helpers fill a genre field and leave the year row empty
				{"Audio55830", null},
				{"Audio55832", null},
				{"Audio55844", null},
				{"Audio89248", "2024"},
				{"Audio89249", "2024"},
				{"Audio89251", "2024"},
		});
	}

	final String name;
	final String year;
	final Application app = RuntimeEnvironment.getApplication();
	AudioService audio;
	AudioCacheService cache;
	ActivityController<? extends Activity> controller;
	Activity page;

	public NewAudioPagesTest(String name, String year) {
		this.name = name;
		this.year = year;
	}

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent bindCache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		audio.onDestroy();
		cache.onDestroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	/** Opens the page from the main screen's list and runs the services it starts. */
	void open() {
		MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
		int position = 0;
		while (!MivorioMainActivity.PAGES[position].page.getSimpleName().equals(name)) {
			position++;
		}
		((ListView) main.findViewById(R.id.page_list)).performItemClick(null, position, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		controller = Robolectric.buildActivity(MivorioMainActivity.PAGES[position].page.asSubclass(Activity.class), intent).setup();
		page = controller.get();
		settle();
	}

	void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				audio.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	RecyclerView list() {
		RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	String text(RecyclerView list, int index, int id) {
		return ((TextView) list.findViewHolderForAdapterPosition(index).itemView.findViewById(id)).getText().toString();
	}

	@Test
	public void opensFromTheMainScreenWithItsOwnTracksAndPlaysOne() {
		open();
		assertEquals(name.replace("Audio", "Audio "), ((android.support.v7.app.AppCompatActivity) page).getSupportActionBar().getTitle().toString());
		RecyclerView list = list();
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("Tone B", text(list, 1, R.id.row_title));
		assertEquals("Sample track 2 of " + name, text(list, 1, R.id.row_description));

		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		settle();
		assertTrue(audio.isPlaying());
		assertEquals("Tone B", audio.getCurrentItem().title);
		assertEquals(name, audio.getPlaylist().id.substring(audio.getPlaylist().id.lastIndexOf('.') + 1));
		assertEquals("Tone B", ((TextView) page.findViewById(R.id.track_title)).getText().toString());
	}

	/** A text of the track info dialog, or null when its row is hidden. */
	String info(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void showsTheTagsOfABundledTrackAndAToastWhenThereIsNoItem() throws IOException {
		// the retriever reads what is registered for the file's data source
		DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
		DataSource source;
		try (AssetFileDescriptor file = app.getAssets().openFd("audio/tone_b.wav")) {
			source = DataSource.toDataSource("at " + file.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		open();
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		list().findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				page.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
			}
		}
		settle();
		assertEquals("Tone B", info(R.id.title_text));
		assertEquals("The Tones", info(R.id.artist_text));
		assertEquals(year, info(R.id.year_text));
		assertNull(info(R.id.album_text));
		assertNull(info(R.id.shoutcast_text));
		assertEquals("Sample track 2 of " + name, info(R.id.description_text));

		// the progress dialog prepared with no track
		page.showDialog(3);
		settle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}
}
