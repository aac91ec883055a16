package dj.mono

import dj.mono.core.DjActions
import java.lang.reflect.Proxy

/** A DjActions that records each call as "name(arg, …)". */
class Recorder {
    val calls = mutableListOf<String>()
    val actions = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DjActions::class.java)) { _, m, a ->
        calls += "${m.name}(${a?.joinToString(", ") ?: ""})"; null
    } as DjActions
}
