// Stand-in for the uni-app network module's uploadFile (io.dcloud.uniapp.extapi): a multipart POST
// through OkHttp, in the background; any HTTP answer is a success.
package io.dcloud.uniapp.extapi

import android.net.Uri
import android.provider.OpenableColumns
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSError
import kotlin.concurrent.thread
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import uts.sdk.modules.DCloudUniNetwork.UploadFileOptions
import uts.sdk.modules.DCloudUniNetwork.UploadFileSuccess

fun uploadFile(options: UploadFileOptions) {
	val resolver = UTSAndroid.getUniActivity()!!.contentResolver
	val uri = Uri.parse(options.filePath)
	thread {
		val result = runCatching {
			val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
				?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
			val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
			val body = MultipartBody.Builder().setType(MultipartBody.FORM)
			options.formData.toMap().forEach { (key, value) -> body.addFormDataPart(key, "$value") }
			// The part name is always "file" here, while uni-app's uploadFile takes it from the
			// options' name.
			body.addFormDataPart("file", name, bytes.toRequestBody())
			val request = Request.Builder().url(options.url).post(body.build())
			options.header.toMap().forEach { (key, value) -> request.header(key, "$value") }
			OkHttpClient().newCall(request.build()).execute().use { it.body!!.string() }
		}
		result.fold({ options.success(UploadFileSuccess(it)) }, { options.fail(UTSError("$it")) })
	}
}
