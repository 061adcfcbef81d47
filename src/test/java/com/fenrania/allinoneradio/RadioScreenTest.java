/*
 * Robolectric tests that drive RadioScreen through its views, menu, dialogs and keys, and check
 * what it shows, plays and logs. Each test gets a fresh IcyStation from setUp, set as the JVM's
 * HTTP proxy, and a create listener that records every MediaPlayer in order. The helpers click,
 * select and press idle the main looper after acting. Reader and buffering threads run in real
 * time, so waitFor and assertTextStays poll while idling. tearDown destroys the screen before
 * closing the station.
 */
package com.fenrania.allinoneradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import station.IcyStation;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {

	private IcyStation station;
	/**
	 * Kept in creation order, so players.get(1) is the second player made and startedPlayer reads
	 * the newest.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private ActivityController<RadioScreen> controller;
	private RadioScreen screen;

	/** Starts RadioScreen as Android does, from the manifest's launcher intent, and lets its station settle. */
	@SuppressWarnings("unchecked")
	static ActivityController<RadioScreen> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher is not an Activity; an Activity
		// other than RadioScreen fails later, where get() is cast.
		Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<RadioScreen> controller = (ActivityController<RadioScreen>) Robolectric.buildActivity(activity, launcher).setup();
		settle();
		return controller;
	}

	/** Runs the gallery's selection and the station runnable 500 ms after it. */
	static void settle() {
		// idleFor advances the looper's clock by 600 ms and runs every task due by then, 100 ms
		// past the 500 ms delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** Lets the reader and buffering threads post to the main thread until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before the deadline, so one already true returns at once; each
		// pass idles the main looper to run what background threads posted, then sleeps 20 ms of
		// real time.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The station names the gallery shows, in order. */
	static List<String> genres(Gallery gallery) {
		List<String> genres = new ArrayList<>();
		for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
			// getView with no recycled view builds every item from the adapter, so stations off
			// screen are listed too; each item must be a TextView.
			genres.add(((TextView) gallery.getAdapter().getView(i, null, gallery)).getText().toString());
		}
		return genres;
	}

	/** What a stand-in logged, in order. */
	private static List<String> logged(String tag) {
		List<String> messages = new ArrayList<>();
		ShadowLog.getLogsForTag(tag).forEach(item -> messages.add(item.msg));
		return messages;
	}

	private boolean storedFlag() {
		return screen.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getBoolean("notificationFlag", true);
	}

	/** Fails if the text changes during the time given. */
	private void assertTextStays(long millis) throws InterruptedException {
		// The first wait and idle let titles already on their way land before the baseline is
		// read, so only later changes fail.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		String shown = text(R.id.txtNowPlaying);
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(shown, text(R.id.txtNowPlaying));
		}
	}

	/** Buffering that lasts until the test lets it end, in the order begun, and fails while the station is unreachable. */
	@Implements(MediaPlayer.class)
	public static class SlowBuffering extends ShadowMediaPlayer {
		/**
		 * With no permits at first every prepare blocks; fairness hands each release to the
		 * longest-waiting prepare.
		 */
		static final Semaphore buffered = new Semaphore(0, true);
		/**
		 * Volatile because the test thread sets it and a buffering thread reads it.
		 */
		static volatile boolean unreachable;

		@Implementation
		@Override
		protected void prepare() {
			buffered.acquireUninterruptibly();
			if (unreachable) {
				// With T inferred as RuntimeException the compiler sees no checked exception, yet
				// the IOException itself is thrown.
				RadioScreenTest.<RuntimeException>raise(new IOException("Prepare failed.: status=0x1"));
			}
			super.prepare();
		}
	}

	/** Throws the IOException that MediaPlayer.prepare declares, from a shadow that can't declare it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void raise(Throwable error) throws T {
		// The cast is erased at run time, so the error leaves unchanged whatever T is.
		throw (T) error;
	}

	@Before
	public void setUp() throws Exception {
		station = new IcyStation(0, "203.0.113.1:8042=Hip - One", "203.0.113.1:8042=Hip - Two",
				"203.0.113.2:8030=Rock - One", "203.0.113.3:80=O'Neil - Pop Song", "203.0.113.4:9162=");
		// Must precede launch so the screen's first connections already go through the proxy.
		station.useAsProxy();
		// Robolectric's MediaPlayer has no network: the host registers every station as an hour of media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3600000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// Closing the server socket ends every open stream after its next metadata block.
		station.close();
	}

	private void start() throws Exception {
		controller = launch();
		screen = controller.get();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void select(int position) {
		((Gallery) screen.findViewById(R.id.stationGallary)).setSelection(position);
		// Settling runs the selection and the delayed station runnable, so the new URL is in place
		// before the next click.
		settle();
	}

	private boolean shows(int buttonArt) {
		// getDrawable returns a new Drawable each call; comparing ConstantState matches drawables
		// made from the same resource.
		return screen.findViewById(R.id.btn_play).getBackground().getConstantState() == screen.getDrawable(buttonArt).getConstantState();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MediaPlayer startedPlayer() throws InterruptedException {
		MediaPlayer player = players.get(players.size() - 1);
		waitFor(() -> shadowOf(player).getState() == State.STARTED);
		return player;
	}

	@Test
	public void startShowsStationsVolumeBannerAndStartsServices() throws Exception {
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		start();

		Gallery gallery = (Gallery) screen.findViewById(R.id.stationGallary);
		assertEquals(List.of("Hip Hop", "Rock", "Pop", "Trance", "Country", "Classical", "R&B/Urban", "Rap"), genres(gallery));
		assertEquals("Hip Hop", ((TextView) gallery.getSelectedView()).getText().toString());
		SeekBar seek = (SeekBar) screen.findViewById(R.id.seek);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seek.getMax());
		assertEquals(4, seek.getProgress());
		for (int id : new int[] { R.id.txtNowPlaying, R.id.btn_play, R.id.btn_settings, R.id.btn_refresh }) {
			assertTrue(screen.findViewById(id).isShown());
		}
		assertTrue(((LinearLayout) screen.findViewById(R.id.lnrLayout)).getChildAt(0) instanceof AdView);
		assertEquals(List.of("start notifications"), logged("PushNotification"));

		// Session end is logged only once the screen stops; controller is cleared so tearDown
		// doesn't destroy it twice.
		controller.pause().stop();
		assertEquals(List.of("page view", "session start", "session end"), logged("FlurryAgent"));
		controller.destroy();
		controller = null;
	}

	@Test
	public void storedFlagOffStartsNoNotifications() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putBoolean("notificationFlag", false).commit();
		start();
		assertTrue(logged("PushNotification").isEmpty());
	}

	@Test
	public void choosingAStationSetsItsUrlAndStopsPlayback() throws Exception {
		start();
		select(1);
		click(R.id.btn_play);
		MediaPlayer rock = startedPlayer();
		assertEquals(DataSource.toDataSource("http://203.0.113.2:8030"), shadowOf(rock).getDataSource());

		select(5);
		// Choosing another station released the Rock player, leaving it in END.
		assertEquals(State.END, shadowOf(rock).getState());
		assertTrue(shows(R.drawable.button_play));
		click(R.id.btn_play);
		assertEquals(DataSource.toDataSource("http://203.0.113.6:8045"), shadowOf(startedPlayer()).getDataSource());
	}

	@Test
	public void playBuffersTheStationAndPressedAgainReleasesIt() throws Exception {
		start();
		click(R.id.btn_play);
		MediaPlayer player = startedPlayer();
		assertEquals(DataSource.toDataSource("http://203.0.113.1:8042"), shadowOf(player).getDataSource());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(shadowOf(ShadowDialog.getLatestDialog()).hasBeenDismissed());
		assertTrue(shows(R.drawable.button_pause));
		// The first title comes after one metadata interval: 4 chunks of 125 ms, about 500 ms.
		waitFor(() -> text(R.id.txtNowPlaying).equals("Hip - One"));

		click(R.id.btn_play);
		assertEquals(State.END, shadowOf(player).getState());
		assertTrue(shows(R.drawable.button_play));
	}

	@Test
	@Config(shadows = SlowBuffering.class)
	public void bufferingStartsOnlyItsOwnPlayerAndEndsPlaybackWhenItFails() throws Exception {
		start();
		View play = screen.findViewById(R.id.btn_play);
		// No idle here, so the first buffering is still blocked when the next clicks come.
		play.performClick();
		ProgressDialog first = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> SlowBuffering.buffered.hasQueuedThreads());
		// The first click stops playback and the second starts a second player with its own
		// dialog.
		play.performClick();
		play.performClick();
		ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
		// This permit ends only the first buffering; it must close the first dialog and leave
		// players.get(1) INITIALIZED.
		SlowBuffering.buffered.release();
		waitFor(() -> shadowOf(first).hasBeenDismissed());
		assertEquals(State.INITIALIZED, shadowOf(players.get(1)).getState());
		assertTrue(second.isShowing());
		SlowBuffering.buffered.release();
		startedPlayer();

		click(R.id.btn_play);
		// Set before the next Play, so that player's prepare throws once released.
		SlowBuffering.unreachable = true;
		click(R.id.btn_play);
		SlowBuffering.buffered.release();
		// players.get(2) is the third player; the failed prepare must end it and restore the play
		// art.
		waitFor(() -> shadowOf(players.get(2)).getState() == State.END);
		assertTrue(shows(R.drawable.button_play));
	}

	@Test
	public void refreshPlayLeavingAndChoosingBeforeTheStationIsSet() throws Exception {
		// Built directly and not settled, so the delayed station runnable has not run when
		// Refresh, Play, pause and resume come.
		controller = Robolectric.buildActivity(RadioScreen.class).setup();
		screen = controller.get();
		click(R.id.btn_refresh);
		click(R.id.btn_play);
		controller.pause().resume();
		assertTrue(players.isEmpty());
		select(1);
		click(R.id.btn_play);
		assertEquals(DataSource.toDataSource("http://203.0.113.2:8030"), shadowOf(startedPlayer()).getDataSource());
	}

	@Test
	public void playWithoutNetworkSaysSoAndPlaysNothing() throws Exception {
		start();
		ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		click(R.id.btn_play);
		assertEquals("No Media Information Available.", text(R.id.txtNowPlaying));
		assertEquals("Internet connection is not available.", ShadowToast.getTextOfLatestToast());
		assertTrue(players.isEmpty());
	}

	@Test
	public void refreshShowsTheStationsTitlesUntilTheScreenIsLeft() throws Exception {
		start();
		click(R.id.btn_refresh);
		waitFor(() -> text(R.id.txtNowPlaying).equals("Hip - One"));
		waitFor(() -> text(R.id.txtNowPlaying).equals("Hip - Two"));

		controller.pause();
		// 1200 ms spans more than two 500 ms intervals, so a reader still running after pause
		// would change the text.
		assertTextStays(1200);
	}

	@Test
	public void aStreamThatEndsEndsItsReader() throws Exception {
		start();
		click(R.id.btn_refresh);
		waitFor(() -> text(R.id.txtNowPlaying).equals("Hip - One"));
		station.close();
		// Scans every live thread's stack for ReadMetadata or its nested classes, whose names
		// start with its name.
		waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().startsWith(ReadMetadata.class.getName())));
	}

	@Test
	public void anotherStationStopsTheReaderOfTheOneBefore() throws Exception {
		start();
		click(R.id.btn_refresh);
		waitFor(() -> text(R.id.txtNowPlaying).equals("Hip - One"));
		select(1);
		// The old station's reader must have stopped: Hip - Two never replaces Hip - One.
		assertTextStays(1200);
		click(R.id.btn_refresh);
		waitFor(() -> text(R.id.txtNowPlaying).equals("Rock - One"));
	}

	@Test
	public void titleBlocksAreParsed() throws Exception {
		start();
		select(2);
		click(R.id.btn_refresh);
		// The station sends StreamTitle='O'Neil - Pop Song'; the inner quote is dropped from what
		// is shown.
		waitFor(() -> text(R.id.txtNowPlaying).equals("ONeil - Pop Song"));
		screen.onMetadata("StreamUrl='http://example.invalid';");
		assertEquals("ONeil - Pop Song", text(R.id.txtNowPlaying));
		select(3);
		click(R.id.btn_refresh);
		waitFor(() -> text(R.id.txtNowPlaying).equals(screen.getString(R.string.message_songtitlefetch)));
	}

	@Test
	public void seekBarSetsTheMusicVolume() throws Exception {
		start();
		((SeekBar) screen.findViewById(R.id.seek)).setProgress(3);
		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void settingsDialogFlipsTheNotificationFlag() throws Exception {
		start();
		click(R.id.btn_settings);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
		assertEquals(screen.getString(R.string.stopnotification), shadowOf(dialog).getMessage().toString());
		// Negative keeps the flag; positive flips it, and with notifications off the dialog offers
		// to start them.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(storedFlag());

		click(R.id.btn_settings);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(storedFlag());

		click(R.id.btn_settings);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.startnotification), shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(storedFlag());
		assertEquals(List.of("start notifications", "stop notifications", "start notifications"), logged("PushNotification"));
	}

	@Test
	public void menuItemsOpenTheirMarketLinks() throws Exception {
		start();
		shadowOf(screen).clickMenuItem(R.id.similar);
		Intent similar = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, similar.getAction());
		assertEquals("https://market.android.com/search?q=exampledev", similar.getDataString());
		shadowOf(screen).clickMenuItem(R.id.rate);
		assertEquals("market://details?id=com.fenrania.allinoneradio", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void backWhilePlayingReleasesThePlayerAndLeaves() throws Exception {
		start();
		click(R.id.btn_play);
		MediaPlayer player = startedPlayer();
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back held down repeats the key down after the player is released.
		screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(State.END, shadowOf(player).getState());
		assertTrue(screen.isFinishing());
	}
}
