/*
 * Drives the app's screens and services in one Robolectric process. The constructor rewires media
 * playback, AsyncTask execution and service binding; tests then open screens through the home list
 * and call pump to deliver the work those screens start. Services are created once through service
 * and shared by binding and by started intents, so state that one screen leaves in a service is
 * seen by the next. close ends the screens, newest first, and then every service.
 */
package com.velrovan.preikanankiri;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android host for the screen tests and AppRun, under Robolectric: one instance of each
 * service, created on first use; binding hands the service's own binder to the screen; started
 * services get their intents (an IntentService's onHandleIntent runs at once); AsyncTasks run
 * in place; MediaPlayer knows every data source (60 s long).
 */
final class AppHost {
    static final String PKG = "com.velrovan.preikanankiri.";
    /**
     * The Robolectric application that every screen, service and resource lookup here runs
     * against.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /** every intent a service got, in order */
    final List<Intent> delivered = new ArrayList<Intent>();
    /**
     * Keyed by class name; filled lazily by service and destroyed all together in close.
     */
    private final Map<String, ServiceController<Service>> services = new HashMap<String, ServiceController<Service>>();
    /**
     * Screens from open go in at the front, so close ends them newest first, and the home screen,
     * added at the end, last.
     */
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    private HomeActivity home;
    /** how the screens bind the cache service; the audio service they bind as they like */
    private final Intent cacheBind = new Intent().setClassName(this.app, PKG + "AudioCacheService");

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // doInBackground runs inline on the calling thread instead of a pool; results still reach
        // the screen through the main looper, which pump idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Screens bind the audio service with actions of their own, the cache service plainly
        shadowOf(this.app).setComponentNameAndServiceForBindService(
                new ComponentName(this.app, AudioService.class), this.service(PKG + "AudioService").onBind(new Intent()));
        // Bound by exact intent because the screens bind it with a plain intent; it is the same
        // instance that service() returns, so tests see the state the screens change.
        Service cacheService = this.service(PKG + "AudioCacheService");
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(this.cacheBind, this.cacheBind.getComponent(), cacheService.onBind(this.cacheBind));
    }

    @SuppressWarnings("unchecked")
    Service service(String className) {
        ServiceController<Service> service = this.services.get(className);
        if (service == null) {
            try {
                // create() runs onCreate once; later calls reuse this controller, so each class
                // has one instance.
                service = Robolectric.buildService((Class<Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                // An unknown class gives null; pump then records the intent but hands it to no
                // service.
                return null;
            }
            this.services.put(className, service);
        }
        return service.get();
    }

    /**
     * Ends the screens and services, whose receivers would otherwise stay in the process-wide
     * LocalBroadcastManager for the tests that follow.
     */
    void close() {
        for (ActivityController<?> activity : this.activities) {
            try {
                // Pause, stop and destroy in the order Android ends a screen; a screen the test
                // has already ended throws, and that is ignored.
                activity.pause().stop().destroy();
            } catch (RuntimeException e) {
                // ended already
            }
        }
        for (ServiceController<Service> service : this.services.values()) {
            service.destroy();
        }
    }

    AudioService audio() {
        return (AudioService) this.service(PKG + "AudioService");
    }

    /** Runs the main looper and hands started services their intents until nothing is left. */
    void pump() {
        // At most 200 rounds. Each round idles the main looper and then takes one started intent,
        // so work a service posts while handling it runs in the next round; returns once a round
        // finds no intent.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(this.app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // filterEquals compares action, data, type, component and categories but not extras,
            // so only the screens' own cache bind intent is skipped.
            if (intent.filterEquals(this.cacheBind)) {
                continue; // Robolectric lists bind intents as started too
            }
            this.delivered.add(intent);
            Service service = this.service(intent.getComponent().getClassName());
            try {
                if (service instanceof IntentService) {
                    // onHandleIntent is protected, so it is called by reflection: the work runs at
                    // once on this thread rather than on the IntentService worker.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else if (service != null) {
                    // Each intent gets a new start id, i + 1, counting up as Android's start ids
                    // do.
                    service.onStartCommand(intent, 0, i + 1);
                }
            } catch (ReflectiveOperationException e) {
                // Unwraps the service's own exception from InvocationTargetException so that it
                // fails the test.
                throw new AssertionError(e.getCause());
            }
        }
    }

    /** Pumps until done holds (work on other threads, e.g. a download), for at most 10 s. */
    void pumpUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 500 tries of a 20 ms sleep plus a pump give the 10 s bound; the assert then fails the
        // test if done still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            this.pump();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the launcher as Android does: the package's launch intent. */
    HomeActivity home() {
        Intent launch = this.app.getPackageManager().getLaunchIntentForPackage(this.app.getPackageName());
        // setup runs the screen through create, start and resume until it is visible.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        this.activities.add(controller);
        this.home = controller.get();
        return this.home;
    }

    /** Taps the screen's title in the home list and starts the activity that asks for. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        if (this.home == null) {
            this.home();
        }
        ListView list = this.home.findViewById(R.id.section_list);
        // The string's name is the screen's simple class name plus _activity_title; a screen class
        // Foo needs the string Foo_activity_title.
        String title = this.app.getString(this.id(screen.getSimpleName() + "_activity_title", "string"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                // Every entry whose text matches is clicked.
                shadowOf(list).performItemClick(i);
            }
        }
        // Builds the screen from the intent the home screen started, so it gets the same extras a
        // real tap gives.
        ActivityController<T> controller = Robolectric.buildActivity(screen, shadowOf(this.home).getNextStartedActivity()).setup();
        this.activities.add(0, controller);
        this.pump();
        return controller;
    }

    int id(String name, String type) {
        return this.app.getResources().getIdentifier(name, type, this.app.getPackageName());
    }

    /** The playlist row at position, laid out. */
    static View row(Activity screen, int position) {
        // Measured 1080 px wide and 100000 px tall so the layout manager lays out rows far down
        // the list, where findViewByPosition can then find them.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Presses the shown control with that id name, or else selects the options-menu item; false: neither. */
    boolean press(Activity screen, String idName) {
        int id = this.id(idName, "id");
        View control = screen.findViewById(id);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // && binds tighter than ||: a shown control is clicked, and only when the id has no view
        // does the toolbar menu get the selection; a hidden control gives false without trying the
        // menu.
        boolean pressed = control != null && control.getVisibility() == View.VISIBLE && control.performClick()
                || control == null && toolbar.getMenu().findItem(id) != null && screen.onOptionsItemSelected(toolbar.getMenu().findItem(id));
        // Pumps even when nothing was pressed, so work started earlier still runs.
        this.pump();
        return pressed;
    }

    /** The texts the screen shows, top to bottom. */
    static List<String> texts(View view, List<String> out) {
        // Invisible and gone views are skipped together with all their children; texts come depth
        // first, in child order.
        if (view.getVisibility() == View.VISIBLE) {
            // Empty texts are left out.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
        return out;
    }
}
