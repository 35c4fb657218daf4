package com.cyvorio.downloader

data class RefererOption(
    val id: String,
    val label: String,
    val value: String,
    val isDefault: Boolean,
)
