/*
 * Gives typed access to each view of the download screen's layout. inflate loads the layout and
 * passes its ScrollView root to bind. bind looks up every child by id once and keeps it in a
 * field. The constructor is private, so a binding can only come from these two calls, and each
 * binding has all of its views from the start.
 */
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
        /**
         * The cast needs the inflated view to be a ScrollView; any other view type throws
         * ClassCastException here.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentDownloadBinding =
            bind(inflater.inflate(R.layout.fragment_download, parent, attachToParent) as ScrollView)

        /**
         * requireViewById throws IllegalArgumentException when an id is missing, so a layout
         * without one of these views fails when it is bound, not at first use. The arguments are
         * positional and must follow the constructor's order. Two views of the same type in
         * swapped places would still compile.
         */
        fun bind(root: ScrollView) = FragmentDownloadBinding(
            root,
            root.requireViewById(R.id.etUrl),
            root.requireViewById(R.id.btnPaste),
            root.requireViewById(R.id.btnDownload),
            root.requireViewById(R.id.layoutProgress),
            root.requireViewById(R.id.progressBar),
            root.requireViewById(R.id.tvProgress),
            root.requireViewById(R.id.tvStatus),
            root.requireViewById(R.id.tvFileInfo),
            root.requireViewById(R.id.layoutVideoActions),
            root.requireViewById(R.id.btnOpenVideo),
            root.requireViewById(R.id.btnOpenInOther),
            root.requireViewById(R.id.adCard),
            root.requireViewById(R.id.adContainer),
            root.requireViewById(R.id.adImage),
            root.requireViewById(R.id.adTitle),
            root.requireViewById(R.id.adDescription),
            root.requireViewById(R.id.adButton)
        )
    }
}
