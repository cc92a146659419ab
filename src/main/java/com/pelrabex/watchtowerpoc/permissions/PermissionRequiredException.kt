/*
 * Exception that names the permission that must be granted, with its message.
 */
package com.pelrabex.watchtowerpoc.permissions

class PermissionRequiredException(
    val permission: String,
    override val message: String
) : Exception(message)
