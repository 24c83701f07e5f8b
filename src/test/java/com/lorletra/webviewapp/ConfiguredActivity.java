package com.lorletra.webviewapp;

import android.content.Intent;
import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;

/** MainActivity whose raw nav_config.json is the test's own JSON. */
public class ConfiguredActivity extends MainActivity {
    private static String config;
    private Resources resources;

    static ConfiguredActivity start(String json, Intent intent) {
        config = json;
        return Robolectric.buildActivity(ConfiguredActivity.class, intent).setup().get();
    }

    static ConfiguredActivity start(String json) {
        return start(json, new Intent(Intent.ACTION_MAIN));
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            Resources base = super.getResources();
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public InputStream openRawResource(int id) {
                    return id == R.raw.nav_config
                            ? new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8))
                            : super.openRawResource(id);
                }
            };
        }
        return resources;
    }
}
