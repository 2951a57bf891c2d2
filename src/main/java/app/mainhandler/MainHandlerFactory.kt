/*
 * Builds handlers on any looper and, once when the object is initialized, a coroutine dispatcher
 * over an async handler on the main looper. createHandler picks the path by API level: reflective
 * createAsync on API 28 and later, the hidden three-argument constructor before that, and a plain
 * Handler when async is false. If any step throws during initialization, mainDispatcher is null.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.mainhandler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.android.HandlerDispatcher

@Suppress("PrivateApi", "NewApi")
object MainHandlerFactory {
    @Volatile
    private var choreographer: Choreographer? = null

    @JvmField
    val mainDispatcher: HandlerDispatcher? = runCatching {
        val mainHandler = createHandler(Looper.getMainLooper(), true)
        HandlerContext(mainHandler)
    }.getOrNull()

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        return when {
            !async -> Handler(looper)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
            else -> createHandlerPreP(looper)
        }
    }

    // Before API 28 the async constructor is hidden; fall back to a plain handler when it is missing.
    private fun createHandlerPreP(looper: Looper): Handler {
        // The null callback and true flag passed below request asynchronous messages; if the
        // constructor is absent, async silently becomes a normal handler.
        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
        } catch (e: NoSuchMethodException) {
            return Handler(looper)
        }
        return constructor.newInstance(looper, null, true)
    }
}
