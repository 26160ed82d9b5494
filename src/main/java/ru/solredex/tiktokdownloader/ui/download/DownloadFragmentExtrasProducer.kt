package ru.solredex.tiktokdownloader.ui.download

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

// Uses the explicit extras if given, otherwise the owner's default extras, otherwise empty extras.
internal class DownloadFragmentExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : () -> CreationExtras {
    /**
     * ownerDelegate is read only when no explicit producer is given. An owner without a default
     * factory yields CreationExtras.Empty instead of failing.
     */
    override fun invoke(): CreationExtras =
        extrasProducer?.invoke()
        ?: (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
        ?: CreationExtras.Empty
}
