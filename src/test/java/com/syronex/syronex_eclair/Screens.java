package com.syronex.syronex_eclair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** Drives the running activity as a person would: tabs, keys, waiting for the tasks. */
class Screens {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    Screens() {
        // Each test has a new data folder, but FileProvider keeps the first one's paths in a static
        // cache that no device process outlives.
        try {
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // normal permissions, which a device grants when it installs the app
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** Shows the tab at position and returns its fragment's view. */
    View tab(int position, Class<? extends Fragment> type) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return fragment.getView();
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Focuses the box, then presses the keys in order. */
    void type(View tab, int box, int... keys) {
        tab.findViewById(box).requestFocus();
        // Robolectric's activity reports only the focus that a test sets
        shadowOf(activity).setCurrentFocus(tab.findViewById(box));
        for (int key : keys) tab.findViewById(key).performClick();
        idle();
    }

    /** Presses GO and waits, at most 60 s, until the analysis gives GO back. */
    void go(View tab) throws InterruptedException {
        View go = tab.findViewById(R.id.button_go);
        go.performClick();
        for (int i = 0; i < 600; i++) {
            idle();
            if (go.isEnabled()) return;
            Thread.sleep(100);
        }
        throw new AssertionError("the analysis did not end");
    }

    /** The bytes of the file that the last started viewer was given. */
    byte[] viewedFile() throws Exception {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = view.getData();
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.syronex.syronex_eclair.fileprovider/files/syronex.pdf", uri.toString());
        return Files.readAllBytes(new File(activity.getFilesDir(), uri.getLastPathSegment()).toPath());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
