/*
 * Runs every test below once for each player screen listed in the app manifest. screens() scans
 * src/main/AndroidManifest.xml for activities named Audio plus digits, and pairs each name with
 * the order in which it appears, which is also its row in the launcher list. setUp plugs the live
 * AudioService and AudioCacheService into Robolectric's bind table, loads the screen's track
 * titles, clicks the launcher row and builds the activity that row starts. The tests then click
 * views, pick menu items and drain the main looper. Commands the screen starts are only recorded,
 * so a test must pass each one to AudioService.onStartCommand through run before it checks
 * playback state.
 */
package com.brirenex.lagutherain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every player screen of the manifest, opened from the launcher, through the steps a person takes on it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Prefix of the audio service actions; run and startedService append names such as PLAY, PAUSE
	 * or STOP to it.
	 */
	private static final String AUDIO = "com.brirenex.lagutherain.audio.action.";

	/**
	 * The "{0}" pattern labels each parameterised run with the screen's class name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() throws Exception {
		// The relative path resolves against the working directory, so the tests must run from the
		// module directory.
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")),
				StandardCharsets.UTF_8);
		// Only entries written exactly as <activity android:name=".AudioN" with one space match.
		// The match order is taken as the launcher position, so the third match gets position 2.
		Matcher matcher = Pattern.compile("<activity android:name=\"\\.(Audio\\d+)\"").matcher(manifest);
		List<Object[]> screens = new ArrayList<>();
		for (int position = 0; matcher.find(); position++) {
			screens.add(new Object[] { matcher.group(1), position });
		}
		return screens;
	}

	/**
	 * Screen class name without package, such as the text captured by the pattern in screens().
	 */
	private final String name;
	/**
	 * Row index in MainActivity's list, equal to the match index in the manifest.
	 */
	private final int launcherPosition;
	private Application app;
	private AudioService audioService;
	/**
	 * Drives the screen's lifecycle; recreate swaps the instance, so activity must be fetched
	 * again afterwards.
	 */
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	/**
	 * Titles from the array resource named <name>_track_titles, in playlist order; rows and the
	 * service's current item are checked against it.
	 */
	private String[] titles;

	public ScreensTest(String name, int launcherPosition) {
		this.name = name;
		this.launcherPosition = launcherPosition;
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source the shadow player opens reports a 60000 ms duration and no preparation
		// delay; the total-time check further down depends on the 60000.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		// The host's part: binding hands the screen the running services.
		audioService = Robolectric.buildService(AudioService.class).create().get();
		// Created but never started, so nothing runs onStartCommand until a test calls it.
		AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// One entry per action, because the bind lookup tells intents apart by action; both
		// entries return the same binder.
		for (String action : new String[] { "START", "PLAY" }) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(AUDIO + action, null, app, AudioService.class),
					new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
		}
		// The cache service is bound with a plain class intent that has no action.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
		// Looked up by name because each screen has its own array; a missing array makes setUp
		// fail with NoSuchFieldException.
		titles = app.getResources().getStringArray(resource("array", name + "_track_titles"));

		// The launcher lists the screen and starts it.
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The launcher's list is taken as the first child of its content view.
		ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// The next assertion fails if the manifest order and the launcher's list order differ.
		shadowOf(list).performItemClick(launcherPosition);
		Intent start = shadowOf(launcher).getNextStartedActivity();
		assertEquals("com.brirenex.lagutherain." + name, start.getComponent().getClassName());
		// The launcher's own intent is reused so the screen gets the extras it was started with;
		// setup takes it through create, start, resume and visible.
		controller = Robolectric.buildActivity(Class.forName(start.getComponent().getClassName())
				.asSubclass(Activity.class), start).setup();
		activity = controller.get();
		idle();
	}

	@After
	public void tearDown() {
		// The looper is drained afterwards so work posted during teardown runs inside this test.
		controller.pause().stop().destroy();
		idle();
	}

	/**
	 * Reads a generated R constant by reflection; resource("array", "Audio3_track_titles") returns
	 * the value of R$array.Audio3_track_titles.
	 */
	private static int resource(String type, String name) throws Exception {
		return Class.forName("com.brirenex.lagutherain.R$" + type).getField(name).getInt(null);
	}

	/**
	 * Runs every task that is due on the main looper, so posted UI updates are in place before
	 * assertions.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Measures and lays out the recycler at 480 by 800 pixels so that its rows exist as child
	 * views for getChildAt.
	 */
	private RecyclerView list() {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler;
	}

	/**
	 * Throws ClassCastException if the view with that id is not a TextView.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Searches from the decor view, so views anywhere in the window are found, not only those in
	 * the content area.
	 */
	private String shown(int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The next started service whose action or class is the given name. */
	private Intent startedService(String name) {
		Intent intent;
		// Started services are consumed in order and non-matching ones are dropped, so a later
		// call cannot find an intent skipped here.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (name.equals(intent.getAction()) || name.equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		// Reached when the queue of started services runs out.
		throw new AssertionError("not started: " + name);
	}

	/** Hands the service the command the screen sent, as the system does. */
	private void run(String action) {
		// Flags 0 and start id 1 are fixed; draining afterwards lets the screen update after the
		// service changes state.
		audioService.onStartCommand(startedService(AUDIO + action), 0, 1);
		idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void menu(int id) {
		// Calls the handler directly with a fake item that carries only the id, so no menu is
		// inflated.
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	/**
	 * The item id is the row position and the group picks the action, as the sound test shows: row
	 * 1 yields titles[1].
	 */
	private void contextAction(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		idle();
	}

	@Test
	public void opensFromTheLauncherWithItsPlaylist() throws Exception {
		// The expected title is the string resource <name>_activity_title.
		assertEquals(app.getString(resource("string", name + "_activity_title")),
				String.valueOf(((AndromoActivity) activity).getSupportActionBar().getTitle()));
		RecyclerView recycler = list();
		assertEquals(titles.length, recycler.getAdapter().getItemCount());
		// Row i must show titles[i], so the list keeps the array's order.
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(recycler.getChildAt(i), R.id.row_title));
		}
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsFollow() {
		// Clicking row 1 only sends a PLAY command carrying index 1; playback starts once that
		// intent reaches onStartCommand.
		list().getChildAt(1).performClick();
		Intent play = startedService(AUDIO + "PLAY");
		// -1 is the default, so the assertion also fails when the extra is missing.
		assertEquals(1, play.getIntExtra("com.brirenex.lagutherain.extra.TRACK_INDEX", -1));
		audioService.onStartCommand(play, 0, 1);
		idle();
		assertEquals(titles[1], audioService.getCurrentItem().title);
		assertTrue(audioService.isPlaying());
		assertTrue(shown(R.id.track_title).contains(titles[1]));
		// The 60000 comes from the media info provider set in setUp.
		assertEquals(TimeFormatter.format(60000), shown(R.id.time_total));
		assertTrue(visible(R.id.pause));

		// Each click is paired with a run of the command the screen sent; without it the service
		// state would not change.
		click(R.id.pause);
		run("PAUSE");
		assertTrue(audioService.isPaused());
		assertTrue(visible(R.id.play));
		// While paused the elapsed time blinks; playing shows it steadily.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(visible(R.id.time_current));
		click(R.id.play);
		run("PLAY");
		assertTrue(audioService.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// After 600 ms of playing, the elapsed time is visible again.
		assertTrue(visible(R.id.time_current));

		// From track 1, previous goes to 0 and next returns to 1.
		click(R.id.prev);
		run("PREVIOUS");
		assertEquals(titles[0], audioService.getCurrentItem().title);
		assertTrue(shown(R.id.track_title).contains(titles[0]));
		click(R.id.next);
		run("NEXT");
		assertEquals(titles[1], audioService.getCurrentItem().title);

		menu(R.id.share);
		// The share may be wrapped in a chooser; the inner EXTRA_INTENT is used when present,
		// otherwise the started intent carries the text itself.
		Intent share = shadowOf(activity).getNextStartedActivity();
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.listening_to, audioService.getNowPlayingText()),
				(send == null ? share : send).getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.stop);
		run("STOP");
		assertEquals(AudioService.PlaybackState.Stopped, audioService.getState());
		assertTrue(visible(R.id.play));
	}

	@Test
	public void modesChangeAndSurviveRecreation() {
		// Both modes are checked in the service and in the screen's shared-preferences file under
		// the keys REPEAT_MODE and PLAYLIST_MODE.
		menu(R.id.repeat_mode_single);
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
		assertEquals("ONE_TRACK", app.getSharedPreferences("com.brirenex.lagutherain.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", app.getSharedPreferences("com.brirenex.lagutherain.AudioActivity",
				Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

		// recreate builds a new activity instance, so the field must be fetched again or later
		// lookups would hit the old one.
		controller.recreate();
		activity = controller.get();
		idle();
		ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
		// The repeat indicator on the new instance must show the repeat-one icon, so the mode has
		// been restored.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void gotoCurrentTrackSaysThereIsNone() {
		// No track has been started, so the only result is a toast.
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheTrackOrSaysItCannot() throws Exception {
		// Context action with group 6 on row 0.
		contextAction(6, 0);
		Dialog dialog = null;
		// Polls up to 500 times with 10 ms sleeps, about 5 seconds, draining the looper each time
		// until a showing dialog has a title_text view; the sleeps give work on other threads time
		// to finish.
		for (int i = 0; i < 500; i++) {
			idle();
			dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				break;
			}
			Thread.sleep(10);
		}
		assertEquals(titles[0], text(dialog.findViewById(R.id.scrollview), R.id.title_text));

		// Nothing pending: the progress dialog gives way to the toast.
		dialog.dismiss();
		// With nothing pending, showing dialog 3 ends in the toast rather than a dialog.
		activity.showDialog(3);
		idle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSoundIsSetOnceStorageIsGranted() {
		// Each screen takes one of the three sound items: ringtone, notification or alarm.
		int group = 1 + launcherPosition % 3;
		// Write-settings is allowed and a GSM phone type is set, so storage permission is the only
		// gate this test exercises.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// Denied first so that the context action has to request it.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 1 with group 1, 2 or 3; launcherPosition 0 gives group 1, and 4 gives group 2
		// because 4 % 3 = 1.
		contextAction(group, 1);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The request code is read back rather than assumed, then fed to
		// onRequestPermissionsResult together with the grant.
		int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		idle();
		// Matched by class name, since this intent carries no audio action.
		Intent set = startedService(SetRingtoneService.class.getName());
		// Maps groups 1, 2, 3 to RingtoneManager TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and
		// TYPE_ALARM 4; group 3 expects 4.
		assertEquals(new int[] { 1, 2, 4 }[group - 1],
				set.getIntExtra("com.brirenex.lagutherain.SetRingtoneService.RINGTONE_TYPE", 0));
		AudioItem item = set.getParcelableExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_ITEM");
		assertEquals(titles[1], item.title);
		assertEquals("audio", set.getStringExtra("com.brirenex.lagutherain.SetRingtoneService.AUDIO_FOLDER"));
	}

	@Test
	public void upReturnsToTheLauncher() {
		menu(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
