/*
 * Checks what the system reads from the packaged manifest and resources. Both media browser
 * services must answer the browse intent, the car metadata must point at the automotive
 * descriptor, and each tab icon URI must resolve to the id that AppResources gives.
 */
package ca.prirato.mantooqapp

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import ca.prirato.mantooqapp.androidauto.MantooqMediaBrowserService
import ca.prirato.mantooqapp.androidauto.models.TabType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The manifest and resources that aapt packages, as Android reads them. */
@RunWith(RobolectricTestRunner::class)
class AppManifestTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun androidFindsTheAppsMediaBrowserServicesAndAndroidAutoDescriptor() {
        assertTrue(app is MainApplication)
        // The query is limited to this package, so services from other packages do not count.
        val browsers = app.packageManager
            .queryIntentServices(Intent("android.media.browse.MediaBrowserService").setPackage(app.packageName), 0)
            .map { it.serviceInfo.name }
        assertTrue(MantooqMediaBrowserService::class.java.name in browsers)
        assertTrue("com.ryanheise.audioservice.AudioService" in browsers)

        val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
        assertEquals(AppResources.xml.automotive_app_desc, info.metaData.getInt("com.google.android.gms.car.application"))
    }

    @Test
    fun tabIconsResolveByNameToTheIdsAppResourcesGives() {
        val expected = mapOf(
            TabType.HOME to AppResources.drawable.ic_home,
            TabType.DOWNLOADS to AppResources.drawable.ic_download,
            TabType.CATEGORIES to AppResources.drawable.ic_categories,
            TabType.COLLECTIONS to AppResources.drawable.ic_folder
        )
        for ((tab, id) in expected) {
            // Each icon URI has the package as its authority, the resource type as its first path
            // segment and the name as its last; getIdentifier rebuilds the id from those parts.
            val uri = Uri.parse(tab.iconUri)
            assertEquals(app.packageName, uri.authority)
            assertEquals(id, app.resources.getIdentifier(uri.lastPathSegment, uri.pathSegments[0], app.packageName))
            // getDrawable throws when the id has no drawable, so this call also proves the
            // resource exists.
            assertNotNull(app.resources.getDrawable(id, null))
        }
        assertEquals(AppResources.string.app_name, app.applicationInfo.labelRes)
    }
}
