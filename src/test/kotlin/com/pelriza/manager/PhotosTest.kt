package com.pelriza.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A photo as the camera leaves it in the FileProvider file: scaled down and turned upright by Photos.jpeg. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTest {
    @Test fun photoReduiteA1600EtTourneeSelonExif() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The camera's shot: 4000 × 2500, left half red, right half blue, taken holding the phone upright (EXIF 90°).
        val prise = Bitmap.createBitmap(4000, 2500, Bitmap.Config.ARGB_8888)
        Canvas(prise).apply {
            drawRect(0f, 0f, 2000f, 2500f, Paint().apply { color = Color.RED })
            drawRect(2000f, 0f, 4000f, 2500f, Paint().apply { color = Color.BLUE })
        }
        val brut = File(ctx.cacheDir, "prise.jpg")
        brut.outputStream().use { prise.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(brut).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}"); saveAttributes() }

        val uri = Photos.fichier(ctx)
        assertEquals("com.pelriza.manager.fichiers", uri.authority)
        ctx.contentResolver.openOutputStream(uri)!!.use { it.write(brut.readBytes()) }

        val jpeg = Photos.jpeg(ctx, uri)!!
        val image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(listOf(1000, 1600), listOf(image.width, image.height))
        // Upright: the left of the shot is now at the top.
        assertTrue(Color.red(image.getPixel(500, 300)) > 200 && Color.blue(image.getPixel(500, 300)) < 60)
        assertTrue(Color.blue(image.getPixel(500, 1300)) > 200 && Color.red(image.getPixel(500, 1300)) < 60)
    }
}
