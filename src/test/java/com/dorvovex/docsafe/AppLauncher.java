/*
 * main runs the Launch class through JUnitCore, so the Robolectric runner sets up the app's
 * environment, and then turns the result into the exit code. launch follows the chain of started
 * activities by alternating start and waitForNextActivity. It then walks the view tree of the last
 * screen with printTexts.
 */
package com.dorvovex.docsafe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.DocsafeBackend;

/**
 * Starts the app under Robolectric as a device would: it does the host's part (start the LAUNCHER
 * intent, start each activity the app starts) and prints the screen reached. The backend stand-in
 * must be running (README). Not a test: surefire runs no class of this name.
 */
public final class AppLauncher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        // Failures are only collected in the result, so their traces are printed here before the
        // process exits with 1.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Launch {

        @Test
        public void launch() throws Exception {
            DocsafeBackend.trustCertificate();
            Application application = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(application.getPackageName());
            // Takes the first activity that answers the LAUNCHER intent for this package; get(0)
            // throws if none matches.
            ResolveInfo launcher = application.getPackageManager().queryIntentActivities(intent, 0).get(0);
            // Sets an explicit component, because start reads the class name from it.
            intent.setClassName(application, launcher.activityInfo.name);

            Activity screen = null;
            // Each round starts one activity and lets it run until it starts the next one.
            for (int round = 0; round < 10 && intent != null; round++) {
                screen = start(intent);
                intent = waitForNextActivity(application);
            }
            // At most ten activities are started, and screen holds the last one built. The loop
            // runs at least once because intent starts non-null.
            System.out.println("Screen reached: " + screen.getClass().getSimpleName());
            printTexts(screen.getWindow().getDecorView());
        }

        @SuppressWarnings("unchecked")
        private static Activity start(Intent intent) throws ClassNotFoundException {
            // Only intents with an explicit component work here, since an implicit intent has a
            // null component and fails at getComponent.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("Starting " + type.getSimpleName());
            // setup drives create, start, postCreate, resume and visible, so the screen is laid
            // out before its texts are read.
            return Robolectric.buildActivity(type, intent).setup().get();
        }

        private static Intent waitForNextActivity(Application application) throws InterruptedException {
            for (int i = 0; i < 50; i++) {
                // Each try advances the main looper by 200 ms of simulated time, then sleeps 100
                // ms of real time so background threads can post results. Fifty tries give about 5
                // s real and 10 s simulated time before null ends the chain.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                Intent next = shadowOf(application).getNextStartedActivity();
                if (next != null) {
                    return next;
                }
                Thread.sleep(100);
            }
            return null;
        }

        private static void printTexts(View view) {
            // Only shown TextViews with non-empty text are printed. Buttons count as well, since
            // Button extends TextView.
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            // Visits children depth-first in child order, so the texts come out in the order of
            // the view tree.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
