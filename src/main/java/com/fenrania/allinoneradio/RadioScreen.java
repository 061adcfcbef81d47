/*
 * Plays one of eight genre radio streams chosen from a horizontal gallery, with a volume seek bar,
 * a play/pause button and a now-playing line fed by the stream's metadata. Selecting a station
 * stops any playback and, 500 ms later, maps the gallery position to a stream url and replaces the
 * ReadMetadata reader for that url without starting it. The play button checks connectivity,
 * starts the reader through fetchSongTitle and toggles playback through playRadio. playRadio
 * buffers a MediaPlayer on a worker thread behind a progress dialog and starts it on the UI
 * thread. The reader's thread calls onMetadata, which extracts the title and posts titleChange to
 * the UI thread; mp, isPLAYING, url, readMetaData and title are the state these paths share.
 */
package com.fenrania.allinoneradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adnotify.PushNotification;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;

/**
 * 
 * Main Activity
 * 
 */
public class RadioScreen extends Activity implements MetadataListener {

	/**
	 * The current player, or null when nothing plays; the buffering thread compares its own player
	 * against this field to learn whether it is still wanted.
	 */
	private MediaPlayer mp = null;
	/**
	 * Set as soon as play is pressed, before buffering ends, so a second press during buffering
	 * counts as a stop.
	 */
	private boolean isPLAYING;
	/**
	 * Null until the first delayed selection runnable has run, and the play button does nothing
	 * while it is null.
	 */
	private String url;
	private ProgressDialog progressDialog = null;
	private ConnectivityManager connec = null;
	private AudioManager am;
	private int volume;
	private SeekBar seekbar;
	private Button playButton;
	private Button btnSettings;
	private Button btnRefresh;
	private Gallery filterGallery;
	private String[] filterArray;
	private AdView adView;
	private LinearLayout layout = null;
	private AdRequest request;
	private TextView txtTitle;
	/**
	 * Created on the UI thread, so runnables posted with postDelayed also run there and may touch
	 * views and shared fields.
	 */
	private Handler mhandler;
	private ReadMetadata readMetaData;
	/**
	 * True while a 500 ms selection wait is pending; selection events in that window are dropped,
	 * but the runnable reads the gallery's position when it runs, so the last one still wins.
	 */
	private boolean isProgress = false;
	/**
	 * Written on the reader thread in onMetadata and read on the UI thread by titleChange.
	 */
	private String title = null;
	/**
	 * Starts at no position, so the first selection, whichever it is, counts as a change and sets url.
	 */
	private int previousPosition = -1;
	private SharedPreferences sharedPreferences;
	private boolean notificationFlag;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main1);
		FlurryAgent.onPageView();
		initControls();
	}

	private void initControls() {

		sharedPreferences = getSharedPreferences("myPrefs", Context.MODE_WORLD_READABLE);
		// A missing key counts as true, so notifications start on first launch.
		notificationFlag = sharedPreferences.getBoolean("notificationFlag", true);
		if(notificationFlag){
			PushNotification myNotification = new PushNotification(RadioScreen.this, getString(R.string.airpushad_id));
			myNotification.startNotifications();
		}
		seekbar = (SeekBar) findViewById(R.id.seek);
		txtTitle = (TextView) findViewById(R.id.txtNowPlaying);
		playButton = (Button) findViewById(R.id.btn_play);
		btnSettings = (Button) findViewById(R.id.btn_settings);
		btnRefresh = (Button) findViewById(R.id.btn_refresh);
		filterGallery = (Gallery) findViewById(R.id.stationGallary);
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The seek bar's range equals the music stream's volume steps, so each bar position is one
		// volume index; with 15 steps, position 7 sets index 7.
		seekbar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		seekbar.setProgress(volume);
		seekbar.setOnSeekBarChangeListener(VolumeChange);
		mhandler = new Handler();

		filterArray = new String[] { "Hip Hop", "Rock", "Pop", "Trance", "Country", "Classical", "R&B/Urban", "Rap" };

		adView = new AdView(RadioScreen.this, AdSize.BANNER, getString(R.string.admobad_id));
		layout = (LinearLayout) findViewById(R.id.lnrLayout);
		layout.addView(adView);
		request = new AdRequest();

		adView.loadAd(request);

		filterGallery.setAdapter(new StationAdapter(this.getApplicationContext()));
		// The first selection event finds previousPosition at -1, so station 0 gets its url.
		filterGallery.setSelection(0);
		filterGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				if (!isProgress) {
					isProgress = true;
					// playRadio toggles, so calling it here stops the current stream before the
					// station changes.
					if (isPLAYING) {
						playRadio();
					}
					mhandler.postDelayed(new Runnable() {

						public void run() {

							// The position is read now rather than taken from the event, so fast
							// scrolling resolves to where the gallery came to rest.
							int position = filterGallery.getSelectedItemPosition();

							// Choosing the same station again, for example 2 then 2, keeps the
							// existing url and reader.
							if (position != previousPosition) {
								if (position == 0) {
									url = "http://203.0.113.1:8042"; // Hip Hop
								} else if (position == 1) {
									url = "http://203.0.113.2:8030"; // Rock
								} else if (position == 2) {
									url = "http://203.0.113.3:80"; // Pop
								} else if (position == 3) {
									url = "http://203.0.113.4:9162"; // Trance
								} else if (position == 4) {
									url = "http://203.0.113.5:80"; // Country
								} else if (position == 5) {
									url = "http://203.0.113.6:8045"; // Classical
								} else if (position == 6) {
									url = "http://203.0.113.7:10000"; // R&B/Urban
								} else if (position == 7) {
									url = "http://203.0.113.8:8025"; // Rap
								}

								previousPosition = position;

								// The station before stops reading, so only this station's titles show.
								if (readMetaData != null) readMetaData.stop();
								// The new reader stays idle until fetchSongTitle starts it from
								// the play or refresh button.
								readMetaData = new ReadMetadata(url);

							}
							isProgress = false;
							Log.e("Gallary Select--->", url.trim());
						}
					}, 500);

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		btnSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDialog();
			}
		});

		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				fetchSongTitle();
			}
		});

		/* Play button click event */
		playButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				// A null active network is taken as no connection.
				connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = connec.getActiveNetworkInfo();

				// A null active network means no connection, and nothing is fetched or played; neither
				// is anything before the station is set, 500 ms after start.
				if (netInfo == null) {
					txtTitle.setText("No Media Information Available.");
					Toast.makeText(getApplicationContext(), "Internet connection is not available.", Toast.LENGTH_SHORT).show();
				} else if (url != null) {
					// The reader starts before playback, so titles can arrive while the player is
					// still buffering.
					fetchSongTitle();
					playRadio();
				}
			}
		});
	}

	private SeekBar.OnSeekBarChangeListener VolumeChange = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		// The bar's own value is used as the volume index, and FLAG_SHOW_UI shows the system
		// volume panel on each change.
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int index = seekbar.getProgress();
			am.setStreamVolume(AudioManager.STREAM_MUSIC, index, AudioManager.FLAG_SHOW_UI);
		}
	};

	/**
	 * Toggles: starts a new player when not playing, otherwise stops and releases the current one.
	 */
	private void playRadio() {

		if (!isPLAYING) {
			isPLAYING = true;
			playButton.setBackgroundResource(R.drawable.button_pause);

			mp = new MediaPlayer();
			final MediaPlayer player = mp;
			mp.reset();

			try {

				mp.setDataSource(url);
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The dialog can be cancelled, but that only hides it; buffering continues on the
				// worker thread.
				progressDialog = ProgressDialog.show(RadioScreen.this, "", "Please Wait While Buffering..", true, true);
				final ProgressDialog dialog = progressDialog;

				// prepare blocks on the network, so it runs on its own thread to keep the UI
				// responsive.
				new Thread(new Runnable() {
					public void run() {
						boolean prepared = false;
						try {
							player.prepare();
							prepared = true;
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Copied into a final local so the UI-thread runnable can read the
						// outcome.
						final boolean buffered = prepared;
						runOnUiThread(new Runnable() {
							public void run() {

								dialog.dismiss();
								// mp is another player or null when the user stopped during buffering,
								// so only this player starts, once buffered; failed buffering stops.
								if (mp == player) {
									if (buffered) {
										mp.start();
									} else {
										stopPlaying();
									}
								}
							}
						});
					}
				}).start();

			} catch (IOException e) {
				// Reached only when setDataSource throws, before any worker thread has started.
				Log.e("", "setDataSource() failed");
				stopPlaying();
			}

		} else {
			stopPlaying();
		}
	}

	/**
	 * Requires mp to be non-null, since it releases the player without checking.
	 */
	private void stopPlaying() {
		isPLAYING = false;
		playButton.setBackgroundResource(R.drawable.button_play);
		mp.release();
		mp = null;
	}

	public void onStart() {

		super.onStart();
		// Ends at the matching onEndSession call in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

	}

	public void onStop() {

		super.onStop();
		FlurryAgent.onEndSession(this);

	}

	@Override
	protected void onDestroy() {

		Log.d("ondestroy-----", "OnDestroy Called");

		super.onDestroy();

		// The player is stopped here if it is still playing, and released either way.
		if (mp != null) {
			if (mp.isPlaying()) {

				mp.stop();
			}
			mp.release();
			mp = null;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (isPLAYING) {

				Log.d("back key-----", "onkeyback Called");

				if (mp != null && mp.isPlaying()) {
					mp.stop();
					mp.release();
					mp = null;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the reader's flag makes its thread leave its loops at the next check and close
		// the stream.
		if (readMetaData != null) readMetaData.stop();
	}

	private Runnable titleChange = new Runnable() {

		public void run() {

			// An empty or missing title shows the fetching message instead.
			if (title != null && !title.equals("")) {
				txtTitle.setText(title);
			} else {
				txtTitle.setText(getResources().getString(R.string.message_songtitlefetch));
			}
		}
	};

	/**
	 * Fetch the Current Song Name.
	 */
	public void fetchSongTitle() {

		// The listener is set before start so the first block is delivered here. There is no
		// reader before the station is set, 500 ms after start.
		if (readMetaData != null) {
			// The listener is set before start so the first metadata block reaches onMetadata.
			readMetaData.setMetadataListener(this);
			readMetaData.start();
		}
	}

	/**
	 * Get the Current Song Name from ReadMetadata.java.
	 */
	@Override
	public void onMetadata(String Metadata) {

		// Keeps the text before the first semicolon; for StreamTitle='Artist - Song';StreamUrl='';
		// this gives StreamTitle='Artist - Song', which becomes Artist - Song once the prefix and
		// quotes are removed below.
		Metadata = Metadata.split(";")[0].trim();

		if (Metadata.contains("StreamTitle=")) {

			Metadata = Metadata.replace("StreamTitle=", "");
			Metadata = Metadata.replace(";", "");

			if (Metadata.contains("'")) {
				// Every apostrophe is removed, including any that appear inside the title.
				Metadata = Metadata.replace("'", "");
			}

			title = Metadata;
			// onMetadata runs on the reader's thread, so the view update is posted to the UI
			// thread.
			runOnUiThread(titleChange);
		}
	}

	private void openDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// Setting Dialog Title
		alertDialog.setTitle(getString(R.string.app_name));

		// Setting Dialog Message
		notificationFlag = sharedPreferences.getBoolean("notificationFlag", true);
		if (notificationFlag) {
			alertDialog.setMessage(getString(R.string.stopnotification));
		} else {
			alertDialog.setMessage(getString(R.string.startnotification));
		}

		// Setting Positive "Yes" Button
		alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// YES inverts the stored state, stopping or starting notifications and committing
				// the new flag.
				if (notificationFlag) {
					PushNotification myNotification = new PushNotification(RadioScreen.this, getString(R.string.airpushad_id));
					myNotification.stopNotifications();
					SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
					prefsEditor.putBoolean("notificationFlag", false);
					prefsEditor.commit();
				} else {
					PushNotification myNotification = new PushNotification(RadioScreen.this, getString(R.string.airpushad_id));
					myNotification.startNotifications();
					SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
					prefsEditor.putBoolean("notificationFlag", true);
					prefsEditor.commit();
				}

			}
		});

		// Setting Negative "NO" Button
		alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	/**
	 * This adapter provide View in Gallary.
	 * 
	 */
	public class StationAdapter extends BaseAdapter {
		private Context mContext;

		public StationAdapter(Context c) {
			mContext = c;
		}

		/**
		 * Eight items, matching positions 0 to 7 that the selection runnable maps to urls.
		 */
		public int getCount() {
			return filterArray.length;
		}

		public Object getItem(int position) {

			return position;
		}

		public long getItemId(int position) {

			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A new TextView is built on every call, whatever convertView holds.
			TextView t = new TextView(mContext);
			t.setText(filterArray[position]);
			t.setTextColor(Color.BLACK);
			t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			t.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.MATCH_PARENT));
			t.setPadding(75, 0, 75, 0);

			return t;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Both menu items open store pages through a view intent.
		if (item.getItemId() == R.id.similar) {

			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/search?q=exampledev"));
			startActivity(goToMarket);
		}
		if (item.getItemId() == R.id.rate) {

			Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fenrania.allinoneradio"));
			startActivity(goToMarket);
		}

		return super.onOptionsItemSelected(item);
	}
}
