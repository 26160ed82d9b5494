/*
 * Supplies a ViewModelStoreOwner by calling the given producer on every invocation.
 */
package ru.solredex.tiktokdownloader.ui.download

import androidx.lifecycle.ViewModelStoreOwner

class ViewModelOwnerLambda(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {

    override fun invoke(): ViewModelStoreOwner {
        return ownerProducer()
    }
}
