/*
 * Bridges file picking and runtime permission requests between the uni-app JS layer and Android.
 * Both file functions open the system ACTION_GET_CONTENT picker with request code 1001. Each then
 * registers a global activity-result listener and removes it once a result with that code arrives.
 * ongetFile either uploads the picked URI or resolves with its name and size, while getFileInfo
 * resolves with the parsed output of FileUtils.copyFileToTempDir. The ByJs wrappers turn each
 * UTSPromise into a Deferred for the JS bridge.
 */
package uts.sdk.modules.hUtils

import android.content.Intent
import android.provider.OpenableColumns

import io.dcloud.uniapp.extapi.uploadFile
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console
import io.dcloud.uts.toDeferred
import io.dcloud.uts.utsArrayOf

import kotlinx.coroutines.Deferred

import uts.FileUtils.android.FileUtils
import uts.sdk.modules.DCloudUniNetwork.UploadFileOptions

val platform_judge = fun () : String {
    return "android"
}

// 获取文件的function
fun ongetFile(options: GetFileParams): UTSPromise<Any?> = UTSPromise { resolve, reject ->
	try {
		// 解构参数
		val url = options.url ?: ""
		// Missing form data or headers default to empty objects, so the upload always receives
		// non-null values.
		val extraParams = options.extraParams ?: UTSJSONObject()
		val headers = options.headers ?: UTSJSONObject()
		// 获取当前的 activity
		val context = UTSAndroid.getUniActivity()
		if (context == null) {
			reject(UTSError("activity 不存在"));
			return@UTSPromise
		}
		val intent = Intent(Intent.ACTION_GET_CONTENT)
	    intent.setType("*/*");
	    intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Both picker functions use 1001, and the listener checks only this code.
		val requestCode = 1001
	    context.startActivityForResult(intent, requestCode);
		// 回调返回的值
		UTSAndroid.onAppActivityResult(fun(_requestCode: Int, resultCode: Int, data: Intent?) {
			// A result with another code leaves the listener registered and the promise pending.
			if (_requestCode != requestCode) {
				return
			}
			// 接口返回的结果fileUri
			var fileUri = data?.getData() ?: return run { UTSAndroid.offAppActivityResult(); reject(UTSError("文件选择返回空")) }
			// A non-empty url uploads the content URI and resolves with the server's response
			// data. An empty url resolves with path, name and size instead.
			if( url != "") {
				// 当有url的时候直接上传文件
				uploadFile(
					UploadFileOptions(
						url = url,
						filePath = fileUri.toString(),
						header = headers,
						formData = extraParams,
						success = fun(res) {
							resolve(res.data)
						},
						fail = fun(err){
							reject(err)
						},
					)
				)
			}else {
				// 没有url的时候获取文件信息
				// 获取文件名
				var fileName = ""
				var cursor = context.contentResolver.query(fileUri, null, null, null, null)
				// If the provider returns no row, fileName stays an empty string.
				if (cursor != null && cursor.moveToFirst()) {
				    fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
				}
				cursor?.close();
				// 获取文件的大小
				var fileSize = context.contentResolver.openFileDescriptor(fileUri, "r")?.use { it.getStatSize() } ?: 0
				// 直接将文件的名称，大小，以及路径返回回去
				resolve(
					UTSJSONObject(Map<String, Any>(
						utsArrayOf( 
							utsArrayOf("filePath", fileUri.toString()),
							utsArrayOf("fileName", fileName),
							utsArrayOf("fileSize", fileSize)
						)
					))
				)
			}
			// This runs right after the upload starts, not when it finishes. The upload callbacks
			// still settle the promise later.
			UTSAndroid.offAppActivityResult();
		})
		
	} catch (e: Throwable) {
		reject(e)
	}
}

// 使用file-system-picker进行选择文件
fun getFileInfo():UTSPromise<Any?> = UTSPromise{
	resolve, reject ->
	try {
		// 获取当前的 activity
		val context = UTSAndroid.getUniActivity()
		if (context == null) {
			reject(UTSError("activity 不存在"));
			return@UTSPromise
		}
		val intent = Intent(Intent.ACTION_GET_CONTENT)
	    intent.setType("*/*");
	    intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Grants this app read access to the returned content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		 // 启动 Activity 进行结果回调
		val requestCode = 1001
	    context.startActivityForResult(intent, requestCode);
		// 回调返回的值
		UTSAndroid.onAppActivityResult(fun(_requestCode: Int, resultCode: Int, data: Intent?) {
			if (_requestCode != requestCode) {
				return
			}
			try {
				// 接口返回的结果fileUri
				var fileUri = data?.getData() ?: throw UTSError("文件选择返回空")
				// The helper's return value is parsed as JSON. Any throw from the copy or the
				// parse goes to the catch, which unregisters the listener and rejects.
				resolve(JSON.parse(FileUtils.copyFileToTempDir(context, fileUri)))
				UTSAndroid.offAppActivityResult();
			}catch (e: Throwable) {
				console.error("error", e)
				UTSAndroid.offAppActivityResult();
				reject(e)
			}
		})
		
	} catch (e: Throwable) {
		console.error("error", e)
		reject(e)
	}
}

// 向发传递动态权限
fun requestSystemPermission(requestPermission: UTSArray<String>):UTSPromise<Any?>  = UTSPromise {
	resolve, reject ->
	try {
		// 尝试获取 activity 不存在接口会崩溃，所以使用trycatch 
		val context = UTSAndroid.getUniActivity()!!
		 // If there is no activity, the !! above throws and the catch resolves status 0. This
		 // promise resolves in every path and never rejects.
		 UTSAndroid.requestSystemPermission(
			context,
			requestPermission,
			fun (allRight: Boolean, grantedList: UTSArray<String>) { 
				// allRight is false when any requested permission was not granted, giving status
				// 0. Full success gives status 1.
				if(!allRight) {
					resolve(object: UTSJSONObject(){
						var status: Number = 0
						var msg: String = "拒绝权限"
					})
				}else {
					resolve(object: UTSJSONObject(){
						var status: Number = 1
						var msg: String = "权限请求成功"
					})
				}
			},
			fun (doNotAskAgain: Boolean, deniedList: UTSArray<String>){
				// The denial callback reports the same status 0 as a partial grant.
				resolve(object: UTSJSONObject(){
					var status: Number = 0
					var msg: String = "拒绝权限"
				})
			})
	}catch (e: Throwable) {
		resolve(object: UTSJSONObject(){
			var status: Number = 0
			var msg: String = "拒绝权限"
		})
	}
}

fun platform_judgeByJs(): String {
    return platform_judge()
}

suspend fun ongetFileByJs(options: GetFileParamsJSONObject): Deferred<Any?> {
    // Copies the JSON object's three fields into GetFileParams and awaits nothing; it only
    // converts the promise.
    return ongetFile(GetFileParams(options.url, options.extraParams, options.headers)).toDeferred()
}

suspend fun getFileInfoByJs(): Deferred<Any?> {
    return getFileInfo().toDeferred()
}

suspend fun requestSystemPermissionByJs(requestPermission: UTSArray<String>): Deferred<Any?> {
    return requestSystemPermission(requestPermission).toDeferred()
}
