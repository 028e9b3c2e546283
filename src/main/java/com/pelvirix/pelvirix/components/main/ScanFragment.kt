/*
 * Shows a live camera preview for barcode scanning next to a text field where an asset identifier
 * can be typed, and sends either input to an asset lookup. onCreateView binds the views, sets
 * button visibility from the app configuration, and then calls sessionSetup. sessionSetup checks
 * for camera hardware and permission, cameraPreviewSetup opens the camera, and surfaceCreated
 * attaches the preview and starts frame capture. The fields cameraObj, previewSetupComplete and
 * sessionSetupComplete are shared by the lifecycle methods: onPause releases the camera and
 * onResume reopens it once a session has started. handleAssetEntry stops frame capture, fetches
 * the asset, and then opens a selection or detail screen, or restarts capture if nothing was
 * returned.
 */
package com.pelvirix.pelvirix.components.main

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.Camera
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat

import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.common.Barcode
import com.pelvirix.pelvirix.AppDelegate
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.hideKeyboard
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.components.account.AccountActivity
import com.pelvirix.pelvirix.components.asset.AssetActivity
import com.pelvirix.pelvirix.components.asset.AssetSelectionActivity
import com.pelvirix.pelvirix.components.purchase.CartActivity
import com.pelvirix.pelvirix.components.shared.BaseFragment
import com.pelvirix.pelvirix.utilities.WebUtilities
import com.pelvirix.pelvirix.views.ScanOverlayView

import java.io.IOException

/**
 * The fragment registers itself as the click listener for every button and as the SurfaceHolder
 * callback for the preview surface, so onClick and the surface methods below receive those events.
 */
class ScanFragment: BaseFragment(), View.OnClickListener, SurfaceHolder.Callback {
    private var layout: View? = null
    private var surfaceView: SurfaceView? = null
    private var overlayView: ScanOverlayView? = null
    private var errorLabel: TextView? = null
    internal var assetIdField: EditText? = null
    private var backButton: Button? = null
    private var profileButton: Button? = null
    private var cartButton: Button? = null
    private var lastScannedButton: Button? = null
    private var submitButton: Button? = null
    internal var progressIndicator: ProgressBar? = null
    private var backButtonContainer: CardView? = null
    private var profileButtonContainer: CardView? = null
    private var cartButtonContainer: CardView? = null
    private var backLabel: TextView? = null
    private var backIcon: View? = null
    private var profileIcon: View? = null
    private var cartIcon: View? = null
    private var fieldHolder: RelativeLayout? = null

    private var surfaceHolder: SurfaceHolder? = null
    /**
     * Holds the open legacy Camera, or null when none is open. releaseCamera sets it back to null,
     * and onResume, onPause and surfaceCreated test this null to decide what to do.
     */
    internal var cameraObj: Camera? = null

    /**
     * Set to true in cameraPreviewSetup even when the camera then fails to open. onViewCreated
     * reads it to choose between the black fallback and the state cameraPreviewSetup already
     * applied.
     */
    private var previewSetupComplete = false
    /**
     * Becomes true only in surfaceCreated, after a preview has actually started. From then on
     * onResume may reopen the camera and onPause may release it.
     */
    private var sessionSetupComplete = false

    /**
     * Read from scan.general.prompt in the configuration. While it is null,
     * updateAssetFieldDisplay changes nothing, so the field keeps its layout styling.
     */
    private var scanPrompt: String? = null

    /**
     * Set to true by startMLSession and false by stopMLSession, together with installing or
     * clearing the preview callback.
     */
    internal var shouldCaptureFrame = false
    internal var frameCounter = 0
    internal var ocrEnabled = true

    // field display state tracking
    private var fieldState: Int = -1

