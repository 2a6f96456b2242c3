package ins.app.dotproject.scan

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.YuvImage
import android.media.Image
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.MeteringPoint
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.camera.core.MeteringPointFactory
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import ins.app.dotproject.R
import ins.app.dotproject.helper.HelperVal
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import unnamed.Helper

class QrScan : AppCompatActivity() {

    private lateinit var cameraExecutor: ExecutorService
    private lateinit var camera: Camera
    private var isTorch: Boolean = false
    private var lastScanned: String = ""
    private var zoom: Float = 1F
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.qr_layout)
        Helper.setInsets(this, findViewById(R.id.rootview), window, com.example.helper.R.color.olyntech_background, com.example.helper.R.color.olyntech_background)

        zoom = 2f

        findViewById<Button>(R.id.scanback).setOnClickListener {
            finish()
        }

        val fab = findViewById<View>(R.id.torch)
        fab.setOnClickListener {
            // The camera exists only once binding has succeeded; until then the buttons do nothing.
            if (!::camera.isInitialized) return@setOnClickListener
            if (isTorch) {
                activateTorch(false)
                fab.setBackgroundResource(com.example.helper.R.drawable.ic_torch_off)
                isTorch = false
            } else {
                activateTorch(true)
                fab.setBackgroundResource(com.example.helper.R.drawable.ic_torch_on)
                isTorch = true
            }
        }
        val zoomPlus = findViewById<View>(R.id.zoomPlus)
        zoomPlus.setOnClickListener{
            if (!::camera.isInitialized) return@setOnClickListener
            val maxZoom = camera.cameraInfo.zoomState.value?.maxZoomRatio ?: 1f
            val cameraControl = camera.cameraControl
            // Steps by two from the initial 2x, up to maxZoomRatio at most. Without a zoom state
            // yet, max is 1 and nothing happens.
            if (zoom < maxZoom) {
                zoom = (zoom + 2f).coerceAtMost(maxZoom)
                cameraControl.setZoomRatio(zoom)
            }
        }
        val zoomMoins = findViewById<View>(R.id.zoomMoins)
        zoomMoins.setOnClickListener{
            if (!::camera.isInitialized) return@setOnClickListener
            val cameraControl = camera.cameraControl
            // Never goes below the 2x set in onCreate.
            if (zoom > 2f) {
                zoom = (zoom - 2f).coerceAtLeast(2f)
                cameraControl.setZoomRatio(zoom)
            }
        }
        cameraExecutor = Executors.newSingleThreadExecutor()
        val editText = findViewById<EditText>(R.id.addSn)
        // Keeps only 0-9 and a-f in either case, then caps at eight characters; returning the
        // builder replaces the typed text, e.g. "g1z2" becomes "12".
        editText.filters = arrayOf(
            InputFilter { source, _, _, _, _, _ ->
                if (source.isEmpty()) return@InputFilter null
                val filtered = StringBuilder()
                for (char in source) {
                    if (char.isDigit() || (char.lowercaseChar() in 'a'..'f')) {
                        filtered.append(char)
                    }
                }
                filtered
            },
            InputFilter.LengthFilter(8)
        )
        editText.isSingleLine = true
        val buttonOk = findViewById<Button>(R.id.validSn)
        buttonOk.setOnClickListener {
            // Uppercased so manual entries match the hex form and case of scanned values.
            val enteredText = editText.text.toString().uppercase()
            // Only exactly eight characters are accepted; anything shorter opens the error dialog
            // and keeps the screen open.
            if (enteredText.length == 8) {
                when (HelperVal.qr_device) {
                    1 -> {
                        HelperVal.scanned_master = enteredText
                    }
                    2 -> {
                        HelperVal.scanned_tag = enteredText
                    }
                    3 -> {
                        HelperVal.cell = enteredText
                    }
                }
                finish()
            }
            else{
                showChooseDial(
                    onResult = { _, _ ->
                    }
                )
            }
        }
        startCamera()
    }

    /**
     * Displays a custom dialog with a popup layout.
     *
     * This function inflates a custom layout containing a TextView, sets its text
     * based on the input `message` (supports both string resources and plain strings),
     * and shows a dialog with optional positive and/or negative buttons.
     *
     * - If `oneChoice` is true, only a positive button is displayed.
     * - If `oneChoice` is false, both positive and negative buttons are displayed.
     *
     * The result of the user's interaction can be captured in [onResult].
     *
     * @param message The message to display inside the dialog. Can be a string resource ID or a plain string.
     * @param master Optional string used for string resource formatting. Defaults to an empty string.
     * @param oneChoice If true, a single(positive) button is displayed. Defaults to true.
     * @param title The dialog title. Defaults to `"Invalid Serial Number"`.
     * @param positive The label for the positive button. Defaults to `"Confirm"`.
     * @param negative The label for the negative button. Defaults to `"Cancel"`.
     * @param onResult Callback invoked when a button is clicked. Passes two booleans:
     *                 - first: whether the single button of a one-choice dialog was clicked.
     *                 - second: whether a positive button was clicked.
     */
    private fun showChooseDial(
        message: Any = "Invalid Serial Number, please enter 8 character",
        master:String = "",
        oneChoice:Boolean = true,
        title: String = "Invalid Serial Number",
        positive: String = "Confirm",
        negative: String = "Cancel",
        onResult: (positive: Boolean, negative: Boolean) -> Unit) {
        val dialogView = layoutInflater.inflate(com.example.helper.R.layout.popup_perso, null)
        val textView = dialogView.findViewById<TextView>(com.example.helper.R.id.displayed)
        // A message that parses as an integer is treated as a string resource id and formatted
        // with master; any other value is shown as text.
        if(message.toString().toIntOrNull() != null){
            textView.text = getString(message.toString().toInt(), master)
        }else{
            textView.text = message.toString()
        }
        if(oneChoice){
            val dialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(positive) { _, _ ->
                    onResult(true, true)
                }
                .create()
            dialog.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
            dialog.show()
        }else{
            val dialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(positive) { _, _ ->
                    onResult(false, true)
                }
                .setNegativeButton(negative) { _, _ ->
                    onResult(false, false)
                }
                .create()
            dialog.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
            dialog.show()
        }
    }
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(findViewById<PreviewView>(R.id.cameraPreview).surfaceProvider)
            }

            val imageAnalyzer = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build().also {
                    it.setAnalyzer(cameraExecutor) { imageProxy ->
                        analyzeImage(imageProxy)
                    }
                }

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Clears bindings from an earlier call so binding again does not fail on
                // already-bound use cases.
                cameraProvider.unbindAll()
                // camera is assigned only here, asynchronously; torch and zoom buttons pressed
                // before this runs, or after it failed, find it uninitialized and do nothing.
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalyzer)
                val cameraControl = camera.cameraControl
                cameraControl.setZoomRatio(zoom)

                val previewView = findViewById<PreviewView>(R.id.cameraPreview)

                // Returns true so the touch is consumed; focus is requested only on ACTION_UP, and
                // auto-cancels after one second so autofocus resumes.
                previewView.setOnTouchListener { _, motionEvent ->
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                        val factory: MeteringPointFactory = previewView.meteringPointFactory
                        val point: MeteringPoint = factory.createPoint(motionEvent.x, motionEvent.y)

                        val action = FocusMeteringAction.Builder(point)
                            .setAutoCancelDuration(1, TimeUnit.SECONDS)
                            .build()

                        cameraControl.startFocusAndMetering(action).addListener({
                            Log.d("Camera", "Focus réussi à : $point")
                        }, ContextCompat.getMainExecutor(this))
                    }
                    true
                }
            } catch (exc: Exception) {
                Log.e("Camera", "Use case binding failed", exc)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
    }

    private fun activateTorch(state: Boolean) {
        camera.cameraControl.enableTorch(state)
    }

    @androidx.annotation.OptIn(ExperimentalGetImage::class) private fun analyzeImage(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            // Frames without an image must still be closed or the analysis pipeline stalls.
            imageProxy.close()
            return
        }

        // Passing the frame rotation lets the scanner read codes regardless of how the phone is
        // held.
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

        // A new client is fetched on every frame.
        val scanner = BarcodeScanning.getClient()

        scanner.process(image)
            .addOnSuccessListener { barcodes ->
                for (b in barcodes) {
                    val raw = b.rawValue
                    // Codes without a semicolon are ignored, so unrelated barcodes in view do not
                    // close the screen.
                    if (raw != null && raw.contains(";")) {
                        // Only the first eight characters before any further content are kept; a
                        // shorter payload is stored as is, since take never pads.
                        val trimmed = raw.take(8)
                        when (HelperVal.qr_device) {
                            1 -> {
                                HelperVal.scanned_master = trimmed
                            }
                            2 -> {
                                HelperVal.scanned_tag = trimmed
                            }
                            3 -> {
                                HelperVal.cell = trimmed
                            }
                        }
                        // Stops after the first matching code so only one value is written per
                        // frame; later frames still in flight may also call finish.
                        finish()
                        break
                    }
                }
            }
            .addOnFailureListener {
                Log.e("QR Code", "Error while scanning", it)
            }
            .addOnCompleteListener {
                // Runs after success or failure; the analyzer gets no new frame until the proxy is
                // closed, so skipping this would freeze scanning.
                imageProxy.close()
            }
    }
    @androidx.annotation.OptIn(ExperimentalGetImage::class) fun Image.toBitmap(): Bitmap {
        val yBuffer = planes[0].buffer // Y
        val uBuffer = planes[1].buffer // U
        val vBuffer = planes[2].buffer // V

        val ySize = yBuffer.remaining()
        val uSize = uBuffer.remaining()
        val vSize = vBuffer.remaining()

        // Builds an NV21 buffer, which stores V before U, by copying V then U. Plane row or pixel
        // strides are not handled, so padded planes give a skewed picture.
        val nv21 = ByteArray(ySize + uSize + vSize)

        // U and V are swapped
        yBuffer.get(nv21, 0, ySize)
        vBuffer.get(nv21, ySize, vSize)
        uBuffer.get(nv21, ySize + vSize, uSize)

        val yuvImage = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        val out = ByteArrayOutputStream()
        // Quality 100 keeps full detail at the cost of a larger intermediate JPEG, which is
        // decoded again straight away.
        yuvImage.compressToJpeg(android.graphics.Rect(0, 0, width, height), 100, out)
        val imageBytes = out.toByteArray()
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }
}
