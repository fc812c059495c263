// Stand-in for the uni-app network module's uploadFile options (uts.sdk.modules.DCloudUniNetwork).
package uts.sdk.modules.DCloudUniNetwork

import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject

/**
 * Holds only the body; uni-app's UploadFileSuccess also carries statusCode.
 */
class UploadFileSuccess(val data: String)

class UploadFileOptions(
	val url: String,
	val filePath: String,
	val header: UTSJSONObject,
	val formData: UTSJSONObject,
	val success: (UploadFileSuccess) -> Unit,
	val fail: (UTSError) -> Unit,
)
