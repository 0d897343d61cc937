package com.zenbevo.tafutampenzi

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * A file-system path for a picked image, as the uploads need one: a file Uri gives its own path,
 * any other Uri is copied into a file in the cache folder.
 */
object FileUtils {
    fun getPath(context: Context, uri: Uri): String {
        if (uri.scheme == "file") return uri.path!!
        val file = File(context.cacheDir, "picked_" + System.currentTimeMillis() + ".jpg")
        context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.absolutePath
    }
}
