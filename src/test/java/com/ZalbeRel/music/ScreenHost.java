/*
 * Test base that builds AudioCacheService before each test and registers its binder with the
 * shadow application, so that a screen's bindService for that component receives it. Screens
 * created through start go through the full activity setup, are recorded, and are destroyed after
 * each test, followed by the cache. Because bindCache runs as a @Before, start must only be called
 * from test methods, after the cache is in place.
 */
package com.ZalbeRel.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** Starts player screens as the app does, with the audio cache bound, and ends them after each test. */
abstract class ScreenHost {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Package-visible so subclasses can reach the running cache service; it is reassigned before
     * every test.
     */
    ServiceController<AudioCacheService> cache;

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** The system's part: AudioCacheService answers the screen's bind. */
    @Before
    public void bindCache() {
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The binder comes from calling onBind directly, and Robolectric hands it to any
        // bindService call for this component name made through the application.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.get().onBind(null));
    }

    /** Starts the screen; the playlist not yet shown when with is false. */
    <T extends Audioplayer> T start(Class<T> screen, boolean withPlaylist) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // Recorded before the playlist step, so destroy still ends this screen if that step
        // throws.
        screens.add(controller);
        // The playlist runs only after setup, so the screen has already asked for it; with false
        // the test must run it itself.
        if (withPlaylist) {
            AudioplayerTest.runPlaylistManager();
        }
        return controller.get();
    }

    <T extends Audioplayer> T start(Class<T> screen) {
        return start(screen, true);
    }

    /** Ends each screen and the cache, so none stays registered for the next test's broadcasts. */
    @After
    public void destroy() {
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        // The cache goes last, after every screen that bound to it has been destroyed.
        cache.destroy();
    }
}
