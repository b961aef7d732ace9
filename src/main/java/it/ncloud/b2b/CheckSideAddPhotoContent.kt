/*
 * Builds the row content for an add-photo control: an 18 dp photo-library icon, an 8 dp gap, then
 * the given label.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun checkSideAddPhotoContent(
    addLabel: String,
): @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.PhotoLibrary, null, modifier = Modifier.size(18.dp))
    Spacer(modifier = Modifier.width(8.dp))
    Text(addLabel)
}
