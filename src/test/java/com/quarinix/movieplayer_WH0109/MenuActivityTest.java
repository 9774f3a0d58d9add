/*
 * Robolectric tests of the menu screen: each launches the app's launcher activity, finds views by
 * their position in the menu rows and footer, clicks them and checks what is shown or which intent
 * is started. MovieTest imports the static helpers, so their index and timing assumptions serve
 * both classes.
 */
package com.quarinix.movieplayer_WH0109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	// Starts the activity that the manifest's launcher intent resolves to, as the launcher does
	static MenuActivity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		main.setClassName(app, launcher.activityInfo.name);
		// setup() runs create, start and resume, so the menu exists before callers read it; the
		// cast fails if the launcher entry is not a MenuActivity.
		return (MenuActivity) Robolectric.buildActivity(type, main).setup().get();
	}

	// The first movie's row: title, Play, Story
	static ViewGroup row(Activity menu) {
		// Children of a row are the title at 0, Play at 1 and Story at 2, the indexes the tests
		// click.
		return (ViewGroup) ((ViewGroup) menu.findViewById(R.id.menu_layout)).getChildAt(0);
	}

	// Runs the main looper until done, for what background threads post to it
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 seconds; the condition is checked first, so one
		// that is already true skips idling the looper.
		for(int i = 0; i < 200 && !done.getAsBoolean(); ++i){
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Running out of time fails the test rather than returning quietly.
		assertTrue(done.getAsBoolean());
	}

	static String toastAfter(Runnable action) throws InterruptedException {
		// Counted before the action so a toast from an earlier step can't end the wait; if several
		// new toasts appear, only the latest text is returned.
		int shown = ShadowToast.shownToastCount();
		action.run();
		waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void menuShowsSplashThenOneRowPerTitleAndFooter() throws Exception {
		MenuActivity menu = launch();
		View splash = menu.findViewById(R.id.splash);
		// Right after launch the splash still shows; the last step idles the looper until it is
		// GONE.
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertEquals(1, ((ViewGroup) menu.findViewById(R.id.menu_layout)).getChildCount());
		assertEquals(3, row(menu).getChildCount());
		assertEquals(1, ((ViewGroup) menu.findViewById(R.id.footer)).getChildCount());
		waitFor(() -> splash.getVisibility() == View.GONE);
	}

	@Test
	public void storyButtonOpensStoryAndBackClosesIt() throws Exception {
		MenuActivity menu = launch();
		row(menu).getChildAt(2).performClick();
		// Takes the intent the click recorded, so the story below is built with the extras the
		// menu set.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(StoryActivity.class.getName(), intent.getComponent().getClassName());
		StoryActivity story = Robolectric.buildActivity(StoryActivity.class, intent).setup().get();
		ViewGroup page = (ViewGroup) ((ViewGroup) story.findViewById(R.id.story_contents)).getChildAt(0);
		assertEquals(R.drawable.story01_bg, shadowOf(((ImageView) page.getChildAt(0)).getDrawable()).getCreatedFromResId());
		// Child 1 of the first page closes the story.
		page.getChildAt(1).performClick();
		assertTrue(story.isFinishing());

		// With id 2 the activity finishes already in create(), before start or resume.
		intent.putExtra("id", 2);
		assertTrue(Robolectric.buildActivity(StoryActivity.class, intent).create().get().isFinishing());
	}

	@Test
	public void footerOpensSupportSite() throws Exception {
		MenuActivity menu = launch();
		((ViewGroup) menu.findViewById(R.id.footer)).getChildAt(0).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(menu.getString(R.string.support_url)), intent.getData());
	}
}
