/*
 * Tests SecureMedia's image and document methods without the system screens. Each method starts an
 * activity for result. The test answers through the host's onActivityResult with request code 7301
 * for pickImage, 7302 for takePhoto, 7303 for pickDocument or 7304 for saveDocument, then awaits
 * the Promise. Picked files are written under Ota's update folder and handed back as FileProvider
 * URIs. Images are checked with a generated JPEG whose EXIF tag asks for a 90 degree turn, so both
 * the size cap and the upright result show.
 */
package com.pellavio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.core.content.FileProvider
import com.pellavio.example.Answer
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Photos and documents; the system's pickers and camera are played by the test. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickTest : HostTest() {
  /** A file that the system's picker hands back, as a content URI. */
  private fun picked(name: String, bytes: ByteArray): Uri {
    // Ota.dir is the folder that the FileProvider shares, so getUriForFile accepts files here.
    val f = File(Ota.dir(app), name).apply { writeBytes(bytes) }
    return FileProvider.getUriForFile(app, "com.pellavio.fileprovider", f)
  }

  /**
   * Returns the Answer without waiting, so the test can deliver the activity result before
   * awaiting it.
   */
  private fun start(method: String, vararg args: Any): Answer = host.call("SecureMedia", method, JSONArray(args.toList()))!!

  /**
   * The Intent's data carries the chosen URI; the camera gets null because its photo goes to
   * EXTRA_OUTPUT.
   */
  private fun result(request: Int, uri: Uri?, code: Int = Activity.RESULT_OK) =
    host.onActivityResult(activity, request, code, Intent().setData(uri))

  /** 4000x3000, red along its left edge, tagged to be shown turned 90 degrees. */
  private fun sidewaysPhoto(): ByteArray {
    // Landscape, with a red band 500 px wide down the left edge and blue elsewhere.
    val bmp = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888)
    Canvas(bmp).apply { drawColor(Color.BLUE); drawRect(0f, 0f, 500f, 3000f, Paint().apply { color = Color.RED }) }
    val f = File(app.cacheDir, "side.jpg")
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // Turned 90 degrees clockwise, the image becomes 3000x4000 and the red left edge becomes the
    // top.
    ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
    return f.readBytes().also { f.delete() }
  }

  private fun assertUprightAndSmall(b64: Any?) {
    val jpeg = Base64.decode(b64 as String, Base64.DEFAULT)
    val img = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    // Scaling the longer side to 1280 gives a factor of 0.32, so 4000x3000 turned upright becomes
    // 960x1280.
    assertTrue(jpeg.size <= 120000 && img.height == 1280 && img.width == 960)
    // After scaling, the red band is the top 160 px (500 times 0.32), so y=20 must be red and
    // y=1260 blue.
    assertTrue(Color.red(img.getPixel(480, 20)) > 200 && Color.blue(img.getPixel(480, 1260)) > 200)
  }

  @Test
  fun pickedImageIsShrunkAndTurnedUpright() {
    val pick = start("pickImage", 1280, 120000)
    // A second pick while one is pending is refused at once with E_BUSY.
    assertEquals("E_BUSY", call("SecureMedia.pickImage", 1280, 120000).code)
    assertEquals(7301, shadowOf(activity).nextStartedActivityForResult.requestCode)
    result(7301, picked("photo.jpg", sidewaysPhoto()))
    assertUprightAndSmall(pick.await(40).value)

    val cancelled = start("pickImage", 1280, 120000)
    result(7301, null, Activity.RESULT_CANCELED)
    // Cancelling resolves with null instead of rejecting.
    assertNull(cancelled.await(5).value)
    val notImage = start("pickImage", 1280, 120000)
    result(7301, picked("text.jpg", "hola".toByteArray()))
    // Bytes that don't decode as an image reject with E_IMG.
    assertEquals("E_IMG", notImage.await(5).code)
  }

  @Test
  fun imageShrinksUntilItFitsOrIsRefused() {
    val small = start("pickImage", 1280, 5000)
    result(7301, picked("photo.jpg", sidewaysPhoto()))
    val jpeg = Base64.decode(small.await(40).value as String, Base64.DEFAULT)
    val img = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    // A 5000 byte cap forces sides below 1280 while the photo stays portrait.
    assertTrue(jpeg.size <= 5000 && img.height < 1280 && img.width < img.height)
    val tiny = start("pickImage", 1280, 100)
    result(7301, picked("photo.jpg", sidewaysPhoto()))
    // No size fits in 100 bytes, so the method rejects with this message.
    assertEquals("La foto no se pudo achicar lo suficiente", tiny.await(40).message)
  }

  @Test
  fun cameraPhotoComesBackAndItsFileGoes() {
    val photo = start("takePhoto", 1280, 120000)
    val capture = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
    @Suppress("DEPRECATION") val out = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
    // The camera writes into cam/foto.jpg under the cache through the app's FileProvider.
    assertEquals("content://com.pellavio.fileprovider/cam/foto.jpg", out.toString())
    app.contentResolver.openOutputStream(out)!!.use { it.write(sidewaysPhoto()) }
    result(7302, null)
    assertUprightAndSmall(photo.await(40).value)
    // The file is deleted off the test thread, so the test polls for it.
    waitFor { !File(app.cacheDir, "cam/foto.jpg").exists() }

    val empty = start("takePhoto", 1280, 120000)
    // An OK result with nothing written resolves with null.
    result(7302, null)
    assertNull(empty.await(5).value)
    val cancelled = start("takePhoto", 1280, 120000)
    result(7302, null, Activity.RESULT_CANCELED)
    assertNull(cancelled.await(5).value)
  }

  @Test
  fun documentsAreAttachedWithinTheirLimitAndSaved() {
    val doc = ByteArray(2000) { it.toByte() }
    val ok = start("pickDocument", 5000)
    result(7303, picked("informe.pdf", doc))
    assertEquals("informe.pdf", ok.await(5).map().getString("name"))
    assertArrayEquals(doc, Base64.decode(ok.map().getString("b64"), Base64.DEFAULT))
    val big = start("pickDocument", 1000)
    result(7303, picked("informe.pdf", doc))
    // A limit of 1000 bytes is shown as 1 KB in the message.
    assertEquals("El documento es demasiado grande (máximo 1 KB).", big.await(5).message)
    val empty = start("pickDocument", 1000)
    result(7303, picked("vacio.pdf", ByteArray(0)))
    assertEquals("El documento está vacío", empty.await(5).message)

    val save = start("saveDocument", "copia.pdf", Base64.encodeToString(doc, Base64.NO_WRAP))
    val create = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
    assertEquals("application/pdf", create.type)
    val target = picked("copia.pdf", ByteArray(0))
    // The URI picked on the create document screen receives the decoded bytes.
    result(7304, target)
    assertEquals(true, save.await(5).value)
    assertArrayEquals(doc, File(Ota.dir(app), "copia.pdf").readBytes())
    val stopped = start("saveDocument", "copia.pdf", Base64.encodeToString(doc, Base64.NO_WRAP))
    // stopAll drops the pending save, so the late result resolves false and the file keeps the
    // earlier copy.
    run("SecureMedia.stopAll")
    result(7304, target)
    assertTrue(stopped.await(5).value == false && File(Ota.dir(app), "copia.pdf").readBytes().contentEquals(doc))
    val cancelled = start("saveDocument", "copia.pdf", "AAAA")
    result(7304, null, Activity.RESULT_CANCELED)
    // Cancelling the create document screen resolves false.
    assertEquals(false, cancelled.await(5).value)
  }
}
