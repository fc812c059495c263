// Stand-in for the uni-app runtime (io.dcloud.uts), the host program that runs the app's pages:
// what the plugin calls, and the host activity, which hands its results on to UTSAndroid.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import org.json.JSONTokener

annotation class JsonNotNull

open class UTSObject

open class UTSArray<E> : ArrayList<E>()

fun <E> utsArrayOf(vararg items: E) = UTSArray<E>().apply { addAll(items) }

class Map<K, V>(pairs: List<List<Any?>>) : LinkedHashMap<K, V>() {
	init {
		pairs.forEach { put(it[0] as K, it[1] as V) }
	}
}

open class UTSJSONObject(map: kotlin.collections.Map<String, Any?> = emptyMap()) : UTSObject() {
	private val entries = LinkedHashMap(map)

	operator fun get(key: String) = toMap()[key]

	fun toMap(): kotlin.collections.Map<String, Any?> {
		val all = LinkedHashMap<String, Any?>()
		var type: Class<*> = javaClass
		while (type != UTSJSONObject::class.java) {
			type.declaredFields.filterNot { it.isSynthetic }.forEach { it.isAccessible = true; all[it.name] = it.get(this) }
			type = type.superclass
		}
		return all + entries
	}

	private fun toJSON(): JSONObject = JSONObject(toMap().mapValues { (it.value as? UTSJSONObject)?.toJSON() ?: it.value })

	override fun toString() = toJSON().toString()
}

object JSON {
	/**
	 * Only objects are converted; arrays stay JSONArray here, whereas uni-app's JSON.parse gives
	 * UTSArray.
	 */
	fun parse(text: String): Any? = utsValue(JSONTokener(text).nextValue())

	private fun utsValue(value: Any?): Any? = if (value !is JSONObject) value
		else UTSJSONObject(value.keys().asSequence().associateWith { utsValue(value.get(it)) })
}

class UTSError(message: String) : Exception(message)

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	internal val deferred = CompletableDeferred<T>()

	init {
		executor({ deferred.complete(it) }, { deferred.completeExceptionally(it as? Throwable ?: UTSError("$it")) })
	}
}

fun <T> UTSPromise<T>.toDeferred() = deferred

object console {
	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

object UTSAndroid {
	var activity: Activity? = null
	private val resultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()
	private var permissionListener: (Array<out String>, IntArray) -> Unit = { _, _ -> }

	fun getUniActivity() = activity

	fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
		resultListeners += listener
	}

	fun offAppActivityResult() = resultListeners.clear()

	fun requestSystemPermission(context: Activity, permissions: UTSArray<String>, success: (Boolean, UTSArray<String>) -> Unit, failure: (Boolean, UTSArray<String>) -> Unit) {
		permissionListener = { asked, results ->
			val granted = UTSArray<String>()
			val denied = UTSArray<String>()
			asked.forEachIndexed { i, name -> (if (results[i] == PackageManager.PERMISSION_GRANTED) granted else denied) += name }
			if (granted.isEmpty()) failure(denied.none { context.shouldShowRequestPermissionRationale(it) }, denied)
			else success(denied.isEmpty(), granted)
		}
		context.requestPermissions(permissions.toTypedArray(), 1)
	}

	internal fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) =
		resultListeners.toList().forEach { it(requestCode, resultCode, data) }

	internal fun permissionsResult(permissions: Array<out String>, results: IntArray) = permissionListener(permissions, results)
}

class HostActivity : Activity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		UTSAndroid.activity = this
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = UTSAndroid.activityResult(requestCode, resultCode, data)

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
		UTSAndroid.permissionsResult(permissions, grantResults)
}
