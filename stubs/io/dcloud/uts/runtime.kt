// Stand-in for the host app runtime (io.dcloud.uts), which no registry serves: only the members the module calls.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context

open class UTSObject

/** A JS object as it arrives from the app's JS side: a string-keyed map. */
open class UTSJSONObject : LinkedHashMap<String, Any?>()

/** A JS function handed in by the app's JS side. */
fun interface UTSCallback {
  operator fun invoke(vararg args: Any?)
}

open class UTSArray<E>(items: Collection<E> = emptyList()) : ArrayList<E>(items) {
  val length: Number get() = size
}

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().apply { putAll(pairs) }

object UTSAndroid {
  fun getAppContext(): Context? = ActivityThread.currentApplication()
}
