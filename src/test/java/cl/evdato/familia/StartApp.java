package cl.evdato.familia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): plays the host's part and no more. With the stand-in servers
 * running, it starts the activity the manifest declares as MAIN/LAUNCHER, brings up each activity
 * the app itself starts, lets the main looper run the network answers and prints what the screen
 * it reaches shows. Not part of the default test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void start() throws Exception {
        Intent intent = StandIn.app().getPackageManager()
                .getLaunchIntentForPackage(StandIn.app().getPackageName());
        Activity screen = null;
        while (intent != null) {
            screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                    intent).setup().get();
            StandIn.settle();
            intent = shadowOf(StandIn.app()).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(StandIn.app()).getNextStartedActivity();
            }
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (TextView v : StandIn.textViews(screen.getWindow().getDecorView())) {
            String id = v.getId() == View.NO_ID ? "-" : v.getResources().getResourceEntryName(v.getId());
            System.out.println("  " + id + ": " + v.getText());
        }
    }
}
