/*
 * The errors handed to placement listeners; a display error is the only kind.
 */
package com.draratix.android.sdk.core

enum class DraraTixErrors { DISPLAY_ERROR }
