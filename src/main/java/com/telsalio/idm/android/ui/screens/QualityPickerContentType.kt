package com.telsalio.idm.android.ui.screens

import com.telsalio.idm.android.extractor.Extractor

/** Maps a list index to the content type of the format at that index. */
internal class QualityPickerContentType(
    private val contentType: (Extractor.Format) -> Any?,
    private val items: List<Extractor.Format>,
) : (Int) -> Any? {
    /**
     * The index must come from the same list passed here; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
