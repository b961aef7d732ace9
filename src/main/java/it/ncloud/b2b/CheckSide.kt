/*
 * Lets the user supply a photo for one side of a check, from the system photo picker or from the
 * camera, and passes the image bytes to the caller. CheckSide creates three activity-result
 * launchers and hands them to CheckSideColumnContent, whose buttons call pick or capture. capture
 * records the target file in the shared captureFile state before starting the camera. The camera
 * callback takes that file back and clears the state, then works on it in a coroutine from the
 * composable's scope. Without the permission, capture goes through the permission launcher first,
 * and its grant callback calls capture again.
 */
package it.ncloud.b2b

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch

/**
 * One side of the check: its title, then [CheckSideColumnContent] with the launchers this side
 * owns (photo picker, camera into a FileProvider file, camera permission). Each image read goes to
 * [onPick].
 */
@Composable
internal fun CheckSide(side: String, addPrompt: String, tag: String, image: ByteArray?, onPick: (ByteArray) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The launchers register their callbacks once, so they read onPick through this updated state;
    // that way a result that arrives after the parent recomposed with a new lambda still reaches
    // the current one.
    val deliver by rememberUpdatedState(onPick)
    // Holds the file the camera is writing into between launch and result: capture sets it, and
    // the camera callback reads it and resets it to null.
    val captureFile = remember { mutableStateOf<File?>(null) }
    // A null uri means the picker was closed without a choice, so nothing is delivered.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { loadPickedBytes(context, uri) { deliver(it) } }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = captureFile.value
        // The state is cleared before any work starts, so the same file is never handled twice and
        // the next capture starts from null.
        captureFile.value = null
        // A result with no recorded file is ignored. A saved photo is read and delivered, and an
        // unsaved one is passed to clearCapturedFile.
        if (file != null) {
            scope.launch { if (saved) readCapturedPhoto({ deliver(it) }, file) else clearCapturedFile(file) }
        }
    }
    // The permission callback needs its own launcher to pass to capture, and that launcher exists
    // only after rememberLauncherForActivityResult returns; the callback runs later, by which time
    // the variable is assigned.
    lateinit var askCamera: ManagedActivityResultLauncher<String, Boolean>
    askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) capture(context, askCamera, tag, camera, captureFile)
    }
    // FEATURE_CAMERA_ANY counts any front, back or external camera; the check runs once and is
    // kept for this composition.
    val hasCamera = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }
    SectionCard(Modifier.testTag(tag)) {
        CardPadding {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(side, style = MaterialTheme.typography.titleSmall)
                // CheckSideColumnContent returns composable content, and the trailing call invokes
                // it in place.
                CheckSideColumnContent(
                    image, side, tag, picker, hasCamera, context, camera, askCamera, addPrompt, captureFile,
                )()
            }
        }
    }
}

/** The picked photo, or a plain placeholder when the bytes are not an image this device decodes. */
@Composable
internal fun CheckPhoto(data: ByteArray, title: String, tag: String) {
    // The decode reruns only when a different array is passed. decodeByteArray returns null for
    // bytes it can't decode, and runCatching turns a thrown error into null too, so both cases
    // show the icon.
    val bitmap = remember(data) { runCatching { BitmapFactory.decodeByteArray(data, 0, data.size) }.getOrNull() }
    // The minimum height keeps the box from collapsing while it shows only the icon.
    Box(Modifier.fillMaxWidth().heightIn(min = 120.dp).testTag(tag), contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            // FillWidth scales the image to the box width and keeps its aspect ratio, so the
            // height follows the photo.
            Image(bitmap.asImageBitmap(), contentDescription = title, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
        } else {
            Icon(Icons.Filled.Image, contentDescription = title, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
internal fun RowScope.AddLabel(text: String) {
    // checkSideAddPhotoContent returns row content that is invoked on this same RowScope, so it
    // lays out as if written here.
    checkSideAddPhotoContent(text).invoke(this)
}

@Composable
internal fun RowScope.RetakeLabel() {
    // The icon has no description because the text beside it names the action.
    Icon(Icons.Filled.Refresh, null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(L.payment.checkRetake)
}

@Composable
internal fun RowScope.TakePhotoLabel() {
    Icon(Icons.Filled.PhotoCamera, null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(L.payment.checkTake)
}

/** Opens the system photo picker for one image. */
internal fun pick(picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    // ImageOnly limits the picker to still images, so no video is offered.
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * Takes a photo into a fresh cache file handed out by the FileProvider; without the camera
 * permission it asks first, and the permission callback calls this again.
 */
internal fun capture(
    context: Context,
    askCamera: ManagedActivityResultLauncher<String, Boolean>,
    tag: String,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    captureFile: MutableState<File?>,
) {
    // The permission is checked on every call. If the user denies the request, the permission
    // callback does nothing and this capture is dropped.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        askCamera.launch(Manifest.permission.CAMERA)
        return
    }
    // The side's tag plus the current milliseconds names each photo, so repeated captures for one
    // side get distinct files in the app cache.
    val file = File(context.cacheDir, "$tag-${System.currentTimeMillis()}.jpg")
    // The file is recorded before launch because the camera result carries only a saved flag, not
    // the location.
    captureFile.value = file
    // The authority must match a FileProvider declared for the app that shares the cache
    // directory; otherwise getUriForFile throws IllegalArgumentException.
    camera.launch(FileProvider.getUriForFile(context, "it.ncloud.b2b.fileprovider", file))
}

/** The bytes of a picked image, or null when it can't be read. */
internal fun pickedBytes(context: Context, uri: Uri): ByteArray? = readUriBytes(context, uri)
