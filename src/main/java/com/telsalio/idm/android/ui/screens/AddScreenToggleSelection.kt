package com.telsalio.idm.android.ui.screens

private class AddScreenToggleSelection(
    private val selected: androidx.compose.runtime.MutableState<Set<String>>,
    private val isSelected: Boolean,
    private val file: com.telsalio.idm.android.extractor.PageScanner.ScannedFile,
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        val s = selected.value
        // Keyed by URL, so two scanned files sharing a URL toggle together.
        selected.value = if (isSelected) s - file.url else s + file.url
    }
}
