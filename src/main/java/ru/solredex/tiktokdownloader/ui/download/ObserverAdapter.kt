/*
 * Wraps a plain function as a LiveData Observer that passes each new value to it.
 */
package ru.solredex.tiktokdownloader.ui.download

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class ObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {

    override fun onChanged(value: Any?) { function.invoke(value) }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Two adapters around one function compare equal, matching the hash below, so they can be
     * matched to each other.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*> || other !is FunctionAdapter) return false
        return this.functionDelegate == other.functionDelegate
    }
    override fun hashCode(): Int = functionDelegate.hashCode()
}
