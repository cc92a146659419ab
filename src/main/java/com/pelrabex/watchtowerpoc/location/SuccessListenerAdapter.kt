/*
 * Wraps a Kotlin function as a Play services OnSuccessListener, passing each success result
 * straight to it.
 */
package com.pelrabex.watchtowerpoc.location

import com.google.android.gms.tasks.OnSuccessListener

internal class SuccessListenerAdapter(
    private val function: (Any?) -> Unit
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
