/*
 * Calls SetRingtoneService.onHandleIntent directly on the test thread with a one-track playlist.
 * It then checks the default sound, the copied file and the toast, once for each sound type and
 * once for an asset that does not exist. setSound builds the intent the screens send, with item,
 * folder and type extras, and drains the main looper so that toasts and broadcasts posted by the
 * service arrive before the assertions.
 */
package com.brirenex.lagutherain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private SetRingtoneService service;

	@Before
	public void setUp() {
		// The app targets SDK 28, whose MediaStore takes DATA rows; the fake provider models scoped storage
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		// Built and created but never started; each test hands it intents itself.
		service = Robolectric.buildService(SetRingtoneService.class).create().get();
	}

	private void setSound(String file, int type) {
		// Whatever folder the builder derives from "Test/playlist_0" is passed on unchanged
		// through the AUDIO_FOLDER extra.
		Playlist playlist = new Playlist.PlaylistBuilder("Test/playlist_0", null).addTracks(new String[] { file },
				new String[] { "Track" }, new String[] { "" }, new String[] { "asset" }).build();
		service.onHandleIntent(new Intent(service, SetRingtoneService.class)
				.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
				.putExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
				.putExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", type));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void makesBundledTrackTheDefaultSoundOfEachType() {
		Context context = RuntimeEnvironment.getApplication();
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		for (int i = 0; i < types.length; i++) {
			// The same asset is set as each type in turn; each pass expects a default URI for that
			// type and a non-empty copy in the matching public directory.
			setSound("audio/silence.wav", types[i]);

			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
			assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "silence.wav").length() > 0);
		}
		// Only the latest toast is kept, so the text is the one from the alarm pass.
		assertEquals("alarm sound set", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingAssetReportsError() {
		final List<String> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.brirenex.lagutherain.SetRingtoneService.ERROR");
		// CATEGORY_DEFAULT lets the filter also match an error intent that carries that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);

		setSound("audio/missing.wav", RingtoneManager.TYPE_RINGTONE);

		// Exactly one error broadcast, no default ringtone set, and the failure toast.
		assertEquals(1, answers.size());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE));
		assertEquals("Unable to set ringtone", ShadowToast.getTextOfLatestToast());
	}
}
