/*
 * Opens the app from its home screen, goes into one section, and logs what each pressed control
 * changes. For each press it logs the player state, the now-playing text, the texts that left or
 * joined the screen, and every activity the press started. AppHost holds the running app. show()
 * stores the latest texts in shown, so each press is compared with the screen as it was just
 * before.
 */
package com.velrovan.preikanankiri;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as Android does and prints what the screens show:
 * mvn -q test -Dtest=AppRun -Dapp.open=Audio356226 -Dapp.press=pause,play,next,stop,share
 * app.open names the section to open from the home screen, app.press the controls to press in
 * turn (ids of the music controls or of the options menu). Run by the ordinary tests with the
 * defaults below.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    /**
     * Texts from the latest show(). They are the before-picture for the next press. show() swaps
     * in a new list before the diff edits the old one.
     */
    private List<String> shown;

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        HomeActivity home = host.home();
        this.print("Home", AppHost.texts(home.getWindow().getDecorView(), new ArrayList<String>()));
        // The section is loaded by class name: AppHost.PKG followed by app.open. A name that is no
        // class ends the run with ClassNotFoundException.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> section = (Class<? extends Activity>) Class.forName(
                AppHost.PKG + System.getProperty("app.open", "Audio356226"));
        Activity screen = host.open(section).get();
        this.print(section.getSimpleName(), this.show(screen));
        // Fails the run when the section shows one text or none.
        assertTrue(this.shown.size() > 1);
        for (String control : System.getProperty("app.press", "pause,play").split(",")) {
            // A false result is logged as "(not shown)", and the loop goes on with the next
            // control.
            boolean pressed = host.press(screen, control.trim());
            List<String> gone = this.shown;
            List<String> now = this.show(screen);
            // Texts in both lists are struck from both, one occurrence at a time, so repeats are
            // matched by count. Before [A, B, B] and after [B, C] leave gone [A, B] and new [C].
            // The loop walks a copy because gone shrinks inside it.
            for (String text : new ArrayList<String>(gone)) {
                if (now.remove(text)) {
                    gone.remove(text);
                }
            }
            System.out.println("press " + control + (pressed ? "" : " (not shown)") + ": player " + host.audio().getState()
                    + " \"" + host.audio().getNowPlayingText() + "\"" + (gone.isEmpty() ? "" : ", gone " + gone)
                    + (now.isEmpty() ? "" : ", new " + now));
            // Drains every activity started since the last press, printing each one's action and
            // extras.
            for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
                System.out.println("   started " + started.getAction() + " " + started.getExtras());
            }
        }
        host.close();
    }

    private List<String> show(Activity screen) {
        AppHost.row(screen, 0);
        this.shown = AppHost.texts(screen.getWindow().getDecorView(), new ArrayList<String>());
        // A copy is returned so the caller's removals leave the stored baseline whole.
        return new ArrayList<String>(this.shown);
    }

    private void print(String title, List<String> texts) {
        System.out.println("== " + title);
        for (String text : texts) {
            System.out.println("   " + text);
        }
    }
}
