package T

import androidx.documentfile.provider.DocumentFile

/** A picked document as the helpers hand it on: the library's DocumentFile. */
typealias DocumentHandle = DocumentFile
