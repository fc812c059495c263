/*
 * Robolectric tests that call the plugin's JS-facing functions against HostActivity and the
 * DocumentsStandIn provider. Each call returns a Deferred straight away, and pick or
 * answerPermissions then answers the picker or permission request that the call opened. That order
 * is required, because those helpers read the request the call has just made. Outcomes are
 * compared as UTSJSONObject fields, as returned strings, or as the messages of rejections.
 * UTSAndroid is a shared singleton, so every test clears its listeners and gets a fresh host
 * activity.
 */
package uts.sdk.modules.hUtils

import android.Manifest.permission.*
import android.content.Intent
import cn.dortemex.kdapp.BuildConfig
import cn.dortemex.kdapp.wxapi.WXEntryActivity
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.*
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HUtilsTest {
	@get:Rule val folder = TemporaryFolder()
	/**
	 * Creating HostActivity sets UTSAndroid.activity to this instance.
	 */
	private val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
	/**
	 * Lazy because field initialisers run before the TemporaryFolder rule creates its folder, so
	 * newFile could not be called yet. The text is 16 bytes, which is the size the tests expect.
	 */
	private val report by lazy { folder.newFile("report.pdf").apply { writeText("quarterly report") } }

	init {
		// Drops activity-result listeners left by calls in earlier tests, which would otherwise
		// receive this test's results as well.
		UTSAndroid.offAppActivityResult()
	}

	/**
	 * Catches both rejections and the 10-second timeout, so a call that never completes fails the
	 * test instead of hanging.
	 */
	private fun result(call: Deferred<Any?>) = runCatching { runBlocking { withTimeout(10_000) { call.await() } } }

	private fun json(call: Deferred<Any?>) = result(call).getOrThrow() as UTSJSONObject

	@Test fun platformIsAndroid() = assertEquals("android", platform_judgeByJs())

	@Test fun pickedFileInfo() = runBlocking {
		val uri = uriOf(report)
		val info = json(ongetFileByJs(params("")).also { pick(host, uri) })
		assertEquals(listOf("$uri", "report.pdf", 16L), listOf(info["filePath"], info["fileName"], info["fileSize"]))
	}

	@Test fun pickedFileCopiedToCache() = runBlocking {
		val result = json(getFileInfoByJs().also { pick(host, uriOf(report)) })
		val data = result["data"] as UTSJSONObject
		val copy = File(host.cacheDir, "report.pdf")
		assertEquals("quarterly report", copy.readText())
		// The size comes back as the string "16", mime holds the extension and type holds the
		// provider's guess.
		assertEquals(listOf(true, "file://$copy", "16", "application/pdf", "pdf"), listOf(result["success"], data["filePath"], data["size"], data["type"], data["mime"]))
	}

	@Test fun pickFailures() = runBlocking {
		assertEquals("文件选择返回空", result(getFileInfoByJs().also { pick(host, null) }).exceptionOrNull()?.message)
		assertEquals("文件选择返回空", result(ongetFileByJs(params("")).also { pick(host, null) }).exceptionOrNull()?.message)
		// The file is missing, so the cursor is empty and no name can be found. The call resolves
		// with success false rather than rejecting.
		val unnamed = json(getFileInfoByJs().also { pick(host, uriOf(File(folder.root, "gone.txt"))) })
		assertEquals(listOf(false, "获取文件名失败"), listOf(unnamed["success"], unnamed["error"]))
		// The escaping display name still lands directly in cacheDir as escaped.pdf.
		val outside = json(getFileInfoByJs().also { pick(host, uriOf(report, "../../escaped.pdf")) })["data"] as UTSJSONObject
		assertEquals("file://${host.cacheDir}/escaped.pdf", outside["filePath"])
		val waiting = getFileInfoByJs()
		// A result with request code 1002 and result code 0 must leave the call pending, neither
		// resolving nor rejecting.
		shadowOf(host).callOnActivityResult(1002, 0, Intent().setData(uriOf(report)))
		assertFalse(waiting.isCompleted)
		// With no activity, both functions reject at once with the same message.
		UTSAndroid.activity = null
		for (call in listOf(getFileInfoByJs(), ongetFileByJs(params("")))) assertEquals("activity 不存在", result(call).exceptionOrNull()?.message)
	}

	@Test fun pickedFileUploaded() = runBlocking {
		var received = ""
		val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
		server.createContext("/") {
			// The header value is placed in front of the body, so the test checks the "t1" prefix
			// and then searches for each multipart piece.
			received = it.requestHeaders.getFirst("X-Token") + it.requestBody.readBytes().decodeToString()
			// A length of 0 makes the server send a chunked body of any length.
			it.sendResponseHeaders(200, 0)
			it.responseBody.use { body -> body.write("stored".toByteArray()) }
		}
		server.start()
		val url = "http://127.0.0.1:${server.address.port}/"
		val upload = ongetFileByJs(params(url, UTSJSONObject(mapOf("X-Token" to "t1")), UTSJSONObject(mapOf("folder" to "inbox"))))
		assertEquals("stored", result(upload.also { pick(host, uriOf(report)) }).getOrThrow())
		server.stop(0)
		assertTrue(received.startsWith("t1"))
		for (part in listOf("name=\"folder\"", "inbox", "filename=\"report.pdf\"", "quarterly report")) assertTrue(part, part in received)
	}

	@Test fun uploadToClosedPortRejects() = runBlocking {
		// The socket binds a free port and closes it again, so nothing listens there and the
		// upload call rejects.
		val port = ServerSocket(0).use { it.localPort }
		assertTrue(result(ongetFileByJs(params("http://127.0.0.1:$port/")).also { pick(host, uriOf(report)) }).isFailure)
	}

	private fun permissionResult(grant: List<String>) = runBlocking {
		val call = requestSystemPermissionByJs(utsArrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE))
		answerPermissions(host, grant)
		json(call).toString()
	}

	/**
	 * Both permissions granted gives status 1.
	 */
	@Test fun permissionsGranted() =
		assertEquals("{\"status\":1,\"msg\":\"权限请求成功\"}", permissionResult(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)))

	/**
	 * With nothing granted, every permission is denied, which gives status 0.
	 */
	@Test fun permissionsDenied() = assertEquals("{\"status\":0,\"msg\":\"拒绝权限\"}", permissionResult(listOf()))

	@Test fun weChatCallbackClosesEntryActivity() {
		val intent = Intent().setClassName(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID + ".wxapi.WXEntryActivity")
		// The entry activity has to be exported in the manifest so that another app can start it.
		assertTrue(host.packageManager.resolveActivity(intent, 0)!!.activityInfo.exported)
		assertTrue(Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get().isFinishing)
	}
}
