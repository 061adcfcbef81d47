/*
 * Launches RadioScreen through RadioScreenTest's helpers with a local IcyStation as proxy, prints
 * its title, stations, selection and volume, then for the first two gallery positions settles the
 * new station, clicks Refresh and prints the first title that replaces the shown text.
 */
package com.fenrania.allinoneradio;

import android.media.AudioManager;
import android.widget.Gallery;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.IcyStation;

/**
 * The start: RadioScreen under Robolectric, launched from the manifest's launcher intent as Android
 * launches it, with the station stand-in answering for the stations. It prints what the screen
 * shows, then the titles that Refresh brings for two stations.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		try (IcyStation station = new IcyStation(0, "203.0.113.1:8042=MC Example - Hip Hop Song",
				"203.0.113.2:8030=The Examples - Rock Song")) {
			// Set before launch so the screen's station URLs reach the local server.
			station.useAsProxy();
			RadioScreen screen = RadioScreenTest.launch().get();
			Gallery gallery = (Gallery) screen.findViewById(R.id.stationGallary);
			SeekBar seek = (SeekBar) screen.findViewById(R.id.seek);
			TextView nowPlaying = (TextView) screen.findViewById(R.id.txtNowPlaying);
			System.out.println(screen.getTitle() + ": " + screen.getClass().getName());
			System.out.println("stations: " + String.join(" | ", RadioScreenTest.genres(gallery)));
			System.out.println("selected: " + ((TextView) gallery.getSelectedView()).getText());
			System.out.println("volume: " + seek.getProgress() + " of " + seek.getMax() + " (music stream "
					+ ((AudioManager) screen.getSystemService(AudioManager.class)).getStreamVolume(AudioManager.STREAM_MUSIC) + ")");
			for (int position = 0; position < 2; position++) {
				gallery.setSelection(position);
				// Settling lets the delayed station runnable take the new position before Refresh.
				RadioScreenTest.settle();
				String before = nowPlaying.getText().toString();
				screen.findViewById(R.id.btn_refresh).performClick();
				// The text before Refresh is the baseline, so the wait ends on the first change.
				RadioScreenTest.waitFor(() -> !nowPlaying.getText().toString().equals(before));
				System.out.println("refresh on " + ((TextView) gallery.getSelectedView()).getText() + ": " + nowPlaying.getText());
			}
		}
	}
}
