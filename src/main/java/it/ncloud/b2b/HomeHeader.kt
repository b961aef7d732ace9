/*
 * Builds the Home header from fields it reads straight off AppModel: a top app bar with a one-line
 * greeting and an optional company line, then up to two progress rows. Each progress row is
 * present only while its model value is non-null. HomeHeaderProgress receives the done and total
 * counts together with a caption that has already been formatted from those counts.
 */
package it.ncloud.b2b

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Top of the Home tab: customer and company, then the progress of the work that follows a sync
 * (pricing refresh, thumbnail prefetch) while it runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HomeHeader(model: AppModel) {
    Column(Modifier.fillMaxWidth()) {
        TopAppBar(
            title = {
                Column {
                    // The greeting is kept to one line and ends in an ellipsis, so a long customer
                    // name can't grow the app bar.
                    Text(
                        L.home.greeting(model.customerName),
                        modifier = Modifier.testTag("home.customer"),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A blank company name drops the second line entirely rather than leaving an
                    // empty row.
                    if (model.companyName.isNotBlank()) {
                        Text(
                            model.companyName,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
        // A null value means the refresh is not running and the row is left out. Otherwise the
        // pair is split into done and total.
        model.pricingRefresh?.let { (done, total) ->
            HomeHeaderProgress(SyncProgressUi(done, total), L.home.pricingRefreshing(done, total), "home.pricingRefresh")
        }
        // Like the pricing row, this appears only while the prefetch value is non-null.
        model.imagePrefetch?.let { (done, total) ->
            HomeHeaderProgress(SyncProgressUi(done, total), L.setup.images(done, total), "home.imagePrefetch")
        }
    }
}

@Composable
private fun HomeHeaderProgress(progress: SyncProgressUi, text: String, tag: String) {
    // The tag is passed in so each progress row can be found on its own in tests.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag(tag)) {
        // A zero total has nothing to divide by, so the bar runs indeterminate.
        if (progress.total > 0) {
            // With a positive total the bar is determinate. For example, done 3 and total 12 give
            // a bar a quarter full.
            LinearProgressIndicator(
                progress = { progress.done.toFloat() / progress.total },
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // This overload takes no progress value, so the bar animates without an end.
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        Text(
            text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
