/*
 * Three static overloads of m build Android platform objects straight from their arguments and
 * return them, holding no state between calls.
 */
package com.google.firebase

import android.webkit.TracingConfig
import android.webkit.WebMessage
import android.webkit.WebMessagePort
import dalvik.system.DelegateLastClassLoader

object `Timestamp$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(): TracingConfig.Builder {
        return TracingConfig.Builder()
    }

    @JvmStatic
    fun m(str: String?, webMessagePortArr: Array<WebMessagePort?>?): WebMessage {
        return WebMessage(str, webMessagePortArr)
    }

    @JvmStatic
    fun m(str: String?, classLoader: ClassLoader?): DelegateLastClassLoader {
        // The string becomes the loader's class search path, and classLoader becomes its parent
        // loader.
        return DelegateLastClassLoader(str, classLoader)
    }

    @JvmStatic
    fun m_2() {
    }

    @JvmStatic
    fun `m$1`() {
    }
}
