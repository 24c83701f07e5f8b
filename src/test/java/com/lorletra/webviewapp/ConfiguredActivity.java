package com.lorletra.webviewapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** MainActivity whose raw nav_config.json, and any strings given, are the test's own. */
public class ConfiguredActivity extends MainActivity {
    private static String config;
    private static final Map<Integer, String> strings = new HashMap<>();
    private Resources resources;

    /**
     * Starts it as Android does, stringsToSet being pairs of a string resource id and its value, and
     * closes Android's notification permission dialog, if it was opened, as a user would.
     */
    static ConfiguredActivity start(String json, Object... stringsToSet) {
        config = json;
        strings.clear();
        for (int i = 0; i < stringsToSet.length; i += 2) {
            strings.put((Integer) stringsToSet[i], (String) stringsToSet[i + 1]);
        }
        ConfiguredActivity activity = Robolectric.buildActivity(ConfiguredActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        if (dialog != null) shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, null);
        return activity;
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            Resources base = super.getResources();
            resources = new Resources(base.getClassLoader()) {
                @Override
                public InputStream openRawResource(int id) {
                    return id == R.raw.nav_config
                            ? new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))
                            : super.openRawResource(id);
                }

                @Override
                public CharSequence getText(int id) {
                    return strings.containsKey(id) ? strings.get(id) : super.getText(id);
                }
            };
            resources.setImpl(base.getImpl());
        }
        return resources;
    }
}
