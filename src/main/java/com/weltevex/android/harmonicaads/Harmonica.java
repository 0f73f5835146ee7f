/*
 * Hosts the harmonica screen: it sets up the window, inflates the layout, builds one
 * HarmonicaSoundEngine and hands it, with this activity, to the HarmonicaView found in that
 * layout. Lifecycle callbacks turn the view's ad auto-refresh off on pause and back on on resume,
 * and release the engine's SoundPool on destroy. The options menu lets the user pick one of twelve
 * keys, which is written to the engine and read back to tick the matching item each time the menu
 * is prepared. The menu also shows an about dialog with the app's version.
 */
package com.weltevex.android.harmonicaads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

public class Harmonica extends Activity {
	/**
	 * Created in onCreate and shared with the view, so the menu and the view act on the same
	 * engine and key.
	 */
	HarmonicaSoundEngine harmonicaSoundEngine;
	HarmonicaView harmonicaView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		// use a 16-bit RGB_565 window format
		lp.format = PixelFormat.RGB_565;
		// The transparent background and the pixel format above are both applied to the window
		// before the content view is set.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setAttributes(lp);
		
		setContentView(R.layout.main);

		// Hardware volume keys then adjust the music stream, the same stream the engine's
		// SoundPool plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		harmonicaSoundEngine = new HarmonicaSoundEngine(getApplicationContext());

		// The view lookup and the engine hand-off must happen after setContentView, or
		// findViewById returns null.
		harmonicaView = findViewById(R.id.harmonica_view);
		harmonicaView.harmonicaSoundEngine = harmonicaSoundEngine;
		harmonicaView.setHarmonicaActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Ads stop refreshing while the activity is not in the foreground; onResume turns them
		// back on.
		harmonicaView.setAdAutoRefresh(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		harmonicaView.setAdAutoRefresh(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Frees the loaded samples; the engine cannot play after this, so nothing may call it once
		// the activity is destroyed.
		harmonicaSoundEngine.soundPool.release();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Stays null if the current key matches no case, and then no item is ticked.
		MenuItem menuItem = null;

		// Runs before each display of the menu, so the tick follows the engine's key, including
		// the KEY_D default set in the engine's constructor.
		switch (harmonicaSoundEngine.getCurrentKey()) {
		case HarmonicaSoundEngine.KEY_A:
			menuItem = menu.findItem(R.id.harmonica_key_a);
			break;
		case HarmonicaSoundEngine.KEY_AB:
			menuItem = menu.findItem(R.id.harmonica_key_ab);
			break;
		case HarmonicaSoundEngine.KEY_B:
			menuItem = menu.findItem(R.id.harmonica_key_b);
			break;
		case HarmonicaSoundEngine.KEY_BB:
			menuItem = menu.findItem(R.id.harmonica_key_bb);
			break;
		case HarmonicaSoundEngine.KEY_C:
			menuItem = menu.findItem(R.id.harmonica_key_c);
			break;
		case HarmonicaSoundEngine.KEY_CS:
			menuItem = menu.findItem(R.id.harmonica_key_cs);
			break;
		case HarmonicaSoundEngine.KEY_D:
			menuItem = menu.findItem(R.id.harmonica_key_d);
			break;
		case HarmonicaSoundEngine.KEY_E:
			menuItem = menu.findItem(R.id.harmonica_key_e);
			break;
		case HarmonicaSoundEngine.KEY_EB:
			menuItem = menu.findItem(R.id.harmonica_key_eb);
			break;
		case HarmonicaSoundEngine.KEY_F:
			menuItem = menu.findItem(R.id.harmonica_key_f);
			break;
		case HarmonicaSoundEngine.KEY_FS:
			menuItem = menu.findItem(R.id.harmonica_key_fs);
			break;
		case HarmonicaSoundEngine.KEY_G:
			menuItem = menu.findItem(R.id.harmonica_key_g);
			break;
		default:
			break;
		}

		if (menuItem != null)
			menuItem.setChecked(true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True marks the selection as handled; only unknown items take the superclass result.
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.harmonica_key_a:
			// Each key case ticks its item and updates the engine; onPrepareOptionsMenu later
			// derives the tick from the engine again.
			item.setChecked(true);
			harmonicaSoundEngine.setCurrentKey(HarmonicaSoundEngine.KEY_A);
			break;
		case R.id.harmonica_key_ab:
			item.setChecked(true);
			harmonicaSoundEngine.setCurrentKey(HarmonicaSoundEngine.KEY_AB);
			break;
		case R.id.harmonica_key_b:
			item.setChecked(true);
			harmonicaSoundEngine.setCurrentKey(HarmonicaSoundEngine.KEY_B);
			break;
		case R.id.harmonica_key_bb:
			item.setChecked(true);
			harmonicaSoundEngine.setCurrentKey(HarmonicaSoundEngine.KEY_BB);
			break;
		case R.id.harmonica_key_c:
			item.setChecked(true);
			harmonicaSoundEngine.setCurrentKey(HarmonicaSoundEngine.KEY_C);
			break;
		case R.id.harmonica_key_cs:
			item.setChecked(true);
			harmonicaSoundEngine.setCurrentKey(HarmonicaSoundEngine.KEY_CS);
			break;
		case R.id.harmonica_key_d:
			item.setChecked(true);
			harmonicaSoundEngine.setCurrentKey(HarmonicaSoundEngine.KEY_D);
			break;
		case R.id.harmonica_key_e:
			item.setChecked(true);
			harmonicaSoundEngine.setCurrentKey(HarmonicaSoundEngine.KEY_E);
			break;
		case R.id.harmonica_key_eb:
			item.setChecked(true);
			harmonicaSoundEngine.setCurrentKey(HarmonicaSoundEngine.KEY_EB);
			break;
		case R.id.harmonica_key_f:
			item.setChecked(true);
			harmonicaSoundEngine.setCurrentKey(HarmonicaSoundEngine.KEY_F);
			break;
		case R.id.harmonica_key_fs:
			item.setChecked(true);
			harmonicaSoundEngine.setCurrentKey(HarmonicaSoundEngine.KEY_FS);
			break;
		case R.id.harmonica_key_g:
			item.setChecked(true);
			harmonicaSoundEngine.setCurrentKey(HarmonicaSoundEngine.KEY_G);
			break;
		case R.id.about:
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle("Harmonica");

			try {
				// Flags 0 asks only for basic package data, which includes versionName.
				PackageInfo info = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				alertDialog.setMessage("Ad Supported\nVersion "
						+ info.versionName + ".\n\u00a9 2010-2011 Lanternworks Ltd.");
			} catch (PackageManager.NameNotFoundException nnfe) {
				// If the lookup throws, the dialog shows the same message without the version
				// line.
				alertDialog.setMessage("Ad Supported\n\u00a9 2010-2011 Lanternworks Ltd.");
			}

			alertDialog.setIcon(R.drawable.icon);
			// The empty listener keeps the button's default behaviour, which dismisses the dialog.
			alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			alertDialog.show();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
