package it.ncloud.b2b

import androidx.compose.runtime.Composable

/** Shows the scan tab; dismissing it hides the scanner. */
internal class MainTabsScanner(private val model: AppModel) {
    @Composable
    fun Content() {
        // Dismissing the tab resets showScanner, which onScan handlers set to true.
        ScanTab(model, onClose = { model.showScanner = false })
    }
}
