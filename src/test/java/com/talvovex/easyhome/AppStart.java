/*
 * Resolves the package's launch intent through the package manager and builds that activity with
 * Robolectric. It reads the activity that the first one started from the shadow application and
 * builds that one too. It then advances the main looper so delayed work can finish. Finally it
 * walks the decor view tree and prints each visible, non-empty text.
 */
package com.talvovex.easyhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as a phone's launcher does, through its launcher intent, and prints the screen
 * that opens and the texts on it. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity is set up fully, but anything it starts is only recorded by the shadow, so
		// the next screen is read back and built by hand.
		Activity launcher = startActivity(launch);
		Intent next = shadowOf(app).getNextStartedActivity();
		System.out.println("Launched " + launch.getComponent().getShortClassName() + ", which opened "
				+ next.getComponent().getShortClassName() + (launcher.isFinishing() ? " and closed itself" : ""));
		Activity screen = startActivity(next);
		// Eight seconds of main-looper time run delayed posts before the texts are read, so the
		// printed screen is the one a user would see after it settles.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
		printTexts(screen.getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	private static Activity startActivity(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component; for an intent without one, getComponent()
		// returns null and this line throws.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void printTexts(View view) {
		// A hidden, fully transparent or zero-width-scaled view ends the walk for its whole
		// subtree, since none of its children can be seen either.
		if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f || view.getScaleX() == 0f) {
			return;
		}
		// Empty texts are skipped, so blank labels and unfilled fields print nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
