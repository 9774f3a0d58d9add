/*
 * Robolectric tests of Play and downloading: a local HTTP server on the app's host string serves a
 * temporary folder, and each test sets up the served bytes, the file on the card or the card's
 * state, clicks Play and checks the toast, dialog, saved file or started activity. Toasts are
 * awaited through toastAfter, which idles the main looper, and the server runs only for the length
 * of each test.
 */
package com.quarinix.movieplayer_WH0109;

import static com.quarinix.movieplayer_WH0109.MenuActivityTest.launch;
import static com.quarinix.movieplayer_WH0109.MenuActivityTest.row;
import static com.quarinix.movieplayer_WH0109.MenuActivityTest.toastAfter;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import stubs.MovieServer;

// Play, download and the waiting period, against the movie server's stand-in
@RunWith(RobolectricTestRunner.class)
public class MovieTest {
	/**
	 * Bytes the app accepts as a movie in these tests, unlike the plain text it rejects.
	 */
	static final byte[] MOVIE = "\0\0\0\u0018ftypmp42\0\0\0\0".getBytes();

	/**
	 * New and empty for each test, so the server answers 404 until serve is called.
	 */
	@Rule public TemporaryFolder movies = new TemporaryFolder();
	HttpServer server;
	/**
	 * Where movie 1 is expected on the card, read to check a download and written to act as one
	 * already saved.
	 */
	File saved;

	@Before
	public void startServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its card in
		// Listening on the app's own host string lets its requests reach this server unchanged.
		server = MovieServer.start(movies.getRoot(), RuntimeEnvironment.getApplication().getString(R.string.host));
		saved = new File(Environment.getExternalStorageDirectory(), "com.quarinix.movieplayer_WH0109/movie01.m4v");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	void serve(byte[] movie) throws Exception {
		// This path under the root is the URL path the app must request for movie 1.
		File file = new File(movies.getRoot(), "androidMovie/com.example.movieplayer_WH0109/movie01.m4v");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), movie);
	}

	@Test
	public void playDownloadsMovieNotOnTheCard() throws Exception {
		serve(MOVIE);
		MenuActivity menu = launch();
		String toast = toastAfter(() -> {
			row(menu).getChildAt(1).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Checked right after the click, before toastAfter idles the looper for the result.
			assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		});
		assertEquals(menu.getString(R.string.download_complete), toast);
		assertArrayEquals(MOVIE, Files.readAllBytes(saved.toPath()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void downloadErrors() throws Exception {
		MenuActivity menu = launch();
		View play = row(menu).getChildAt(1);
		assertEquals(menu.getString(R.string.cannot_download_movie), toastAfter(play::performClick));

		serve("not a movie".getBytes());
		// Not waited on, so the next click meets a download still in progress; the empty action
		// below then waits for this one's own result.
		play.performClick();
		assertEquals(menu.getString(R.string.another_download), toastAfter(play::performClick));
		assertEquals(menu.getString(R.string.invalid_movie_format), toastAfter(() -> {}));
		// The rejected bytes must not be left on the card.
		assertFalse(saved.exists());

		server.stop(0);
		// With the server gone the request fails outright, which the app reports as
		// cannot_save_file.
		assertEquals(menu.getString(R.string.cannot_save_file), toastAfter(play::performClick));
	}

	@Test
	public void playPlaysMovieOnTheCardFullScreen() throws Exception {
		MenuActivity menu = launch();
		// A file already on the card makes Play start the player without a download.
		Files.write(saved.toPath(), MOVIE);
		row(menu).getChildAt(1).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("file://" + saved.getPath(), intent.getStringExtra("uri"));

		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		ViewGroup content = player.findViewById(android.R.id.content);
		VideoView video = (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals("file://" + saved.getPath(), shadowOf(video).getVideoURIString());
		// START means playback was begun, not just the URI set.
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void playFetchesInvalidSavedMovieAgainAndNeedsTheCard() throws Exception {
		MenuActivity menu = launch();
		View play = row(menu).getChildAt(1);
		// An invalid saved file is fetched again and overwritten.
		Files.write(saved.toPath(), "broken".getBytes());
		serve(MOVIE);
		assertEquals(menu.getString(R.string.download_complete), toastAfter(play::performClick));
		assertArrayEquals(MOVIE, Files.readAllBytes(saved.toPath()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(menu.getString(R.string.sdcard_missing), toastAfter(play::performClick));
	}

	@Test
	public void waitingPeriodHoldsMoviesAfterTheFirst() throws Exception {
		MenuActivity menu = launch();
		// The -1 default makes a missing initialTime fail the check below.
		long first = PreferenceManager.getDefaultSharedPreferences(menu).getLong("initialTime", -1);
		assertTrue(first > 0 && first <= System.currentTimeMillis());
		assertEquals(menu.getString(R.string.wait_24h), toastAfter(() -> menu.showMovie(2)));
		// Launching again must keep the first start time.
		launch();
		assertEquals(first, PreferenceManager.getDefaultSharedPreferences(menu).getLong("initialTime", -1));
	}
}
