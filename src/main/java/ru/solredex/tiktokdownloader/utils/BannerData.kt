/*
 * Holds one banner parsed from the service response by loadBanner.
 */
package ru.solredex.tiktokdownloader.utils

data class BannerData(
    val title: String,
    val description: String,
    val targetUrl: String,
    val imageUrl: String,
    val bannerId: Int
)
