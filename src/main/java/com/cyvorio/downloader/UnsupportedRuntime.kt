/*
 * Exception subclass with a caller-supplied message and no extra fields or behaviour.
 */
package com.cyvorio.downloader

class UnsupportedRuntime(message: String) : Exception(message)
