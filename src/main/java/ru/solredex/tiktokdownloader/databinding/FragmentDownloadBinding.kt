package ru.solredex.tiktokdownloader.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import ru.solredex.tiktokdownloader.R

/**
 * The view binding for res/layout/fragment_download.xml, as Android's view binding generates it:
 * no generator runs under Maven.
 */
class FragmentDownloadBinding private constructor(
    val root: ScrollView,
    val etUrl: EditText,
    val btnPaste: Button,
    val btnDownload: Button,
    val layoutProgress: LinearLayout,
    val progressBar: ProgressBar,
    val tvProgress: TextView,
    val tvStatus: TextView,
    val tvFileInfo: TextView,
    val layoutVideoActions: LinearLayout,
    val btnOpenVideo: Button,
    val btnOpenInOther: Button,
    val adCard: CardView,
    val adContainer: LinearLayout,
    val adImage: ImageView,
    val adTitle: TextView,
    val adDescription: TextView,
    val adButton: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentDownloadBinding =
            bind(inflater.inflate(R.layout.fragment_download, parent, attachToParent) as ScrollView)

        fun bind(root: ScrollView) = FragmentDownloadBinding(
            root,
            root.findViewById(R.id.etUrl),
            root.findViewById(R.id.btnPaste),
            root.findViewById(R.id.btnDownload),
            root.findViewById(R.id.layoutProgress),
            root.findViewById(R.id.progressBar),
            root.findViewById(R.id.tvProgress),
            root.findViewById(R.id.tvStatus),
            root.findViewById(R.id.tvFileInfo),
            root.findViewById(R.id.layoutVideoActions),
            root.findViewById(R.id.btnOpenVideo),
            root.findViewById(R.id.btnOpenInOther),
            root.findViewById(R.id.adCard),
            root.findViewById(R.id.adContainer),
            root.findViewById(R.id.adImage),
            root.findViewById(R.id.adTitle),
            root.findViewById(R.id.adDescription),
            root.findViewById(R.id.adButton)
        )
    }
}
