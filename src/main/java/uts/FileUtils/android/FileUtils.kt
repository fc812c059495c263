/*
 * Copies the data behind a content URI into the activity's cache directory and reports the outcome
 * as a JSON string. copyFileToTempDir gets the display name from getFileName, opens the stream,
 * copies it through copyInputStreamToFile, then returns success true with file details, or success
 * false with an error message.
 */
package uts.FileUtils.android

import android.app.Activity
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.json.JSONObject

public object FileUtils {
  /**
   * A missing name, a missing stream or an IOException while copying returns an error JSON instead
   * of throwing.
   */
  fun copyFileToTempDir(activity: Activity, uri: Uri): String {
    val contentResolver = activity.getContentResolver()
    // 获取文件名
    val fileName = getFileName(activity, uri) ?: return JSONObject(mapOf(
        "success" to false,
        "error" to "获取文件名失败"
        )).toString()
    
    // 打开输入流
    val inputStream = contentResolver.openInputStream(uri) ?: return JSONObject(mapOf(
        "success" to false,
        "error" to "打开文件输入流失败"
      )).toString()
    
    // 创建临时文件（只取文件名部分，避免路径穿越）
    val tempFile = File(activity.cacheDir, File(fileName).name)
    
    // 复制文件内容
    try {
        copyInputStreamToFile(inputStream, tempFile)
    } catch (e: IOException) {
        return JSONObject(mapOf(
            "success" to false,
            "error" to "复制文件失败: ${e.message}"
            )).toString()
    }
    // The size is the copied file's byte length as a string, e.g. "2048".
    val size = tempFile.length().toString()

    val type = contentResolver.getType(uri) ?: "unknown"
    // "type" holds the resolver's MIME type, while "mime" holds the file extension: "report.pdf"
    // gives "pdf", and a name with no extension gives "unknown".
    val mime = tempFile.extension.ifBlank { "unknown" }
    val data = JSONObject(mapOf(
      "filePath" to "file://${tempFile.absolutePath}",
      "name" to fileName,
      "size" to size,
      "type" to type,
      "mime" to mime
      ))
    return JSONObject(mapOf(
        "success" to true,
        "data" to data
        )).toString()
    }
    
    private fun copyInputStreamToFile(inputStream: InputStream, file: File) {
      // Both streams are closed even if copyTo fails, and an existing cache file with the same
      // name is overwritten.
      inputStream.use { input ->
        FileOutputStream(file).use { output ->
          input.copyTo(output)
        }
      }
    }
    
    private fun getFileName(activity: Activity, uri: Uri): String? {
      var result: String? = null
      // Only the first row is read, and the result stays null when there is no cursor, no row or
      // no DISPLAY_NAME column.
      activity.getContentResolver().query(uri, null, null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
          val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          if (index != -1) {
            result = cursor.getString(index)
          }
        }
      }
      return result
    }
}
