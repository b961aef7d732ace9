/*
 * Renders one side's photo slot as a Compose column, switching on whether image bytes are present.
 * With bytes it shows the preview and a retake button; without them it shows a gallery button and,
 * optionally, a camera button. All launchers, the context and the mutable capture-file state come
 * from the caller and are only handed on to pick and capture.
 */
package it.ncloud.b2b

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.io.File

internal class CheckSideColumnContent(
    private val data: ByteArray?,
    private val title: String,
    private val tag: String,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val hasCamera: Boolean,
    private val context: Context,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    private val askCamera: ManagedActivityResultLauncher<String, Boolean>,
    private val addLabel: String,
    private val captureFile: MutableState<File?>,
) {
    @Composable
    operator fun invoke() = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A null array means no photo yet; any non-null array, even an empty one, takes the
        // preview branch.
        if (data != null) {
            // Test tags derive from tag, so tag "front" yields "front.preview", "front.retake",
            // "front.choose" and "front.take".
            CheckPhoto(data, title, "$tag.preview")
            // Retaking goes through the gallery picker, never the camera launcher.
            OutlinedButton(
                onClick = { pick(picker) },
                modifier = Modifier.testTag("$tag.retake"),
            ) { RetakeLabel() }
        } else {
            OutlinedButton(
                onClick = { pick(picker) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("$tag.choose"),
            ) { AddLabel(addLabel) }
            // When hasCamera is false, the camera button is left out and only the gallery button
            // remains.
            if (hasCamera) {
                OutlinedButton(
                    onClick = { capture(context, askCamera, tag, camera, captureFile) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("$tag.take"),
                ) { TakePhotoLabel() }
            }
        }
    }
}
