// The start (see README.md): plays the uni-app runtime for every job. Surefire's name pattern leaves it out.
package uts.sdk.modules.hUtils

import android.content.Intent
import cn.dortemex.kdapp.wxapi.WXEntryActivity
import io.dcloud.uts.*
import java.io.File
import kotlinx.coroutines.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostExample {
	/**
	 * Reads a comma-separated system property and drops empty items. A missing property gives an
	 * empty list.
	 */
	private fun list(name: String) = System.getProperty(name, "").split(",").filter { it.isNotEmpty() }

	/**
	 * Splits each item at its first "="; an item with no "=" uses the whole text as both key and
	 * value.
	 */
	private fun fields(name: String) = UTSJSONObject(list(name).associate { it.substringBefore("=") to it.substringAfter("=") })

	/**
	 * The answer is run before waiting, and a rejection is printed as its message. There is no
	 * timeout, so a call that never completes blocks the run.
	 */
	private fun show(job: String, call: Deferred<Any?>, answer: () -> Unit) =
		println("$job: " + runCatching { answer(); runBlocking { call.await() } }.getOrElse { "rejected: ${it.message}" })

	@Test fun run() = runBlocking {
		val app = RuntimeEnvironment.getApplication()
		val host = Robolectric.buildActivity(HostActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
		println("platform_judge: ${platform_judgeByJs()}")
		for (path in list("pick")) {
			val uri = uriOf(File(path))
			show("ongetFile $path", ongetFileByJs(params(""))) { pick(host, uri) }
			show("getFileInfo $path", getFileInfoByJs()) { pick(host, uri) }
			// Uploads only when the url property is set, sending the headers and form properties
			// as fields.
			System.getProperty("url")?.let { show("upload $path", ongetFileByJs(params(it, fields("headers"), fields("form")))) { pick(host, uri) } }
		}
		val permissions = UTSArray<String>().apply { addAll(list("permissions")) }
		// Any permission not named in the grant property is denied.
		show("requestSystemPermission", requestSystemPermissionByJs(permissions)) { answerPermissions(host, list("grant")) }
		val weChat = Intent().setClassName(app.packageName, app.packageName + ".wxapi.WXEntryActivity")
		println("WXEntryActivity closed: " + Robolectric.buildActivity(WXEntryActivity::class.java, weChat).setup().get().isFinishing)
	}
}
