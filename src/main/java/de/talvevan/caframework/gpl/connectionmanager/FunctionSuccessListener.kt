/*
 * Adapts a Kotlin function to a Play services task success listener, passing the result on
 * unchanged.
 */
package de.talvevan.caframework.gpl.connectionmanager

import com.google.android.gms.tasks.OnSuccessListener

internal class FunctionSuccessListener(
    private val callback: (Any?) -> Unit
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        callback(result)
    }
}
