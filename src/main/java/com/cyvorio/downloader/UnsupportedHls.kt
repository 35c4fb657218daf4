/*
 * Exception subclass with a caller-supplied message and no extra fields or behaviour.
 */
package com.cyvorio.downloader

class UnsupportedHls(message: String) : Exception(message)
