package com.dorvefen.app.data

/**
 * Thrown when the account is currently active on another device.
 *
 * @param activeDeviceName Name of the device the account is active on
 * @param uid              Id of the affected account
 */
class ActiveOnAnotherPhoneException(
    val activeDeviceName: String,
    val uid: String,
    message: String
) : Exception(message)
