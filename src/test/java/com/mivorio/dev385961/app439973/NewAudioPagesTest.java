package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * The audio pages that show track info through their own helpers AudioNNNN$16..$19, each opened
 * from the main screen (its opening and playing is FullAudioPagesTest's).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NewAudioPagesTest extends AudioPageHarness {

	/** The page, and the year its track info shows for a file's tags. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> pages() {
		return Arrays.asList(new Object[][] {
				{"Audio55828", "2024"},
				{"Audio55833", "2024"},
				{"Audio55847", "2024"},
				{"Audio55854", "2024"},
				{"Audio89212", "2024"},
				{"Audio89247", "2024"},
				{"Audio89250", "2024"},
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

	final String year;

	public NewAudioPagesTest(String name, String year) {
		super(name);
		this.year = year;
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
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample Tones");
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
		assertEquals("Sample Tones", info(R.id.album_text));
		assertNull(info(R.id.shoutcast_text));
		assertEquals("Sample track 2 of " + name, info(R.id.description_text));

		// the progress dialog prepared with no track
		page.showDialog(3);
		settle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}
}
