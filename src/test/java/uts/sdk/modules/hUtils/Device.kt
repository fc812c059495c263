// Test-side stand-in for the device's documents provider, shared by the tests and HostExample:
// content://documents.standin/<path>/<display name> serves the file at <path>.
package uts.sdk.modules.hUtils

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Serves metadata and read-only content for any local file through a two-segment URI. The first
 * segment is the file path and the second is the display name that the cursor reports.
 */
class DocumentsStandIn : ContentProvider() {
	override fun onCreate() = true

	override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?) =
		MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
			val file = File(uri.pathSegments[0])
			// A missing file gives an empty cursor, and the "gone.txt" case in HUtilsTest depends
			// on that. The size is the byte length: "quarterly report" gives 16.
			if (file.exists()) addRow(arrayOf(uri.pathSegments[1], file.length()))
		}

	/**
	 * The mode is ignored, so every open is read-only.
	 */
	override fun openFile(uri: Uri, mode: String) = ParcelFileDescriptor.open(File(uri.pathSegments[0]), ParcelFileDescriptor.MODE_READ_ONLY)

	/**
	 * The type is guessed from the display name, not from the file: "report.pdf" gives
	 * application/pdf. An unknown extension falls back to application/octet-stream.
	 */
	override fun getType(uri: Uri) = URLConnection.guessContentTypeFromName(uri.pathSegments[1]) ?: "application/octet-stream"

	/**
	 * Writes are not supported: insert gives null, and update and delete report 0 rows.
	 */
	override fun insert(uri: Uri, values: ContentValues?) = null
	override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
	override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}

fun uriOf(file: File, name: String = file.name): Uri {
	// Registers the provider again on every call, so any test can build a URI without setting it
	// up first.
	Robolectric.setupContentProvider(DocumentsStandIn::class.java, "documents.standin")
	// appendPath encodes "/", so the whole file path stays one segment, and so does a name such as
	// "../../escaped.pdf".
	return Uri.Builder().scheme("content").authority("documents.standin").appendPath(file.path).appendPath(name).build()
}

fun pick(host: Activity, uri: Uri?) {
	// Answers the last activity that the host started for a result, so the call under test must
	// have opened its picker first. A null uri sends RESULT_CANCELED with no data, and any other
	// uri sends RESULT_OK with the uri as the intent's data.
	val started = shadowOf(host).nextStartedActivityForResult
	shadowOf(host).receiveResult(started.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, uri?.let { Intent().setData(it) })
}

fun answerPermissions(host: Activity, grant: List<String>) {
	// Grants first so that checkSelfPermission reports the new state. The last request is then
	// replayed with one result per permission, and every permission not in grant comes back
	// denied.
	shadowOf(host.application).grantPermissions(*grant.toTypedArray())
	val asked = shadowOf(host).lastRequestedPermission
	host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, asked.requestedPermissions.map { host.checkSelfPermission(it) }.toIntArray())
}

fun params(url: String, headers: UTSJSONObject? = null, extraParams: UTSJSONObject = UTSJSONObject()) =
	GetFileParamsJSONObject().also { it.url = url; it.extraParams = extraParams; it.headers = headers }
