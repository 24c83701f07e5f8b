/*
 * Checks, under Robolectric, what three overloads of one static helper are expected to return for
 * their arguments: a builder that builds a non-null object, a WebMessage, and a class loader.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 19: each overload of the Kotlin outline builds its platform object from its arguments. */
@RunWith(RobolectricTestRunner.class)
public class ApiOutlineTest {
    @Test
    public void overloadsBuildTheirPlatformObjects() {
        assertNotNull(Timestamp$$ExternalSyntheticApiModelOutline0.m().build());

        WebMessage message = Timestamp$$ExternalSyntheticApiModelOutline0.m("hello", (WebMessagePort[]) null);
        assertEquals("hello", message.getData());
        // A null port array passed in is expected to come back as null ports, not as an empty
        // array.
        assertNull(message.getPorts());

        ClassLoader parent = getClass().getClassLoader();
        // The jar path names no real file, and only the loader's parent link is compared.
        assertSame(parent, Timestamp$$ExternalSyntheticApiModelOutline0.m("/nonexistent.jar", parent).getParent());
    }
}
