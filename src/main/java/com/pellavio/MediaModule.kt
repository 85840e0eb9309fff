/*
 * Bridges JavaScript to Android media features: picking or capturing a photo and shrinking it to a
 * byte cap, picking or saving documents, recording and playing voice notes in memory, ringing for
 * incoming calls and routing call audio. Each picker stores its promise in a field, launches a
 * system activity, and the shared activity listener later takes that promise by request code and
 * settles it on a worker thread. Recording streams AAC through a pipe into RAM, or falls back to a
 * temporary file that is zero-filled and deleted. Playback feeds a byte array to MediaPlayer, and
 * while audio plays, the proximity sensor rebuilds the player to move sound between speaker and
 * earpiece. Pending-promise fields gate concurrent requests, and audioLock guards player state
 * shared with sensor and player callbacks.
 */
package com.pellavio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ExifInterface
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.Arrays
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

// Imagen: se elige de la galería (SIN permisos) o se saca una foto (SIN pedir
// permisos — la app de cámara escribe directo a un archivo de la caché vía
// FileProvider), y se achica/recomprime con BitmapFactory hasta que entre en el
// tope. Se devuelve a JS en base64; la foto de la cámara se borra de la caché
// apenas se lee.
//
// Audio (notas de voz): se GRABA en AAC a un pipe leído en memoria (o, si eso
// falla, a un archivo temporal que se BORRA); al soltar se manda en base64. Se
// REPRODUCE desde bytes en memoria (MediaDataSource) — nada queda guardado en la caché.
class MediaModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val NAME = "SecureMedia"
    /**
     * Request codes must all differ because the single listener below tells the results apart only
     * by this number.
     */
    private const val REQ_PICK = 7301
    private const val REQ_CAM = 7302
    private const val REQ_DOC = 7303
    private const val REQ_SAVE = 7304
  }

  /**
   * A non-null value means a gallery pick is pending, which blocks new gallery picks as well as
   * takePhoto and pickDocument.
   */
  private var pickPromise: Promise? = null
  /**
   * Set while the document picker is open and cleared before the result is read, so a second
   * result cannot settle it twice.
   */
  private var docPromise: Promise? = null
  // Guardar como: documento a escribir y su promesa.
  private var savePromise: Promise? = null
  /**
   * Decoded bytes held until the create-document result arrives. They are zero-filled on cancel,
   * after the write, on launch failure and in stopAll.
   */
  private var saveBytes: ByteArray? = null

  // Foto de la cámara: la app de cámara escribe a un archivo de la caché que se
  // borra apenas se lee.
  private var camPromise: Promise? = null
  /**
   * Always set and cleared together with camPromise, so the result handler has both the promise
   * and the file it must wipe.
   */
  private var camFile: File? = null

  // Grabación de audio.
  private var recorder: MediaRecorder? = null
  // Grabación a un pipe (sin archivo), leído en vivo a un ByteArrayOutputStream;
  // si el pipe falla, se graba a un archivo temporal.
  private var pipe: Array<ParcelFileDescriptor>? = null
  /**
   * Drains the pipe's read end into recBuf. It ends when the write end is closed, and stop and
   * discard wait for it with a bounded join.
   */
  private var recReader: Thread? = null
  /**
   * Written by the reader thread and copied by stopRecording, so every access synchronizes on the
   * buffer object itself.
   */
  private var recBuf: ByteArrayOutputStream? = null
  /**
   * Non-null only on the file fallback path. When it exists, stopRecording reads it in place of
   * recBuf.
   */
  private var recFile: File? = null
  /**
   * Wall-clock milliseconds taken right after the recorder starts, used only to round the reported
   * duration.
   */
  private var recStartedAt = 0L

  // Reproducción desde RAM (nunca toca la caché).
  private var audioData: ByteArray? = null
  /**
   * The current player. switchRoute replaces it and releasePlayer nulls it, and listeners compare
   * against it to ignore retired players.
   */
  private var player: MediaPlayer? = null
  private var audioEnded = false  // se llegó al final (para reanudar)
  // Mientras se cambia de reproductor al cambiar de ruta.
  @Volatile
  private var audioSwitching = false
  private var audioVoice = false    // ruta: false = altavoz, true = oreja
  /**
   * Mode captured on the first switch to the earpiece, so turning the route off restores what was
   * there before.
   */
  private var prevAudioMode = AudioManager.MODE_NORMAL
  /**
   * Guards prevAudioMode so repeated earpiece switches do not overwrite the saved mode with
   * MODE_IN_COMMUNICATION.
   */
  private var commModeOn = false

  // Audio de las llamadas.
  private var callModeOn = false
  /**
   * Saved separately from prevAudioMode, so call audio and voice-note playback each restore their
   * own earlier mode.
   */
  private var callPrevMode = AudioManager.MODE_NORMAL
  /**
   * Screen-off wake lock held during a call when the speaker is off.
   */
  private var callProx: PowerManager.WakeLock? = null

  // Timbre de llamada entrante.
  private var ringtone: Ringtone? = null
  /**
   * Kept so ringStop can cancel the repeating waveform, which otherwise runs with no end.
   */
  private var ringVibrator: Vibrator? = null

  /**
   * Defaults that pickImage and takePhoto overwrite. The result handler copies them into locals
   * before starting its thread.
   */
  private var pickMaxSide = 1280
  private var pickMaxBytes = 120000
  /**
   * Byte cap for pickDocument, 500000 by default, which readDocument reports as 500 KB.
   */
  private var docMax = 500000

  /**
   * Each branch copies and clears its pending fields before doing anything else, so a new request
   * can start at once. The decode, read or write then runs on a new thread, and only that thread
   * settles the promise.
   */
  private val listener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity, requestCode: Int, resultCode: Int, data: Intent?
    ) {
      when (requestCode) {
        REQ_CAM -> {
          val p = camPromise
          val file = camFile
          camPromise = null
          camFile = null
          // A result with nothing pending is ignored, since the fields were already cleared above.
          if (p == null || file == null) return
          // Cancellation, or a camera app that left the file missing or empty, resolves null
          // rather than rejecting, and the placeholder file is wiped.
          if (resultCode != Activity.RESULT_OK || !file.exists() || file.length() == 0L) {
            wipeFile(file)
            p.resolve(null)
            return
          }
          // The limits are copied now, so a later pickImage that changes the fields cannot alter
          // this decode.
          val maxSide = pickMaxSide
          val maxBytes = pickMaxBytes
          Thread {
            try {
              p.resolve(prepareImage(Uri.fromFile(file), maxSide, maxBytes))
            } catch (e: Throwable) {
              p.reject("E_IMG", e.message ?: "No se pudo leer la foto")
            } finally {
              // In finally, so the photo leaves the cache whether prepareImage returned or threw.
              wipeFile(file)
            }
          }.start()
        }
        REQ_DOC -> {
          val p = docPromise ?: return
          docPromise = null
          val uri = data?.data
          // Cancelling the picker resolves null, so JS can tell a cancel from an error.
          if (resultCode != Activity.RESULT_OK || uri == null) {
            p.resolve(null)
            return
          }
          val maxBytes = docMax
          Thread {
            try {
              p.resolve(readDocument(uri, maxBytes))
            } catch (e: Throwable) {
              p.reject("E_DOC", e.message ?: "No se pudo leer el documento")
            }
          }.start()
        }
        REQ_SAVE -> {
          val p = savePromise ?: return
          val bytes = saveBytes
          savePromise = null
          saveBytes = null
          val uri = data?.data
          // Missing bytes count as failure too. Whatever bytes exist are zeroed before resolving
          // false.
          if (resultCode != Activity.RESULT_OK || uri == null || bytes == null) {
            if (bytes != null) Arrays.fill(bytes, 0)
            p.resolve(false)
            return
          }
          Thread {
            try {
              // Mode "wt" truncates the target, so writing over a longer existing file leaves none
              // of its old bytes after the new ones.
              val os = reactApplicationContext.contentResolver.openOutputStream(uri, "wt")
                ?: throw Exception("No se pudo escribir el archivo")
              os.use { it.write(bytes) }
              p.resolve(true)
            } catch (e: Throwable) {
              p.reject("E_SAVE", e.message ?: "No se pudo guardar el documento")
            } finally {
              // The buffer is zeroed whether the write succeeded or threw.
              Arrays.fill(bytes, 0)
            }
          }.start()
        }
        // Same path as the camera branch, but the image is read straight from the picker's URI and
        // there is no temporary file to wipe.
        REQ_PICK -> {
          val p = pickPromise ?: return
          pickPromise = null
          val uri = data?.data
          if (resultCode != Activity.RESULT_OK || uri == null) {
            p.resolve(null)
            return
          }
          val maxSide = pickMaxSide
          val maxBytes = pickMaxBytes
          Thread {
            try {
              p.resolve(prepareImage(uri, maxSide, maxBytes))
            } catch (e: Throwable) {
              p.reject("E_IMG", e.message ?: "No se pudo leer la foto")
            }
          }.start()
        }
      }
    }
  }

  /**
   * The listener is registered once per module instance, and it handles every request code this
   * module sends.
   */
  init {
    reactContext.addActivityEventListener(listener)
    // Por las dudas, borrar cualquier foto de la cámara que haya quedado en la
    // caché de una sesión anterior.
    try { File(reactContext.cacheDir, "cam").listFiles()?.forEach { wipeFile(it) } } catch (_: Exception) {}
  }

  /**
   * Reset to 1 by audioStart, and applied by applyRate whenever playback starts, resumes or is
   * rebuilt.
   */
  private var audioRate = 1.0f      // velocidad (1 = normal)
  /**
   * Serializes player, audioData, audioVoice and proximity state between the JS thread,
   * main-looper sensor callbacks and player callbacks.
   */
  private val audioLock = Any()
  // Sensor de proximidad: altavoz / altavoz de la oreja.
  private var proxLock: PowerManager.WakeLock? = null
  /**
   * True only when registerListener succeeded, so stopProximity unregisters only a listener that
   * was actually added.
   */
  private var proxRegistered = false
  /**
   * Events arrive on the main looper through the Handler passed in startProximity.
   */
  private val proxListener = object : SensorEventListener {
    override fun onSensorChanged(e: SensorEvent) {
      try {
        // The threshold is the sensor's range capped at 5. With a range of 8, a reading of 0 is
        // near and 5 is not. A sensor that reports only 0 or its maximum gives near only at 0.
        val max = e.sensor.maximumRange.coerceAtMost(5f)
        val near = e.values[0] < max
        // Con auriculares conectados, acercar el teléfono a la oreja no cambia
        // la ruta; sin ellos, altavoz ↔ oreja.
        if (!near || !headsetConnected()) switchRoute(near)
      } catch (_: Throwable) {}
    }
    override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
  }

  /**
   * JS reaches this module under the name returned here.
   */
  override fun getName() = NAME

  /**
   * Rejects with E_BUSY when there is no activity or a pick is pending. Otherwise it stores the
   * limits and opens a chooser over GET_CONTENT image providers.
   */
  @ReactMethod
  fun pickImage(maxSide: Int, maxBytes: Int, promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    if (activity == null || pickPromise != null) {
      promise.reject("E_BUSY", "No se puede abrir la galería ahora")
      return
    }
    pickMaxSide = maxSide
    pickMaxBytes = maxBytes
    pickPromise = promise
    try {
      val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
        type = "image/*"
        addCategory(Intent.CATEGORY_OPENABLE)
      }
      activity.startActivityForResult(
        Intent.createChooser(intent, Lang.choosePhotoTitle(reactApplicationContext)), REQ_PICK)
    } catch (e: Exception) {
      // Clearing the promise on launch failure keeps the next pickImage call from hitting E_BUSY.
      pickPromise = null
      promise.reject("E_PICK", e.message ?: "No se pudo abrir la galería")
    }
  }

  // Adjuntar un documento de cualquier tipo, con tope de tamaño [maxBytes].
  @ReactMethod
  fun pickDocument(maxBytes: Int, promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    // Refuses while any document, gallery or camera request is pending, because all three share
    // the same activity result flow.
    if (activity == null || docPromise != null || pickPromise != null || camPromise != null) {
      promise.reject("E_BUSY", "No se puede abrir el selector ahora")
      return
    }
    docMax = maxBytes
    docPromise = promise
    try {
      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        type = "*/*"
        addCategory(Intent.CATEGORY_OPENABLE)
      }
      activity.startActivityForResult(intent, REQ_DOC)
    } catch (e: Exception) {
      docPromise = null
      promise.reject("E_PICK", e.message ?: "No se pudo abrir el selector de archivos")
    }
  }

  /**
   * The name falls back to "documento" and the size to -1 when the provider gives neither. The
   * declared size is checked before reading, and the running total is checked again while
   * streaming, because the declared size may be missing or wrong.
   */
  private fun readDocument(uri: Uri, maxBytes: Int): WritableMap {
    val resolver = reactApplicationContext.contentResolver
    var name = "documento"
    var size = -1L
    try {
      resolver.query(
        uri,
        arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
        null, null, null
      )?.use { cur ->
        if (cur.moveToFirst()) {
          val ni = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          val si = cur.getColumnIndex(OpenableColumns.SIZE)
          if (ni >= 0 && !cur.isNull(ni)) name = cur.getString(ni)
          if (si >= 0 && !cur.isNull(si)) size = cur.getLong(si)
        }
      }
    } catch (_: Exception) {}
    // The limit is shown in thousands of bytes, so 500000 reads as 500 KB.
    val tope = "El documento es demasiado grande (máximo ${maxBytes / 1000} KB)."
    // An unknown size of -1 never trips this check, leaving the streaming check to enforce the
    // cap.
    if (size > maxBytes) throw Exception(tope)
    val out = ByteArrayOutputStream()
    val chunk = ByteArray(16384)
    val stream = resolver.openInputStream(uri) ?: throw Exception("No se pudo leer el documento")
    stream.use { input ->
      while (true) {
        val n = input.read(chunk)
        if (n < 0) break
        out.write(chunk, 0, n)
        // The total is checked after each chunk. With a cap of 500000 and 16384-byte chunks, 30
        // chunks make 491520 and the 31st reaches 507904, which throws.
        if (out.size() > maxBytes) { Arrays.fill(chunk, 0); throw Exception(tope) }
      }
    }
    Arrays.fill(chunk, 0)
    val raw = out.toByteArray()
    // A zero-byte document is rejected rather than returned as an empty string.
    if (raw.isEmpty()) throw Exception("El documento está vacío")
    // NO_WRAP gives a single-line base64 string with no newlines.
    val b64 = Base64.encodeToString(raw, Base64.NO_WRAP)
    Arrays.fill(raw, 0)
    return Arguments.createMap().apply {
      putString("name", name)
      putString("b64", b64)
    }
  }

  // Guardar un documento (base64) donde elija el usuario con el selector del sistema.
  @ReactMethod
  fun saveDocument(name: String, b64: String, promise: Promise) {
    // Only one save can be pending, since saveBytes holds a single document.
    val activity = reactApplicationContext.currentActivity
    if (activity == null || savePromise != null) {
      promise.reject("E_BUSY", "No se puede guardar ahora")
      return
    }
    try {
      // The base64 is decoded before the picker opens, so malformed input is rejected with E_SAVE
      // and no picker ever appears.
      val bytes = Base64.decode(b64, Base64.DEFAULT)
      // The extension is taken after the last dot and lowercased. "Informe.PDF" gives "pdf", while
      // a name with no dot gives "" and falls back to application/octet-stream.
      val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
      val mime = (if (ext.isNotEmpty()) MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) else null)
        ?: "application/octet-stream"
      val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        type = mime
        addCategory(Intent.CATEGORY_OPENABLE)
        putExtra(Intent.EXTRA_TITLE, name)
      }
      // The fields are set just before launch, and the catch below zeroes and clears them if the
      // launch throws.
      saveBytes = bytes
      savePromise = promise
      activity.startActivityForResult(intent, REQ_SAVE)
    } catch (e: Exception) {
      saveBytes?.let { Arrays.fill(it, 0) }
      saveBytes = null
      savePromise = null
      promise.reject("E_SAVE", e.message ?: "No se pudo guardar el documento")
    }
  }

  // Foto de la cámara: la app de cámara escribe a un archivo de la caché
  // (compartido vía FileProvider) y se abre sin pedir permiso de cámara. La
  // imagen se achica igual que la de la galería y se entrega en base64.
  @ReactMethod
  fun takePhoto(maxSide: Int, maxBytes: Int, promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    // Also refuses while a gallery pick is pending, because both results share pickMaxSide and
    // pickMaxBytes.
    if (activity == null || camPromise != null || pickPromise != null) {
      promise.reject("E_BUSY", "No se puede abrir la cámara ahora")
      return
    }
    try {
      // One fixed file, cache/cam/foto.jpg, which is wiped before each capture. The init block
      // also wipes this folder.
      val dir = File(reactApplicationContext.cacheDir, "cam")
      dir.mkdirs()
      val file = File(dir, "foto.jpg")
      wipeFile(file)
      file.createNewFile()
      // The authority must match a FileProvider declared for this package, or getUriForFile throws
      // and the call rejects with E_CAM.
      val uri = FileProvider.getUriForFile(
        reactApplicationContext, reactApplicationContext.packageName + ".fileprovider", file)
      val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
        putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // These grants let the camera app write the photo into this cache file through the content
        // URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      }
      // The fields are set only after the file and intent exist. On failure the catch wipes
      // whatever file was already stored.
      pickMaxSide = maxSide
      pickMaxBytes = maxBytes
      camPromise = promise
      camFile = file
      activity.startActivityForResult(intent, REQ_CAM)
    } catch (e: Exception) {
      wipeFile(camFile)
      camPromise = null
      camFile = null
      promise.reject("E_CAM", e.message ?: "No se pudo abrir la cámara")
    }
  }

  // Lee la imagen de [uri], la endereza según el EXIF, achica el lado más largo
  // a [maxSideStart] px y la recomprime hasta que entre en [maxBytes]. Devuelve
  // el base64 listo para pasarle a JS.
  private fun prepareImage(uri: Uri, maxSideStart: Int, maxBytes: Int): String {
    // The URI is opened three times, for EXIF, for bounds and for pixels, because each decode
    // consumes its stream.
    val resolver = reactApplicationContext.contentResolver
    // Unreadable or missing EXIF gives rotation 0. Flip orientations also fall through to 0.
    val rotation = try {
      resolver.openInputStream(uri)?.use { input ->
        when (ExifInterface(input).getAttributeInt(
          ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
          ExifInterface.ORIENTATION_ROTATE_180 -> 180
          ExifInterface.ORIENTATION_ROTATE_90 -> 90
          ExifInterface.ORIENTATION_ROTATE_270 -> 270
          else -> 0
        }
      } ?: 0
    } catch (_: Exception) { 0 }

    // This bounds-only pass allocates no pixels. A width or height of zero or less means the data
    // is not a decodable image.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw Exception("No es una imagen")

    var sample = 1
    // Doubles the sample while the longest side halved again would still reach maxSideStart. For
    // 4000 px and 1280: 4000/2=2000 gives sample 2, then 4000/4=1000 stops, so the image decodes
    // at 2000 px and is scaled down below.
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSideStart) sample *= 2

    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    var bmp = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
      ?: throw Exception("No se pudo leer la foto")
    if (rotation != 0) {
      val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
      val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
      // createBitmap may return the same instance, so the source is recycled only when a new
      // bitmap was made.
      if (rotated !== bmp) bmp.recycle()
      bmp = rotated
    }

    // Each round scales to maxSide and tries qualities 75 down to 35. If none fit, the side
    // shrinks by 0.8: 1280, 1024, 819, 655, 524, 419, 335, 268, then it throws once a round at 320
    // or below fails.
    var maxSide = maxSideStart
    while (true) {
      val longest = max(bmp.width, bmp.height)
      // Aspect ratio is kept with each side at least 1. For 2000x1500 at 1280 the scale is 0.64,
      // giving 1280x960.
      val scaled = if (longest > maxSide) {
        val scale = maxSide.toFloat() / longest
        Bitmap.createScaledBitmap(bmp, max(1, Math.round(bmp.width * scale)), max(1, Math.round(bmp.height * scale)), true)
      } else bmp
      // Bajando la calidad de 75 a 35 hasta que entre en maxBytes.
      var q = 75
      // Five tries per round: 75, 65, 55, 45 and 35. The first encoding within maxBytes is
      // returned.
      while (true) {
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, q, out)
        val enc = out.toByteArray()
        if (enc.size <= maxBytes) {
          val b64 = Base64.encodeToString(enc, Base64.NO_WRAP)
          // The raw JPEG is zeroed once its base64 copy exists. Both bitmaps are recycled before
          // returning.
          Arrays.fill(enc, 0)
          if (scaled !== bmp) scaled.recycle()
          bmp.recycle()
          return b64
        }
        if (q <= 35) break
        q -= 10
      }
      // Each round rescales from the full bmp, not from the previous smaller copy, so quality loss
      // does not compound.
      if (scaled !== bmp) scaled.recycle()
      if (maxSide <= 320) {
        bmp.recycle()
        throw Exception("La foto no se pudo achicar lo suficiente")
      }
      maxSide = (maxSide * 0.8).toInt()
    }
  }

  /**
   * Tries the pipe first. On any failure it tears down the partial state and retries with a
   * temporary file. If that fails too, it cleans up and rejects with E_REC.
   */
  @ReactMethod
  fun startRecording(maxSeconds: Int, promise: Promise) {
    if (recorder != null) {
      promise.reject("E_BUSY", "Ya se está grabando")
      return
    }
    try {
      try {
        beginRecording(maxSeconds, true)
      } catch (_: Exception) {
        // Sin pipe: a un archivo temporal.
        discardRecording()
        beginRecording(maxSeconds, false)
      }
      promise.resolve(true)
    } catch (e: Exception) {
      discardRecording()
      promise.reject("E_REC", e.message ?: "No se pudo grabar")
    }
  }

  private fun newRecorder(): MediaRecorder {
    // From API 31 the recorder is built with the context. Older levels use the deprecated
    // no-argument constructor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return MediaRecorder(reactApplicationContext)
    @Suppress("DEPRECATION")
    return MediaRecorder()
  }

  private fun beginRecording(maxSeconds: Int, usePipe: Boolean) {
    // recorder is assigned before configuration, so discardRecording can release it if any later
    // step throws.
    val rec = newRecorder()
    recorder = rec
    rec.setAudioSource(MediaRecorder.AudioSource.MIC)
    // The output format must be set before the encoder and the output target, and those before
    // prepare. This is mono AAC in ADTS framing at 16 kHz and 24 kbps.
    rec.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
    rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    rec.setAudioChannels(1)
    rec.setAudioSamplingRate(16000)
    rec.setAudioEncodingBitRate(24000)
    // Seconds become milliseconds, so 60 caps recording at 60000 ms.
    rec.setMaxDuration(maxSeconds * 1000)
    val buf = ByteArrayOutputStream()
    recBuf = buf
    if (usePipe) {
      // The recorder writes to fds[1], and the reader thread consumes fds[0].
      val fds = ParcelFileDescriptor.createPipe()
      pipe = fds
      rec.setOutputFile(fds[1].fileDescriptor)
      // Leemos del otro extremo del pipe mientras se graba, todo en RAM.
      val input = ParcelFileDescriptor.AutoCloseInputStream(fds[0])
      val readerThread = Thread {
        try {
          val tmp = ByteArray(4096)
          while (true) {
            val n = input.read(tmp)
            if (n < 0) break
            // Synchronized on buf so stopRecording's copy never interleaves with a partial write.
            synchronized(buf) { buf.write(tmp, 0, n) }
          }
        } catch (_: Exception) {
        } finally {
          try { input.close() } catch (_: Exception) {}
        }
      }
      recReader = readerThread
      // The reader starts only after start() succeeds. If prepare or start throws, startRecording
      // falls back to the file path.
      rec.prepare()
      rec.start()
      readerThread.start()
    } else {
      // Creates a uniquely named v*.aac in the cache, which discardRecording zero-fills and
      // deletes.
      val file = File.createTempFile("v", ".aac", reactApplicationContext.cacheDir)
      recFile = file
      rec.setOutputFile(file.absolutePath)
      rec.prepare()
      rec.start()
    }
    recStartedAt = System.currentTimeMillis()
  }

  /**
   * Order matters: release the recorder, close the write end so the reader sees end of stream,
   * wait up to 1.5 s, then close the read end. Every step tolerates null, so it can run when
   * nothing is recording.
   */
  private fun discardRecording() {
    try { recorder?.release() } catch (_: Exception) {}
    recorder = null
    try { pipe?.get(1)?.close() } catch (_: Exception) {}
    try { recReader?.join(1500) } catch (_: Exception) {}
    try { pipe?.get(0)?.close() } catch (_: Exception) {}
    pipe = null
    recReader = null
    // Dropping recBuf discards any captured audio, so stopRecording copies the buffer before
    // calling this.
    recBuf = null
    wipeFile(recFile)
    recFile = null
  }

  // Sobrescribe el archivo con ceros antes de borrarlo.
  private fun wipeFile(f: File?) {
    // The length is read once and zeros are written in 4096-byte chunks. A 10000-byte file takes
    // 4096, 4096 and then 1808. sync pushes the zeros to storage before deletion, and delete is
    // tried even if overwriting failed.
    if (f == null) return
    try {
      if (f.exists()) {
        RandomAccessFile(f, "rw").use { raf ->
          var left = raf.length()
          raf.seek(0)
          val zeros = ByteArray(4096)
          while (left > 0) {
            val n = min(left, 4096L).toInt()
            raf.write(zeros, 0, n)
            left -= n
          }
          raf.fd.sync()
        }
      }
    } catch (_: Exception) {}
    try { f.delete() } catch (_: Exception) {}
  }

  @ReactMethod
  fun stopRecording(promise: Promise) {
    // With no active recorder this rejects, so calling it twice rejects the second time.
    val rec = recorder
    if (rec == null) {
      promise.reject("E_REC", "No se estaba grabando")
      return
    }
    // Rounded to the nearest second with a minimum of 1: 1499 ms gives 1, 1500 ms gives 2 and 300
    // ms gives 1.
    val secs = max(1L, (System.currentTimeMillis() - recStartedAt + 500L) / 1000L).toInt()
    // stop can throw on very short recordings. The error is ignored and whatever bytes were
    // captured are returned.
    try { rec.stop() } catch (_: Exception) {}
    try { rec.release() } catch (_: Exception) {}
    recorder = null
    // Closing the write end ends the reader thread, which is joined for up to 2 s before the
    // buffer is copied.
    try { pipe?.get(1)?.close() } catch (_: Exception) {}
    try { recReader?.join(2000) } catch (_: Exception) {}
    var bytes = ByteArray(0)
    recBuf?.let { buf -> synchronized(buf) { bytes = buf.toByteArray() } }
    val file = recFile
    // On the file path the file's contents replace the empty pipe buffer.
    if (file != null && file.exists()) bytes = file.readBytes()
    discardRecording()
    // Checked after discardRecording, so state is already cleared when this rejects.
    if (bytes.isEmpty()) {
      promise.reject("E_REC", "No se grabó nada")
      return
    }
    val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
    Arrays.fill(bytes, 0)
    val out = Arguments.createMap()
    out.putString("b64", b64)
    out.putInt("secs", secs)
    promise.resolve(out)
  }

  @ReactMethod
  fun cancelRecording() {
    // Stops and discards without returning any data, and does nothing if no recording is active.
    try { recorder?.stop() } catch (_: Exception) {}
    discardRecording()
  }

  /**
   * Voice mode uses the voice-communication usage, which follows the earpiece route. Media usage
   * plays through the normal output.
   */
  private fun buildPlayer(voice: Boolean): MediaPlayer {
    val data = audioData ?: throw IllegalStateException("No hay audio abierto")
    val mp = MediaPlayer()
    mp.setAudioAttributes(
      AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .setUsage(if (voice) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
        .build()
    )
    mp.setDataSource(object : MediaDataSource() {
      // Returns -1 at or past the end, and otherwise copies up to size bytes. With 1000 bytes,
      // position 900 and size 4096, it copies 100.
      override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position >= data.size) return -1
        val start = position.toInt()
        val n = min(size, data.size - start)
        System.arraycopy(data, start, buffer, offset, n)
        return n
      }

      override fun getSize(): Long = data.size.toLong()

      override fun close() {}
    })
    // Only the current player marks the end, so completion from a player retired by switchRoute is
    // ignored.
    mp.setOnCompletionListener { p -> if (player === p) audioEnded = true }
    // This default handler tears everything down. audioStart replaces it on its first player so it
    // can also reject.
    mp.setOnErrorListener { _, _, _ ->
      releasePlayer()
      true
    }
    return mp
  }

  @ReactMethod
  fun audioStart(b64: String, promise: Promise) {
    // Any previous audio, proximity listener and route are released first, so only one voice note
    // plays at a time.
    releasePlayer()
    try {
      val bytes = Base64.decode(b64, Base64.DEFAULT)
      // The new bytes, ended flag, rate, speaker route and player are set together under the lock
      // so sensor callbacks see a consistent state.
      val mp = synchronized(audioLock) {
        audioData = bytes
        audioEnded = false
        audioRate = 1.0f
        audioVoice = false
        buildPlayer(false).also { player = it }
      }
      // Once prepared, playback starts, proximity routing begins and the promise resolves with the
      // duration in milliseconds.
      mp.setOnPreparedListener { p ->
        p.start()
        startProximity()
        promise.resolve(p.duration)
      }
      mp.setOnErrorListener { _, _, _ ->
        releasePlayer()
        // Wrapped in try because the promise may already have been resolved by the prepared
        // listener.
        try { promise.reject("E_PLAY", "No se pudo reproducir el audio") } catch (_: Exception) {}
        true
      }
      mp.prepareAsync()
    } catch (e: Exception) {
      releasePlayer()
      promise.reject("E_PLAY", e.message ?: "No se pudo reproducir")
    }
  }

  private fun audioManager(): AudioManager =
    reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /**
   * Any wired headset, wired headphones, or Bluetooth A2DP or SCO output counts. Errors return
   * false.
   */
  private fun headsetConnected(): Boolean {
    try {
      for (d in audioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        if (d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            d.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            d.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true
      }
    } catch (_: Throwable) {}
    return false
  }

  private fun startProximity() {
    synchronized(audioLock) {
      // Does nothing when already registered or when the device has no proximity sensor.
      if (proxRegistered) return
      try {
        val ctx = reactApplicationContext
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: return
        proxRegistered = sm.registerListener(
          proxListener, sensor, SensorManager.SENSOR_DELAY_NORMAL, Handler(Looper.getMainLooper()))
        // Apaga la pantalla al acercar el teléfono a la oreja.
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The screen-off lock is not reference-counted, so one release frees it, and its 600000 ms
        // timeout releases it after 10 minutes.
        if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
          val lock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "zyro:audio-prox")
          lock.setReferenceCounted(false)
          lock.acquire(600000L)
          proxLock = lock
        }
      } catch (_: Throwable) {}
    }
  }

  /**
   * Unregisters the sensor, releases the screen-off lock and restores the earlier audio mode.
   */
  private fun stopProximity() {
    synchronized(audioLock) {
      try {
        if (proxRegistered) {
          (reactApplicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
            .unregisterListener(proxListener)
        }
      } catch (_: Throwable) {}
      proxRegistered = false
      try {
        val lock = proxLock
        if (lock != null && lock.isHeld) lock.release()
      } catch (_: Throwable) {}
      proxLock = null
      setCommunicationRoute(false)
    }
  }

  /**
   * Turning on saves the mode only the first time, switches to communication mode, and picks the
   * built-in earpiece on API 31+ or turns the speakerphone off on older levels. Turning off acts
   * only after an earlier on.
   */
  private fun setCommunicationRoute(on: Boolean) {
    val am = try { audioManager() } catch (_: Throwable) { return }
    try {
      if (on) {
        if (!commModeOn) {
          prevAudioMode = am.mode
          commModeOn = true
        }
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          am.availableCommunicationDevices
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            ?.let { am.setCommunicationDevice(it) }
        } else {
          @Suppress("DEPRECATION")
          am.isSpeakerphoneOn = false
        }
      } else if (commModeOn) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
        am.mode = prevAudioMode
        commModeOn = false
      }
    } catch (_: Throwable) {}
  }

  // Cambia de ruta rearmando el reproductor con otros atributos de audio y
  // retomando desde la misma posición.
  private fun switchRoute(voice: Boolean) {
    synchronized(audioLock) {
      // Does nothing when the route is unchanged or no audio is loaded.
      if (voice == audioVoice) return
      val old = player ?: return
      if (audioData == null) return
      val ended = audioEnded
      // Position and playing state come from the old player. Once playback has ended, both are
      // reset, so moving the phone does not restart finished audio.
      val pos = if (!ended) {
        try { old.currentPosition } catch (_: Exception) { 0 }
      } else 0
      val wasPlaying = !ended && try { old.isPlaying } catch (_: Exception) { false }
      audioVoice = voice
      setCommunicationRoute(voice)
      try {
        val mp = buildPlayer(voice)
        // audioSwitching makes audioStatus return null until the new player is prepared. player is
        // swapped before the old one stops, so the old completion listener fails its identity
        // check.
        audioSwitching = true
        player = mp
        try { old.stop() } catch (_: Exception) {}
        try { old.release() } catch (_: Exception) {}
        // After preparing, it seeks to the saved spot and restarts with the current rate only if
        // audio was playing. A paused note stays paused at that position.
        mp.setOnPreparedListener { p ->
          try {
            if (!ended && pos > 0) p.seekTo(pos)
            if (wasPlaying) {
              p.start()
              applyRate(p)
            }
          } catch (_: Exception) {}
          audioSwitching = false
        }
        mp.prepareAsync()
      } catch (_: Exception) {
        // If the rebuild fails, everything is released, including the audio bytes and the route.
        releasePlayer()
      }
    }
  }

  /**
   * Reports the duration as the position once ended, so progress shows as full. Returns null when
   * there is no player, a switch is in progress or a player call throws.
   */
  @ReactMethod
  fun audioStatus(promise: Promise) {
    val mp = player
    if (mp == null || audioSwitching) {
      promise.resolve(null)
      return
    }
    try {
      val out = Arguments.createMap()
      out.putInt("pos", if (audioEnded) mp.duration else mp.currentPosition)
      out.putInt("dur", mp.duration)
      out.putBoolean("playing", !audioEnded && mp.isPlaying)
      out.putBoolean("ended", audioEnded)
      promise.resolve(out)
    } catch (_: Exception) {
      promise.resolve(null)
    }
  }

  /**
   * Errors are ignored, and with no player this does nothing.
   */
  @ReactMethod
  fun audioPause() {
    try { player?.pause() } catch (_: Exception) {}
  }

  @ReactMethod
  fun audioResume() {
    val mp = player ?: return
    try {
      // After completion, resume restarts from the beginning.
      if (audioEnded) {
        audioEnded = false
        mp.seekTo(0)
      }
      mp.start()
      applyRate(mp)
    } catch (_: Exception) {}
  }

  @ReactMethod
  fun audioSeek(ms: Int) {
    val mp = player ?: return
    try {
      // The target is clamped to 0..duration. With a 30000 ms duration, 45000 becomes 30000 and -5
      // becomes 0.
      val to = max(0, min(ms, mp.duration))
      mp.seekTo(to)
      // The ended flag clears only if the target is more than 200 ms before the end. Seeking to
      // 29900 of 30000 keeps it ended.
      if (audioEnded && to < mp.duration - 200) audioEnded = false
    } catch (_: Exception) {}
  }

  @ReactMethod
  fun audioSetRate(rate: Double) {
    // Always stored. It is applied now only while playing, and otherwise on the next resume or
    // route switch.
    audioRate = rate.toFloat()
    val mp = player ?: return
    try {
      if (mp.isPlaying) applyRate(mp)
    } catch (_: Exception) {}
  }

  private fun applyRate(mp: MediaPlayer) {
    try {
      mp.setPlaybackParams(mp.playbackParams.setSpeed(audioRate))
    } catch (_: Exception) {}
  }

  /**
   * Stops proximity first, which restores the audio mode, then detaches the player under the lock
   * and stops it outside the lock. Finally it zeroes and drops the audio bytes.
   */
  private fun releasePlayer() {
    stopProximity()
    val mp = synchronized(audioLock) {
      val p = player
      player = null
      audioEnded = false
      audioVoice = false
      audioSwitching = false
      p
    }
    if (mp != null) {
      try { mp.stop() } catch (_: Exception) {}
      try { mp.release() } catch (_: Exception) {}
    }
    synchronized(audioLock) {
      audioData?.let { Arrays.fill(it, 0) }
      audioData = null
    }
  }

  @ReactMethod
  fun stopAudio() {
    releasePlayer()
  }

  // Timbre de llamada entrante: suena y/o vibra según el modo del teléfono.
  @ReactMethod
  fun ringStart() {
    // Stops any earlier ring first, so repeated calls never stack sounds or vibrations.
    ringStop()
    try {
      NotifyService.clearCall(reactApplicationContext)
    } catch (_: Throwable) {}
    try {
      val ctx = reactApplicationContext
      val ringerMode = audioManager().ringerMode
      // Sound plays only in normal ringer mode. Vibration runs in both normal and vibrate modes,
      // and silent mode gets neither.
      if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
        // Uses the user's chosen ringtone, falling back to the system default URI.
        val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
          ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val r = RingtoneManager.getRingtone(ctx, uri)
        if (r != null) {
          r.setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build()
          )
          // Looping exists only from API 28. On older levels the ringtone plays once while the
          // vibration keeps repeating.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.setLooping(true)
          r.play()
          ringtone = r
        }
      }
      if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
        val vib = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // No delay, 800 ms on, 900 ms off. A repeat index of 0 loops this until ringStop cancels
        // it.
        val pattern = longArrayOf(0L, 800L, 900L)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          vib.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } else {
          @Suppress("DEPRECATION")
          vib.vibrate(pattern, 0)
        }
        ringVibrator = vib
      }
    } catch (_: Throwable) {}
  }

  @ReactMethod
  fun ringStop() {
    // Each part is cleared even if stopping it throws.
    try { ringtone?.stop() } catch (_: Throwable) {}
    ringtone = null
    try { ringVibrator?.cancel() } catch (_: Throwable) {}
    ringVibrator = null
  }

  @ReactMethod
  fun callAudioStart(speaker: Boolean) {
    // Start and speaker toggle share one path, because the first call saves the previous mode and
    // later calls only reroute.
    applyCallRoute(speaker)
  }

  @ReactMethod
  fun callAudioSpeaker(speaker: Boolean) {
    applyCallRoute(speaker)
  }

  /**
   * On API 31+ it picks the first available device in preference order. Without the speaker, a
   * Bluetooth SCO headset wins over the earpiece because it is listed first. Older levels set the
   * speakerphone flag instead.
   */
  private fun applyCallRoute(speaker: Boolean) {
    try {
      val am = audioManager()
      if (!callModeOn) {
        callPrevMode = am.mode
        callModeOn = true
      }
      am.mode = AudioManager.MODE_IN_COMMUNICATION
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Sin altavoz: primero auriculares, por último el de la oreja.
        val wanted = if (speaker) listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        else listOf(
          AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
          AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
          AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        )
        val devices = am.availableCommunicationDevices
        val device = wanted.firstNotNullOfOrNull { t -> devices.firstOrNull { it.type == t } }
        if (device != null) am.setCommunicationDevice(device)
      } else {
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = speaker
      }
    } catch (_: Throwable) {}
    // The screen-off lock is held only while the speaker is off.
    setCallProximity(!speaker)
  }

  private fun setCallProximity(on: Boolean) {
    val held = callProx
    if (on) {
      // Acquiring twice is skipped, so one lock exists per call. Its 10800000 ms timeout ends it
      // after 3 hours.
      if (held != null) return
      try {
        val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
          val lock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "zyro:call-prox")
          lock.setReferenceCounted(false)
          lock.acquire(10800000L)
          callProx = lock
        }
      } catch (_: Throwable) {}
    } else {
      try {
        if (held != null && held.isHeld) held.release()
        callProx = null
      } catch (_: Throwable) {}
    }
  }

  @ReactMethod
  fun callAudioStop() {
    // The lock is always released, but the mode is restored only if applyCallRoute had saved it.
    setCallProximity(false)
    if (!callModeOn) return
    try {
      val am = audioManager()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        am.clearCommunicationDevice()
      } else {
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = false
      }
      am.mode = callPrevMode
    } catch (_: Throwable) {}
    callModeOn = false
  }

  @ReactMethod
  fun callServiceStart(title: String, text: String, channel: String) {
    try {
      val ctx = reactApplicationContext
      val intent = Intent(ctx, CallService::class.java)
        .putExtra("title", title)
        .putExtra("text", text)
        .putExtra("channel", channel)
      // The foreground service receives the title, text and channel as extras. Failures are
      // ignored.
      ContextCompat.startForegroundService(ctx, intent)
    } catch (_: Throwable) {}
  }

  @ReactMethod
  fun callServiceStop() {
    try {
      reactApplicationContext.stopService(Intent(reactApplicationContext, CallService::class.java))
    } catch (_: Throwable) {}
  }

  /**
   * Zeroes pending save bytes and tears down recording, playback, ringing, call audio, the call
   * service and image memory caches in one call.
   */
  @ReactMethod
  fun stopAll() {
    saveBytes?.let { Arrays.fill(it, 0) }
    saveBytes = null
    cancelRecording()
    releasePlayer()
    ringStop()
    callAudioStop()
    callServiceStop()
    clearImageCaches()
  }

  // Vacía las cachés en memoria de Fresco, si está presente (por reflexión).
  @ReactMethod
  fun clearImageCaches() {
    // Reflection avoids a compile-time dependency. If the class or method is absent, the exception
    // is swallowed and nothing happens.
    try {
      val pipeline = Class.forName("com.facebook.drawee.backends.pipeline.Fresco")
        .getMethod("getImagePipeline").invoke(null)
      pipeline.javaClass.getMethod("clearMemoryCaches").invoke(pipeline)
    } catch (_: Throwable) {}
  }
}
