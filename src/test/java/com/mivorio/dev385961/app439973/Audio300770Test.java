/*
 * Drives the Audio300770 page end to end through AudioPageHarness, which provides the page, its
 * controller and the audio and cache services. Before each test, the manager's static playlist is
 * cleared and a temporary folder holding track.wav and the stream status page 7.html is served by
 * ReplacementServer on a free port; the server is stopped after the test. Without a saved playlist
 * the page shows its own four tracks. savePlaylist stores a three-track list with an asset, a URL
 * file and a stream, and the page loads that list instead. Context-menu entries are picked by
 * group id through trackMenu and select.
 */
package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import server.ReplacementServer;

/**
 * Audio300770 opened from the main screen, with AudioService and AudioCacheService bound as it
 * binds them and every service it starts run from the intents it sends; remote tracks are on the
 * loopback ReplacementServer, named in a saved playlist the page loads.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio300770Test extends AudioPageHarness {
	/**
	 * The maximum the seek bar must show once Tone A plays. As a time it is 65 s, shown as 1:05.
	 */
	static final int LENGTH = 65000;
	/**
	 * The body served as track.wav. Its length of 7 is what the notification sound must have after
	 * it is set from the Track row.
	 */
	static final byte[] TRACK = {'R', 'I', 'F', 'F', 1, 2, 3};

	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	/**
	 * Started anew for every test, on a port the system picks.
	 */
	HttpServer server;

	public Audio300770Test() {
		super("Audio300770");
	}

	@Before
	public void startServer() throws IOException {
		// The current playlist is static and outlives the activity, so it is reset here to keep
		// one test's list out of the next.
		Audio300770_PlaylistManager.setCurrentPlaylist(null);
		File folder = data.newFolder("audio");
		Files.write(new File(folder, "track.wav").toPath(), TRACK);
		// The status page the stream's info dialog reads. Its comma fields reappear as the
		// listener counts, bitrate and song title asserted in the status test.
		Files.write(new File(folder, "7.html").toPath(), "<html><body>3,1,7,50,5,128,Song On Air</body></html>".getBytes("UTF-8"));
		// Port 0 has the system choose a free port, which url() reads back from the server.
		server = ReplacementServer.start(0, data.getRoot());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	String url(String name) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/audio/" + name;
	}

	/** Saves the page's playlist as its manager does, with a bundled tone, a file at a URL and a stream. */
	void savePlaylist() throws IOException {
		// The types asset, url and stream give one track of each kind. live.wav is not among the
		// served files.
		Playlist playlist = new Playlist.PlaylistExpander(Audio300770.class.getName(), "Saved").addTracks(
				new String[] {"audio/tone_a.wav", url("track.wav"), url("live.wav")},
				new String[] {"Tone A", "Track", "Live"}, new String[] {"A tone", "A file", "A stream"},
				new String[] {"asset", "url", "stream"}).build();
		// Saved under the file name the page loads at start, so the next open shows these 3 tracks
		// in place of the page's 4.
		new Playlist.PlaylistLoader(playlist).save(app, "Audio300770_playlist.json");
	}

	void open(Intent intent) {
		// setup() takes the activity through create, start and resume, and settle then lets the
		// started services and queued work finish.
		controller = Robolectric.buildActivity(Audio300770.class, intent).setup();
		page = controller.get();
		settle();
	}

	void idleFor(int ms) {
		// Moves the main looper's clock forward so delayed posts run; 2000 ms moves time_current
		// from 0:00 to 0:02.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	String text(int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	String row(int index) {
		return text(list(), index, R.id.row_title);
	}

	@Test
	public void opensWithItsTrackList() {
		open();
		assertEquals("Audio 300770", ((Audio300770) page).getSupportActionBar().getTitle().toString());
		// With no saved playlist, the page's own four tracks are listed, with Live tones last.
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Tone A", row(0));
		assertEquals("Live tones", row(3));
		assertEquals(page.getString(R.string.no_track), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_total));
	}

	void click(int id) {
		page.findViewById(id).performClick();
		settle();
	}

	int visibility(int id) {
		return page.findViewById(id).getVisibility();
	}

	@Test
	public void controlsAndARowTapPlayPauseStopAndMoveThroughTheList() {
		open();
		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals("Tone A", text(R.id.track_title));
		// While playing, only the pause button shows; after a pause, play shows again.
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));

		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		click(R.id.next);
		assertEquals("Tone B", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone A", text(R.id.track_title));

		// Tapping a row plays that row's track and marks the row activated.
		list().findViewHolderForAdapterPosition(1).itemView.performClick();
		settle();
		assertEquals("Tone B", audio.getCurrentItem().title);
		assertTrue(audio.isPlaying());
		assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());

		shadowOf(page).clickMenuItem(R.id.stop);
		settle();
		assertTrue(audio.isStopped());
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void seekBarAndTimesFollowPlaybackAndSeek() {
		open();
		click(R.id.play);
		SeekBar seekBar = (SeekBar) page.findViewById(R.id.seekbar);
		assertEquals(LENGTH, seekBar.getMax());
		// 65000 ms is 65 s: 65 / 60 gives 1 minute and 65 % 60 gives 5 seconds, padded to 05.
		assertEquals("1:05", text(R.id.time_total));
		idleFor(2000);
		assertEquals("0:02", text(R.id.time_current));

		// A drag to 30000 ms made by the user moves the player to that position, shown as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		settle();
		assertEquals(30000, audio.getPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	int tint(int id) {
		// The tint is read from the icon's PorterDuffColorFilter. Tests compare tints with one
		// another rather than with fixed colors.
		return ((PorterDuffColorFilter) ((ImageView) page.findViewById(id)).getColorFilter()).getColor();
	}

	int icon(int id) {
		// The resource id the icon's drawable was created from, as recorded by its shadow.
		return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossStarts() {
		open();
		int off = tint(R.id.indicator_shuffle);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		int on = tint(R.id.indicator_shuffle);
		// Shuffle going on changes the tint, and the repeat indicator later takes the same on
		// tint.
		assertNotEquals(off, on);
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// The first repeat click repeats the current track. Choosing repeat all in the menu then
		// changes only the icon, not the tint.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
		assertEquals(on, tint(R.id.indicator_repeat));
		shadowOf(page).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
		assertEquals(on, tint(R.id.indicator_repeat));

		// The whole activity is torn down and reopened, so the modes can only come back from what
		// was stored.
		controller.pause().stop().destroy();
		open();
		assertEquals(on, tint(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
		assertEquals(on, tint(R.id.indicator_repeat));
		Menu menu = shadowOf(page).getOptionsMenu();
		// Called directly so the menu's checks show the restored modes before they are read.
		page.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		click(R.id.play);
		// The restored modes also reach the player once play starts.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

		shadowOf(page).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(page).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(off, tint(R.id.indicator_shuffle));
		assertEquals(off, tint(R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
	}

	@Test
	public void withShuffleOnARowTapPlaysTheTrackTheRowShows() {
		open();
		// Row 3 is played before shuffle goes on. The rows then keep their order, and tapping row
		// 0 plays Tone A, the track that row shows.
		list().findViewHolderForAdapterPosition(3).itemView.performClick();
		settle();
		click(R.id.indicator_shuffle);
		assertEquals("Live tones", row(3));
		list().findViewHolderForAdapterPosition(0).itemView.performClick();
		settle();
		assertEquals("Tone A", audio.getCurrentItem().title);
	}

	/** Long-presses a row and picks the entry of a group from the context menu it builds. */
	void trackMenu(int index, int group) {
		select(index, group);
		settle();
	}

	void select(int index, int group) {
		// Builds the row's context menu as a long press would, then passes the first entry of the
		// group to the page as a context-menu selection. A missing group fails the test.
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		list().findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				page.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no entry of group " + group);
	}

	String shared() {
		// The next started activity must be a send intent, and its text is the shared line.
		Intent send = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sharesATrackAndWhatIsPlaying() throws IOException {
		savePlaylist();
		open();
		// the list's current track, then a track of the list, then the one playing
		shadowOf(page).clickMenuItem(R.id.share);
		// A bundled tone is shared by its title alone, while the URL tracks add their URL, e.g.
		// Live followed by url("live.wav").
		assertEquals("Listening to Tone A", shared());
		trackMenu(2, 4);
		assertEquals("Listening to Live " + url("live.wav"), shared());
		trackMenu(1, 14);
		shadowOf(page).clickMenuItem(R.id.share);
		// After the Track row is picked with group 14, the menu's share names that track instead
		// of Tone A.
		assertEquals("Listening to Track " + url("track.wav"), shared());
	}

	/** Sets what the settings screen grants: Settings.System.canWrite. */
	void canWrite(boolean allowed) {
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// The WRITE_SETTINGS app-op mode for this app's uid decides Settings.System.canWrite, and
		// MODE_ERRORED makes it false.
		shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The bytes of the default sound of a type. */
	byte[] sound(int type) throws IOException {
		// Opens whatever the type's default sound URI points to and counts its bytes, so the
		// result can be compared with the source track's length.
		try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1; ) {
				bytes.write(b);
			}
			return bytes.toByteArray();
		}
	}

	void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Lets the dialog's action and any started work finish before the test checks.
		settle();
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarmSoundAfterTheWriteSettingsPermission() throws IOException {
		// Storage is mounted and its permission granted in advance, so only the write-settings
		// grant stands in the way.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		canWrite(false);
		savePlaylist();
		open();
		trackMenu(0, 1);
		// The dialog's positive button starts the write-settings screen for a result.
		press(DialogInterface.BUTTON_POSITIVE);
		Intent writeSettings = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
		// The grant is in place before the result arrives, and the ringtone is then set from row
		// 0.
		canWrite(true);
		shadowOf(page).receiveResult(writeSettings, Activity.RESULT_OK, null);
		settle();
		assertEquals(8044, sound(RingtoneManager.TYPE_RINGTONE).length);

		// With the grant in place, no dialog follows: the Track row becomes the notification
		// sound, of TRACK's 7 bytes, and row 0 becomes the alarm sound.
		trackMenu(1, 2);
		trackMenu(0, 3);
		assertEquals(TRACK.length, sound(RingtoneManager.TYPE_NOTIFICATION).length);
		assertEquals(8044, sound(RingtoneManager.TYPE_ALARM).length);
		// Ringtone and alarm both come from row 0, yet their default URIs differ.
		assertNotEquals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	/** A text of the track info dialog, or null when its row is hidden. */
	String info(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden row reads as null, so tests can tell a hidden row from an empty text.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void showsTheTagsOfABundledTrack() throws IOException {
		// the retriever reads what is registered for the file's data source
		DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
		DataSource source;
		// The key is built the same way from tone_b.wav's start offset in the assets, so metadata
		// added under it is what the retriever finds for that file.
		try (AssetFileDescriptor file = app.getAssets().openFd("audio/tone_b.wav")) {
			source = DataSource.toDataSource("at " + file.getStartOffset());
		}
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		open();
		trackMenu(1, 6);
		assertEquals("Tone B", info(R.id.title_text));
		assertEquals("The Tones", info(R.id.artist_text));
		assertEquals("2024", info(R.id.year_text));
		// An album that was not registered, and the missing stream status of a bundled track,
		// leave their rows hidden.
		assertNull(info(R.id.album_text));
		assertNull(info(R.id.shoutcast_text));
		assertEquals("Sample track 2 of Audio300770", info(R.id.description_text));
	}

	@Test
	public void showsAStreamsStatusPageAndAsksNoMoreForOneThatFailed() throws IOException {
		savePlaylist();
		open();
		trackMenu(2, 6);
		String lines = System.getProperty("line.separator");
		// The title row holds the track title, a blank line, and the song title from 7.html.
		assertEquals("Live" + lines + lines + "Song On Air", info(R.id.title_text));
		assertEquals("On air" + lines + "Listeners: 3 (5 unique)" + lines + "Peak listeners: 7" + lines
				+ "Maximum listeners: 50" + lines + "Bitrate: 128 kbit/s", info(R.id.shoutcast_text));
		assertNull(info(R.id.artist_text));

		// a host with no status page: the basic info, and no second request once there is one (read
		// from the page: Robolectric prepares a managed dialog only when it creates it)
		File page7 = new File(data.getRoot(), "audio/7.html");
		byte[] status = Files.readAllBytes(page7.toPath());
		// Without 7.html the status request fails, and the page keeps only the title and an empty
		// status text.
		page7.delete();
		trackMenu(2, 6);
		assertEquals("Live", ((Audio300770) page).trackInfoTitle);
		assertEquals("", ((Audio300770) page).trackInfoShoutcast);
		Files.write(page7.toPath(), status);
		trackMenu(2, 6);
		// Even with 7.html served again, only the title comes back.
		assertEquals("Live", ((Audio300770) page).trackInfoTitle);

		// the progress dialog prepared with no track
		page.showDialog(3);
		settle();
		// The info cannot be shown without a track, so only a toast appears.
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsAndPlaysFromTheCacheDeletesAndCancelsADownload() throws IOException {
		savePlaylist();
		open();
		String uri = url("track.wav");
		// The group 11 entry downloads the Track row into the cache and then plays it from the
		// cached file rather than streaming it.
		trackMenu(1, 11);
		CacheItem item = cache.getItem(uri);
		assertTrue(item.cached);
		File file = new File(cache.getCachePath(item.fileName));
		// The cached file holds exactly the served bytes.
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		assertEquals("Track", audio.getCurrentItem().title);
		assertTrue(audio.isPlaying());
		assertFalse(audio.isStreaming());
		// once more: it is in the cache, and plays from its file
		shadowOf(page).clickMenuItem(R.id.stop);
		// The second time, the track is already cached and plays from its file again.
		trackMenu(1, 11);
		assertTrue(audio.isPlaying());
		assertFalse(audio.isStreaming());

		// The group 19 entry deletes the cached file and clears the cached flag.
		trackMenu(1, 19);
		assertFalse(file.exists());
		assertFalse(cache.getItem(uri).cached);

		// the cancel reaches the downloader while the download waits in its queue
		select(1, 12);
		// The download and cancel intents are both taken before either runs, then handed to run
		// together. The item ends CANCELLED and not cached.
		Intent download = next(FileDownloader.class);
		select(1, 13);
		run(download, next(FileDownloader.class));
		settle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
		assertFalse(cache.getItem(uri).cached);
	}

	@Test
	public void afterANewStartTheLoadedCacheKeepsADownloadOfflineForgetsAMissingFileAndGoesOnWithAQueuedDownload() throws IOException {
		savePlaylist();
		open();
		String uri = url("track.wav");
		trackMenu(1, 12);
		File file = new File(cache.getCachePath(cache.getItem(uri).fileName));
		// endApp and a new open reload the cache state from storage. Offline, the finished
		// download stays cached.
		endApp();
		openOffline();
		assertTrue(cache.getItem(uri).cached);
		endApp();
		assertTrue(file.delete());
		open();
		// Once the file is deleted, the next open marks the item not cached.
		assertFalse(cache.getItem(uri).cached);

		// An item left QUEUED when the app ends is downloaded on the next open and ends cached
		// with TRACK's bytes.
		cache.setState(uri, CacheItem.CacheState.QUEUED);
		endApp();
		open();
		assertTrue(cache.getItem(uri).cached);
		assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getCachePath(cache.getItem(uri).fileName)).toPath()));
	}

	@Test
	public void refreshWhileATrackPlaysKeepsItTheCurrentOne() {
		open();
		list().findViewHolderForAdapterPosition(2).itemView.performClick();
		settle();
		// The refresh goes straight to onOptionsItemSelected while row 2 plays. Row 2 stays
		// current, so next moves on to row 3, Live tones.
		page.onOptionsItemSelected(shadowOf(page).getOptionsMenu().findItem(R.id.refresh));
		settle();
		click(R.id.next);
		assertEquals("Live tones", audio.getCurrentItem().title);
	}

	@Test
	public void refreshRebuildsTheSavedListFromThePageTracks() throws IOException {
		savePlaylist();
		open();
		// The saved list has 3 tracks. A refresh rebuilds it from the page's own 4 and saves it
		// again, ending with status SAVED.
		assertEquals(3, list().getAdapter().getItemCount());
		MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
		page.onOptionsItemSelected(refresh);
		// The refresh item's action view stays expanded while the rebuild runs and collapses once
		// settle lets it finish.
		assertTrue(refresh.isActionViewExpanded());
		settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(4, list().getAdapter().getItemCount());
		assertEquals("Live tones", row(3));
		assertEquals(PlaylistStatus.SAVED, Audio300770_PlaylistManager.getStatus(page));
	}

	/** Saves a list of 40 tracks for the page to load. */
	void saveLongPlaylist() throws IOException {
		// Forty asset rows, more than fit in view. Only the last row has the type stream.
		String[] files = new String[40], titles = new String[40], types = new String[40];
		for (int i = 0; i < 40; i++) {
			files[i] = "audio/tone_a.wav";
			titles[i] = "Tone " + i;
			types[i] = "asset";
		}
		types[39] = "stream";
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(Audio300770.class.getName(), "Long")
				.addTracks(files, titles, titles, types).build()).save(app, "Audio300770_playlist.json");
	}

	LinearLayoutManager rows() {
		return (LinearLayoutManager) list().getLayoutManager();
	}

	@Test
	public void theListReturnsToWhereItWasLeft() throws IOException {
		saveLongPlaylist();
		open();
		// After scrolling to row 30, the first fully visible row is recorded. After destroy and
		// reopen, the list must start at that same row.
		list().scrollToPosition(30);
		int first = ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(first > 10);
		controller.pause().stop().destroy();

		open();
		assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void goToTheCurrentTrackScrollsToItsRow() throws IOException {
		saveLongPlaylist();
		open();
		shadowOf(page).clickMenuItem(R.id.goto_current_track);
		// With nothing played yet, going to the current track only shows a toast.
		assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		list().scrollToPosition(35);
		list().findViewHolderForAdapterPosition(35).itemView.performClick();
		settle();
		list().scrollToPosition(0);
		// Scrolled back to the top, so row 35 is out of view before the menu brings it back.
		assertTrue(rows().findLastVisibleItemPosition() < 35);

		shadowOf(page).clickMenuItem(R.id.goto_current_track);
		assertTrue(rows().findFirstVisibleItemPosition() <= 35 && rows().findLastVisibleItemPosition() >= 35);
	}

	@Test
	public void playsTheTrackOfTheAutoPlayExtraOnce() {
		// AutoPlayTrack 1 plays the second track, Tone B, as soon as the page opens.
		open(new Intent(app, Audio300770.class).putExtra("AutoPlayTrack", 1));
		assertEquals("Tone B", audio.getCurrentItem().title);
		assertTrue(audio.isPlaying());
		shadowOf(page).clickMenuItem(R.id.stop);
		controller.pause().stop();
		settle();
		controller.restart().start().resume();
		settle();
		// After a stop, restarting and resuming the same activity does not play again, so the
		// extra acts only once.
		assertTrue(audio.isStopped());
	}

	@Test
	public void aRefusedPermissionSetsNoSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		canWrite(false);
		open();
		trackMenu(0, 1);
		press(DialogInterface.BUTTON_NEGATIVE);
		// The negative button starts no settings screen.
		assertNull(shadowOf(page).getNextStartedActivity());

		trackMenu(0, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult writeSettings = shadowOf(page).getNextStartedActivityForResult();
		shadowOf(page).receiveResult(writeSettings.intent, Activity.RESULT_CANCELED, null);
		settle();
		// A cancelled result from the settings screen, with canWrite still false, sets no
		// ringtone.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		// with the settings permission, the storage permission is asked for and refused
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		canWrite(true);
		trackMenu(0, 1);
		ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The request's code and permissions are handed back with a denial, and no ringtone is
		// set.
		page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		settle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