    // camera id and current orientation
    internal var currentCameraId = -1
    private var orientationListener: OrientationEventListener? = null
    private var currentOrientation = ORIENTATION.PORTRAIT_UP
    private enum class ORIENTATION {
        PORTRAIT_UP,
        PORTRAIT_DOWN,
        LANDSCAPE_LEFT,
        LANDSCAPE_RIGHT
    }
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private val CAMERA_PERMISSION_REQUEST = 1

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle. No values are passed in.
         */
        @JvmStatic fun newInstance(): ScanFragment {
            val fragment = ScanFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /* View Lifecycle */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        layout = inflater.inflate(R.layout.fragment_scan, container, false)

        bgView = layout!!.findViewById(R.id.bg_view)
        backButtonContainer = layout!!.findViewById(R.id.back_button_container)
        profileButtonContainer = layout!!.findViewById(R.id.profile_button_container)
        cartButtonContainer = layout!!.findViewById(R.id.cart_button_container)

        fieldHolder = layout!!.findViewById(R.id.field_holder)

        surfaceView = layout!!.findViewById(R.id.surface_view)
        overlayView = layout!!.findViewById(R.id.overlay_view)
        backLabel = layout!!.findViewById(R.id.back_label)
        errorLabel = layout!!.findViewById(R.id.error_label)

        assetIdField = layout!!.findViewById(R.id.asset_id_field)

        backButton = layout!!.findViewById(R.id.back_button)
        profileButton = layout!!.findViewById(R.id.profile_button)
        cartButton = layout!!.findViewById(R.id.cart_button)
        lastScannedButton = layout!!.findViewById(R.id.last_scanned_button)
        submitButton = layout!!.findViewById(R.id.submit_button)

        progressIndicator = layout!!.findViewById(R.id.progress_indicator)

        backIcon = layout!!.findViewById(R.id.back_icon)
        profileIcon = layout!!.findViewById(R.id.profile_icon)
        cartIcon = layout!!.findViewById(R.id.cart_icon)

        backButton?.setOnClickListener(this)
        profileButton?.setOnClickListener(this)
        cartButton?.setOnClickListener(this)
        lastScannedButton?.setOnClickListener(this)
        submitButton?.setOnClickListener(this)

        // Submits only when the action is IME Done and no KeyEvent comes with it. A hardware Enter
        // key delivers a non-null event, so it does not submit. Returning false leaves the default
        // editor handling in place.
        assetIdField?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if ((event == null && actionId == EditorInfo.IME_ACTION_DONE)) {
                    submitManualAsset()
                }

                return false
            }
        })

        assetIdField?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

            // Runs on every edit. Because of the fieldState guards, only a change of state
            // repaints. For example, after a blank-submit error (state 0), typing one character
            // with the spinner hidden falls through to the default style (state 2).
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateAssetFieldDisplay(false)
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // The starting UI is the error label with the preview and overlay hidden.
        // cameraPreviewSetup reveals the preview only after a camera has opened.
        errorLabel?.visibility = View.VISIBLE
        surfaceView?.visibility = View.INVISIBLE
        lastScannedButton?.visibility = View.GONE
        overlayView?.visibility = View.GONE

        // Anonymous sessions get the back button, which leads to the demo-exit dialog, instead of
        // the profile button.
        if (AppDelegate.instance.isAnonymous()) {
            backButtonContainer?.visibility = View.VISIBLE
            profileButtonContainer?.visibility = View.GONE
        } else {
            backButtonContainer?.visibility = View.GONE
            profileButtonContainer?.visibility = View.VISIBLE
        }
        
        cartButtonContainer?.visibility = View.GONE

        // The configuration is a map of sections. The cart shows only when
        // features.show_purchase_option is exactly Boolean true; a missing or non-Boolean value
        // leaves it hidden.
        val params: Map<String, Map<String, Any>>? = AppDelegate.instance.getConfiguration()
        if (params != null) {
            // get features configuration
            val featureConfig: Map<String, Any>? = params["features"]
            if (featureConfig != null) {
                if (featureConfig["show_purchase_option"] as? Boolean == true) {
                    cartButtonContainer?.visibility = View.VISIBLE
                }
            }

            // get scanning configuration
            val scanConfig: Map<String, Any>? = params["scan"]
            val config: Map<String, Any>? = scanConfig?.get("general") as? Map<String, Any>

            if (config != null) {
                scanPrompt = config["prompt"] as? String
                ocrEnabled = config["ocr_enabled"] as Boolean
            }

            // Camera setup, the orientation listener and the background tap handler are set up
            // only when a configuration exists. Without one, currentCameraId stays -1 and no
            // camera is opened.
            currentCameraId = 0
            sessionSetup()

            // orientation listener (off while the tab is paused)
            val orientationListener: OrientationEventListener = object: OrientationEventListener(requireContext()) {
                override fun onOrientationChanged(orientation: Int) {
                    setCameraDisplayOrientation(currentCameraId)
                }
            }

            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable()
                this.orientationListener = orientationListener
            }

            bgView?.setOnClickListener(this)
        }

        // The three button containers must exist in fragment_scan, because the not-null assertions
        // throw if any lookup returned null.
        ViewCompat.setOnApplyWindowInsetsListener(profileButtonContainer!!, ScanFragmentOnCreateViewClosure3)
        ViewCompat.setOnApplyWindowInsetsListener(cartButtonContainer!!, ScanFragmentOnCreateViewClosure4)
        ViewCompat.setOnApplyWindowInsetsListener(backButtonContainer!!, ScanFragmentOnCreateViewClosure5)

        return layout
    }

    override fun onViewCreated(view: View,  savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs after onCreateView. If sessionSetup did not reach cameraPreviewSetup (no hardware,
        // a pending permission request, or no configuration), the background turns black and the
        // error label hides. A later permission grant repaints both through cameraPreviewSetup.
        if (previewSetupComplete == false) {
            bgView?.setBackgroundColor(getColorWithName(requireContext(), "Black"))
            errorLabel?.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        orientationListener?.enable()

        // reopen the camera
        if (sessionSetupComplete == true && cameraObj == null) {
            try {
                this.createCameraInstance()
            } catch (e: Exception) {
                // camera is not available (in use or does not exist)
            }
        }

        // Refreshed on every resume so the button follows whatever last scanned asset AppDelegate
        // holds at that moment.
        if (AppDelegate.instance.getLastScannedAsset() != null) {
            lastScannedButton?.visibility = View.VISIBLE
        }
        else {
            lastScannedButton?.visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()
        orientationListener?.disable()

        // release the camera for other applications
        if (sessionSetupComplete == true && cameraObj != null) {
            try {
                releaseCamera()
            } catch (e: Exception) {
                // nothing
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // release the camera immediately on destroy
        try {
            releaseCamera()
        } catch (e: Exception) {
            // nothing
        }
    }

    /* Click Handling */

    override fun onClick(v: View) {
        // Routes by view id. bg_view reaches here only when a configuration existed, because that
        // is the only case where onCreateView registers its listener.
        when (v.id) {
            R.id.profile_button -> {
                this.displayProfile()
            }
            R.id.cart_button -> {
                this.displayCart()
            }
            R.id.back_button -> {
                this.handleLeftButton()
            }
            R.id.submit_button -> {
                submitManualAsset()
            }
            R.id.last_scanned_button -> {
                this.fetchLastAsset()
            }
            R.id.bg_view -> {
                areaTapped()
            }
        }
    }

    /* Demo Management */

    /**
     *  endDemo - ends the demo session and closes the activity
     */
    private fun endDemo() {
        // The remote end call is made only when the demo parameters hold a String identifier. The
        // local cleanup and finish below run right after, whether or not that call was made.
        val demoParams: Map<String, Any?>? = AppDelegate.instance.getDemoParameters()
        if (demoParams != null) {
            val demoId: String? = demoParams["identifier"] as? String
            if (demoId != null) {
                WebUtilities.endDemoWithParameters(
                    requireActivity(),
                    demoId,
                    ScanFragmentEndDemoClosure
                )
            }
        }

        // destroy the demo and last asset
        AppDelegate.instance.destroyDemoParameters()
        AppDelegate.instance.setLastScannedAsset(null)

        // close out of the application
        activity?.finish()
        activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /* Tap and Click Handling */

    internal fun handleAssetEntry(assetString: String) {
        // stop any ML session
        stopMLSession()

        // show progress indicator
        assetIdField?.setText(assetString)
        // Disabling the field and showing the spinner before the update makes
        // updateAssetFieldDisplay pick the loading style (state 1). stopMLSession runs first so no
        // further frames start a second lookup while this one is pending.
        assetIdField?.isEnabled = false
        progressIndicator?.visibility = View.VISIBLE
        updateAssetFieldDisplay(false)

        // A null collection means no result, so frame capture restarts and the user can scan
        // again. A non-null collection with more than one entry opens the selection screen with
        // the whole collection; otherwise the first entry opens the detail screen.
        WebUtilities.fetchAssetForScan(
            requireActivity(),
            assetString
        ) { assetDataCollection ->
            // reset the text field
            progressIndicator?.visibility = View.GONE
            // The spinner is hidden before the style update, so the field returns to the default
            // style (state 2) and comes back empty and editable when this screen is shown again.
            assetIdField?.setText("")
            assetIdField?.isEnabled = true
            updateAssetFieldDisplay(false)

            if (assetDataCollection != null) {
                // destroy the camera object (if needed)
                if (cameraObj != null) {
                    try {
                        releaseCamera()
                    } catch (e: Exception) {
                        // nothing
                    }
                }

                if (assetDataCollection.size > 1) {
                    // multiple assets, allow for selection
                    val intent = Intent(
                        requireContext(),
                        AssetSelectionActivity::class.java
                    )
                    intent.putExtra("assetDataCollection", assetDataCollection)
                    intent.putExtra("assetString", assetString)
                    startActivity(intent)
                    activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                } else {
                    // one asset, display
                    val intent = Intent(requireContext(), AssetActivity::class.java)
                    intent.putExtra("assetData", assetDataCollection.first())
                    startActivity(intent)
                    activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
                }
            } else {
                // restart any ML session
                startMLSession()
            }
        }
    }

    private fun submitManualAsset() {
        // hide the keyboard
        hideKeyboard(this)

        // remove focus
        requireActivity().currentFocus?.clearFocus()

        // The text is checked after trimming but sent untrimmed. For example, "   " shows the
        // error style, while " A1 " is looked up as " A1 ".
        val assetString = assetIdField?.text.toString()
        if (assetString.trim().isNotEmpty()) {
            this.handleAssetEntry(assetString)
        } else {
            this.updateAssetFieldDisplay(true)
        }
    }

    private fun displayProfile() {
        // display the account details
        val intent = Intent(requireContext(), AccountActivity::class.java)
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
    }

    private fun displayCart() {
        // display the cart details
        val intent = Intent(requireContext(), CartActivity::class.java)
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_up, R.anim.no_animation)
    }

    private fun fetchLastAsset() {
        val assetString: String? = AppDelegate.instance.getLastScannedAsset()
        if (assetString != null) {
            this.handleAssetEntry(assetString)
        }
    }

    /**
     * Styles are checked in order of priority: error first, then loading while the spinner is
     * visible, then default. Each branch applies only if fieldState differs, and colors are set on
     * a mutated copy of the background so other views sharing that drawable are not tinted.
     */
    private fun updateAssetFieldDisplay(isError: Boolean) {
        // check if the prompt has been changed
        if (scanPrompt != null) {
            // check to see if this is an error and if the state has not been set yet
            if (isError && fieldState != 0) {
                fieldState = 0
                setColorFilter(assetIdField?.background?.mutate(), getColorWithName(requireContext(), "LightRed"), null)
                assetIdField?.setTextColor(getColorWithName(requireContext(), "PrimaryText"))
                assetIdField?.setHintTextColor(getColorWithName(requireContext(), "White"))
            } else if (progressIndicator?.visibility == View.VISIBLE && fieldState != 1) {
                // progress indicator is visible and the state has not been set
                fieldState = 1
                setColorFilter(assetIdField?.background?.mutate(), getColorWithName(requireContext(), "SecondaryFieldBackground"), null)
                assetIdField?.setTextColor(getColorWithName(requireContext(), "FieldPlaceholder"))
                assetIdField?.setHintTextColor(getColorWithName(requireContext(), "FieldPlaceholder"))
            } else if (fieldState != 2) {
                // default state which has not been set
                fieldState = 2
                setColorFilter(assetIdField?.background?.mutate(), getColorWithName(requireContext(), "SecondaryFieldBackground"), null)
                assetIdField?.setTextColor(getColorWithName(requireContext(), "PrimaryText"))
                assetIdField?.setHintTextColor(getColorWithName(requireContext(), "FieldPlaceholder"))
            }
        }
    }

    /* Camera */

    private fun checkCameraHardware(context: Context) : Boolean {
        // Returns true only if the device reports a camera feature. Without one, sessionSetup does
        // nothing and the preview stays hidden.
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) == true
    }

    /**
     * sessionSetup - check device permissions
     */
    private fun sessionSetup() {
        // When permission is missing, the request is asynchronous and setup continues in
        // onRequestPermissionsResult. When it is already granted, the preview is set up
        // immediately.
        if (checkCameraHardware(requireContext())) {
            // check to see if permission is granted to access the camera
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf<String>(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
            } else {
                cameraPreviewSetup()
            }
        }
    }

    /**
     * cameraPreviewSetup
     *
     * starts the surfaceview camera
     */
    private fun cameraPreviewSetup() {
        // The light blue background and the error label act as the fallback. They remain if the
        // camera fails to open, and are hidden below only when cameraObj is set.
        bgView?.setBackgroundColor(getColorWithName(requireContext(), "LightBlue"))
        errorLabel?.visibility = View.VISIBLE
        previewSetupComplete = true

        // The callback is registered before the surface is made visible. The SurfaceView creates
        // its surface on becoming visible, so surfaceCreated runs with the camera already open and
        // can start the preview.
        surfaceHolder = surfaceView?.getHolder()
        surfaceHolder?.addCallback(this)

        // release resources
        try {
            releaseCamera()
        } catch (e: Exception) {
            // nothing
        }

        // create / open the camera instance
        this.createCameraInstance()

        if (cameraObj != null) {
            // show the interface
            errorLabel?.visibility = View.GONE
            surfaceView?.visibility = View.VISIBLE
            overlayView?.visibility = View.VISIBLE
        }
    }

    /**
     * releaseCamera
     *
     * stops the camera capture session
     */
    private fun releaseCamera() {
        // The preview is stopped before its callback is cleared and the camera is released.
        // Setting cameraObj to null makes repeated calls do nothing.
        if (cameraObj != null) {
            cameraObj!!.stopPreview()
            cameraObj!!.setPreviewCallback(null)
            cameraObj!!.release()
            cameraObj = null
        }
    }

    /**
     * createCameraInstance
     *
     * connects to the camera and configures its parameters
     */
    private fun createCameraInstance() {
        // The current camera is released first because Camera.open throws when the camera is
        // already held, including by this fragment.
        try {
            releaseCamera()
        } catch (e: Exception) {
            // nothing
        }

        try {
            // If the open fails, cameraObj stays null after the release above. cameraPreviewSetup
            // checks for that null before revealing the preview.
            cameraObj = Camera.open(currentCameraId)

            // update the parameters on the camera
            val parameters = cameraObj!!.getParameters()
            val displayMetrics = DisplayMetrics()
            activity?.getWindowManager()?.defaultDisplay?.getMetrics(displayMetrics)

            // Continuous video focus is set only where the camera supports it; otherwise the
            // camera's default focus mode is kept.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
            }

            // The preview format is set to NV21 unconditionally, while the picture format is set
            // to NV21 only if the camera lists it as supported.
            parameters.setPreviewFormat(ImageFormat.NV21)
            if (parameters.supportedPictureFormats.contains(ImageFormat.NV21)) {
                parameters.setPictureFormat(ImageFormat.NV21)
            }
            cameraObj!!.setParameters(parameters)

            // fix camera orientation display
            setCameraDisplayOrientation(currentCameraId)
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * setCameraDisplayOrientation - sets the correct orientation for the view
     */
    private fun setCameraDisplayOrientation(cameraId: Int) {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)

        val rotation = activity?.getWindowManager()?.defaultDisplay?.getRotation()
        var degrees = 0
        // Uses a fixed table from display rotation to preview rotation. For example, ROTATION_0
        // gives 90 degrees and ROTATION_90 gives 0. If there is no activity the rotation is null,
        // so the degrees stay 0 and currentOrientation is left unchanged.
        when (rotation) {
            Surface.ROTATION_0 -> {
                currentOrientation = ORIENTATION.PORTRAIT_UP
                degrees = 90
            }
            Surface.ROTATION_90 -> {
                currentOrientation = ORIENTATION.LANDSCAPE_LEFT
                degrees = 0
            }
            Surface.ROTATION_180 -> {
                currentOrientation = ORIENTATION.PORTRAIT_DOWN
                degrees = 270
            }
            Surface.ROTATION_270 -> {
                currentOrientation = ORIENTATION.LANDSCAPE_RIGHT
                degrees = 180
            }
        }

        // set the corrected orientation
        if (cameraObj != null) {
            cameraObj!!.setDisplayOrientation(degrees)
        }

        // fix the size of the overlay
        try {
            val displayMetrics = DisplayMetrics()
            activity?.getWindowManager()?.defaultDisplay?.getMetrics(displayMetrics)
            // The overlay frame is rebuilt at the full display pixel size on every orientation
            // event, and any exception is ignored.
            overlayView?.createWindowFrame(displayMetrics.widthPixels, displayMetrics.heightPixels)
        } catch (e: Exception) {
            // nothing
        }
    }

    /**
     * startMLSession
     *
     * starts the ML session to detect barcodes
     */
    private fun startMLSession() {

        // listen for any new camera frame for OCR
        shouldCaptureFrame = true
        // All barcode formats are allowed. The options and this fragment are handed to
        // ScanFragmentStartMLSessionClosure, which becomes the camera's preview callback.
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_ALL_FORMATS
            )
            .build()

        // With no open camera this does nothing, but shouldCaptureFrame is still set to true.
        cameraObj?.setPreviewCallback(ScanFragmentStartMLSessionClosure(this, options))
    }

    /**
     * stopMLSession
     *
     * stops the ML session
     */
    private fun stopMLSession() {
        // Clears both the flag and the callback so no further preview frames are delivered.
        shouldCaptureFrame = false
        cameraObj?.setPreviewCallback(null)
    }

    /**
     * handleLeftButton - handles left button action depending on the context
     */
    private fun handleLeftButton() {
        // Reached from the back button, which is shown only for anonymous sessions. The dialog
        // cannot be cancelled, so the user must pick Yes, which runs endDemo, or No.
        val builder = AlertDialog.Builder(requireContext())
            .setCancelable(false)
        val appName = resources.getString(R.string.app_name)
        builder.setTitle("$appName Demo")
        builder.setMessage("Thanks For Checking Out the $appName Demo. Are You Ready to Go Back?")
        builder.setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, which ->
            endDemo()
        })
        builder.setNegativeButton("No", ScanFragmentHandleLeftButtonClosure2)

        // create the alert
        var alert: AlertDialog = builder.create()
        alert.show()
    }

    /* Camera Permissions */

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // permissions and grantResults are read in pairs at the same index. A granted camera
        // permission starts cameraPreviewSetup, while a denial leaves the black fallback set in
        // onViewCreated.
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            for (i in permissions.indices) {
                val permission = permissions[i]
                val grantResult = grantResults[i]
                if (permission == Manifest.permission.CAMERA && grantResult == PackageManager.PERMISSION_GRANTED) {
                    cameraPreviewSetup()
                }
            }
        }
    }

    /* SurfaceView Delegate Methods */

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {

    }

    /**
     * This works only once a camera is open. An IOException from setPreviewDisplay is logged, and
     * the preview is still started. sessionSetupComplete is set to true only on this path.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        if (cameraObj != null) {
            // surface has been created, start the camera capture
            try {
                cameraObj!!.setPreviewDisplay(holder)
            } catch (e: IOException) {
                e.printStackTrace()
            }

            cameraObj!!.startPreview()

            // start the ml session
            startMLSession()

            sessionSetupComplete = true
        }
    }

    /**
     * Once the surface is gone the preview has no target, so the camera is released here and
     * reopened in onResume.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        try {
            releaseCamera()
        } catch (e: Exception) {
            // nothing
        }
    }

    /* Colors */

    override fun setupColorsForView() {
        // Resetting fieldState to -1 makes the next update repaint the field even if its state has
        // not changed, so it picks up the current colors.
        super.setupColorsForView()

        bgView?.setBackgroundColor(getColorWithName(requireContext(), "ScanBackground"))

        // field
        fieldHolder?.setBackgroundColor(getColorWithName(requireContext(), "PrimaryBackground"))
        setColorFilter(progressIndicator?.getIndeterminateDrawable()?.mutate(), getColorWithName(requireContext(), "BrandPrimary"), null)

        fieldState = -1
        updateAssetFieldDisplay(false)

        profileButtonContainer?.setCardBackgroundColor(getColorWithName(requireContext(), "White"))
        cartButtonContainer?.setCardBackgroundColor(getColorWithName(requireContext(), "White"))
        backButtonContainer?.setCardBackgroundColor(getColorWithName(requireContext(), "White"))

        setColorFilter(profileButtonContainer?.background?.mutate(), getColorWithName(requireContext(), "White"), null)
        setColorFilter(cartButtonContainer?.background?.mutate(), getColorWithName(requireContext(), "White"), null)
        setColorFilter(backButtonContainer?.background?.mutate(), getColorWithName(requireContext(), "White"), null)
        setColorFilter(profileIcon?.background?.mutate(), getColorWithName(requireContext(), "DarkGrey"), null)
        setColorFilter(cartIcon?.background?.mutate(), getColorWithName(requireContext(), "DarkGrey"), null)
        setColorFilter(backIcon?.background?.mutate(), getColorWithName(requireContext(), "DarkGrey"), null)
        backLabel?.setTextColor(getColorWithName(requireContext(), "DarkGrey"))

        setColorFilter(submitButton?.background?.mutate(), getColorWithName(requireContext(), "TertiaryButton"), null)
        submitButton?.setTextColor(getColorWithName(requireContext(), "White"))
    }

}
