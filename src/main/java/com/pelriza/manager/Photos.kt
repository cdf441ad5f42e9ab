/*
 * Creates cache URIs for new photos and turns a photo URI into compressed JPEG bytes on the IO
 * dispatcher. jpeg opens the URI three times: first for the image bounds, then for a subsampled
 * decode, then for EXIF orientation. It then shrinks the longest side to cote, rotates the image
 * and compresses it at quality 82. Any failure yields null.
 */
package com.pelriza.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ===== Photos : compression JPEG =====

object Photos {
    /** Uri d'un nouveau fichier JPEG en cache, servi par FileProvider */
    fun fichier(ctx: Context): Uri {
        // Only the directory is created; the file itself is left to whoever writes to the returned
        // URI.
        val dir = File(ctx.cacheDir, "photos").apply { mkdirs() }
        return FileProvider.getUriForFile(ctx, "com.pelriza.manager.fichiers", File(dir, "photo-${System.currentTimeMillis()}.jpg"))
    }

    /** Redécode une photo en JPEG compressé, côté max 1 600 px, orientation corrigée → ByteArray */
    suspend fun jpeg(ctx: Context, uri: Uri, cote: Int = 1600): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            var echant = 1
            // Picks the largest power of two that keeps the long side at least cote: 4000×3000
            // gives echant 2, which decodes to 2000×1500.
            while (max(opts.outWidth, opts.outHeight) / (echant * 2) >= cote) echant *= 2
            val bmp = ctx.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = echant })
            } ?: return@runCatching null
            // Has its own runCatching, so unreadable EXIF means no rotation rather than failure;
            // mirrored orientations also give 0.
            val degres = runCatching {
                ctx.contentResolver.openInputStream(uri)?.use { flux ->
                    when (ExifInterface(flux).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else -> 0f
                    }
                } ?: 0f
            }.getOrDefault(0f)
            // Continuing the example, 2000 gives 0.8 and so 1600×1200; images already within cote
            // are never enlarged.
            val echelle = cote / max(bmp.width, bmp.height).toFloat()
            val matrice = Matrix().apply {
                if (echelle < 1f) postScale(echelle, echelle)
                if (degres != 0f) postRotate(degres)
            }
            // Without scaling or rotation, the decoded bitmap is compressed as is.
            val aEnvoyer = if (echelle < 1f || degres != 0f) Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrice, true) else bmp
            ByteArrayOutputStream().also { aEnvoyer.compress(Bitmap.CompressFormat.JPEG, 82, it) }.toByteArray()
        }.getOrNull()
    }
}
