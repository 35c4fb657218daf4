/*
 * IllegalArgumentException with a fixed user-facing message, so it is thrown without any
 * arguments.
 */
package com.cyvorio.downloader

class UpdateSigningKeyMismatch : IllegalArgumentException("This update uses a different signing key. Uninstall CyvoRio, then install the new APK manually. Uninstalling removes the app's download history, settings and unfinished downloads.")
