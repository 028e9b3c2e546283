package com.pelvirix.pelvirix

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import com.google.mlkit.common.internal.MlKitInitProvider
import com.pelvirix.pelvirix.components.asset.AssetActivity
import com.pelvirix.pelvirix.components.asset.AssetSelectionActivity
import com.pelvirix.pelvirix.components.main.MainTabActivity
import com.pelvirix.pelvirix.components.main.ScanFragment
import com.pelvirix.pelvirix.components.main.ScanFragmentStartMLSessionClosure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

/** The scan tab: an asset ID typed in, or read by the camera, is looked up and opens the matching screen. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {

    @Before fun server() = TestApp.startServer()

    @Suppress("UNCHECKED_CAST")
    private fun scan(main: MainTabActivity, id: String, opens: Class<out android.app.Activity> = AssetActivity::class.java): Map<String, Any?> {
        // Every lookup goes through the typed field and the submit button, as a user would.
        main.findViewById<EditText>(R.id.asset_id_field).setText(id)
        main.findViewById<View>(R.id.submit_button).performClick()
        val intent = TestApp.startedIntent(opens)
        // One asset comes as "assetData"; several go to the selection screen with the typed
        // string.
        return if (opens == AssetActivity::class.java) intent.getSerializableExtra("assetData") as Map<String, Any?>
               else mapOf("assets" to intent.getSerializableExtra("assetDataCollection"), "assetString" to intent.getStringExtra("assetString"))
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun typedIdOpensTheMatchingAssetScreen() {
        val main = TestApp.signIn()
        val field = main.findViewById<EditText>(R.id.asset_id_field)

        // A blank ID shows the error state and looks nothing up
        field.setText("   ")
        // An ID of spaces only counts as blank.
        main.findViewById<View>(R.id.submit_button).performClick()
        assertEquals(getColorWithName(main, "White"), field.currentHintTextColor)

        // One match by identifier (fetchAssetForScan)
        assertEquals("a_book1", scan(main, "BK-0001")["id"])
        // No identifier matches: fetchAssetDataWithHint finds both books of Room 12, offered as new copies to pick from
        val several = scan(main, "Room 12", AssetSelectionActivity::class.java)
        val assets = several["assets"] as List<Map<String, Any?>>
        assertEquals(listOf("The Very Hungry Caterpillar", "Charlotte's Web"), assets.map { (it["data"] as Map<*, *>)["title"] })
        assertEquals(listOf(true, true), assets.map { it["isNew"] })
        assertEquals("Room 12", several["assetString"])
        // Nothing at all: a new asset with that identifier
        assertEquals(mapOf("identifier" to "ZZ-404"), scan(main, "ZZ-404"))

        // After a save on the asset screen, the last-scanned button scans that asset again
        assertEquals(View.GONE, main.findViewById<View>(R.id.last_scanned_button).visibility)
        // Pausing main while the asset screen is in front lets its resume show the last-scanned
        // button, as in the app.
        val mainController = TestApp.controller(main).pause()
        // Intent extras need a Serializable map, hence the copy into a HashMap.
        val asset = TestApp.start(android.content.Intent(main, AssetActivity::class.java).putExtra("assetData", java.util.HashMap(scan(main, "DV-0001"))))
        asset.findViewById<View>(R.id.save_button).performClick()
        TestApp.waitFor("the asset screen to close") { asset.isFinishing }
        mainController.resume()
        val lastScanned = main.findViewById<View>(R.id.last_scanned_button)
        assertEquals(View.VISIBLE, lastScanned.visibility)
        lastScanned.performClick()
        assertEquals("a_device1", TestApp.startedIntent(AssetActivity::class.java).let {
            (it.getSerializableExtra("assetData") as Map<String, Any?>)["id"] })
    }

    @Test
    fun demoScansThroughTheDemoLookup() {
        val main = TestApp.startDemo()
        val asset = scan(main, "DEMO-BK-1")
        assertEquals("Where the Wild Things Are", (asset["data"] as Map<*, *>)["title"])
        assertTrue((asset["id"] as String).isNotEmpty())
    }

    @Test
    fun cameraAsksPermissionOpensAndFeedsFramesToMlKit() {
        // The device: a back camera; and ML Kit's init provider, which Android starts from the manifest
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // An accelerometer must exist for the orientation listener to register at all.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))

        val main = TestApp.signIn()
        assertEquals(1, sensors.listeners.size)  // the orientation listener
        val scan = main.supportFragmentManager.fragments.filterIsInstance<ScanFragment>().single()
        // No camera object until the permission is granted.
        assertNull(scan.cameraObj)
        // The camera permission is asked for; once granted, the camera opens
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric doesn't answer the request itself, so the granted result is delivered by
        // hand.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = shadowOf(scan.cameraObj!!)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())
        assertEquals(90, camera.displayOrientation)
        val surface = main.findViewById<SurfaceView>(R.id.surface_view)
        assertEquals(View.VISIBLE, surface.visibility)

        // The preview surface comes up: the preview starts and its frames go into the ML Kit session
        val holder = shadowOf(surface).fakeSurfaceHolder
        // Copies the callbacks first, so one that registers or removes a callback doesn't disturb
        // the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        assertTrue(camera.isPreviewing)
        assertTrue(ReflectionHelpers.getField<Any>(camera, "previewCallback") is ScanFragmentStartMLSessionClosure)
        val size = scan.cameraObj!!.parameters.previewSize
        // A frame sized for the default NV21 preview format: 1.5 bytes a pixel, 460 800 bytes at
        // 640×480.
        camera.invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2))
        assertEquals(1, scan.frameCounter)

        // A lookup (where ML Kit's values go) stops the session and releases the camera for the asset screen
        scan(main, "BK-0001")
        assertNull(ReflectionHelpers.getField<Any>(camera, "previewCallback"))
        // The camera is released, not just stopped, so the asset screen can open it.
        assertTrue(camera.isReleased)
        // The paused tab stops listening to the orientation sensor, and listens again once resumed
        val controller = TestApp.controller(main).pause()
        // The listener count goes 1, 0, 1 across pause and resume: it is unregistered and
        // registered again.
        assertTrue(sensors.listeners.isEmpty())
        controller.resume()
        assertEquals(1, sensors.listeners.size)
    }
}
