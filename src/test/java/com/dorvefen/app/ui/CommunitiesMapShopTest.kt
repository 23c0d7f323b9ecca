/*
 * Covers three overlays opened from MainActivity's More options menu: communities, the friends map
 * and the shop. The community tests seed Alice's community straight into Firestore through
 * aliceCommunity. Bob then reaches it through the menu, an invite code or a web link, and the
 * tests check memberIds and linkedGroupIds on the stored document. The map tests write coordinates
 * onto user documents or into Robolectric's location manager, then check which markers show and
 * what gets saved. The shop test finds the WebView in the view tree and checks its start page and
 * how it hands off a payment link.
 */
package com.dorvefen.app.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvefen.app.AppUiTest
import com.dorvefen.app.MainActivity
import com.dorvefen.app.model.Community
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.newTestUser
import com.dorvefen.app.switchTestUser
import com.dorvefen.app.util.QrCodeHelper
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** The communities overlay, the friends map and the shopping view, driven in MainActivity. */
@RunWith(RobolectricTestRunner::class)
class CommunitiesMapShopTest : AppUiTest() {
    private fun openMenu(item: String) {
        // Every overlay here is reached by opening More options and tapping the item.
        waitFor("More options").performClick()
        waitFor(item).performClick()
    }

    /**
     * Six random characters keep names and invite codes distinct between tests.
     */
    private fun tag() = UUID.randomUUID().toString().take(6)

    /** Alice's community with one linked group of hers; returns it with the group's name. */
    private fun aliceCommunity(alice: UserProfile): Pair<Community, String> = runBlocking {
        // Alice is signed in, so the group is created as hers with an empty member list.
        switchTestUser(repo, alice)
        val groupName = "Hikers ${tag()}"
        val group = repo.createGroupChat(groupName, emptyList())
        // document() with no id gives a fresh reference, and its generated id becomes the
        // Community's id. The stored document and the returned object therefore agree.
        val ref = repo.firestore.collection("communities").document()
        // Alice is creator, sole admin and sole member, and the new group is the only linked one.
        // The "CM-" invite code is what Bob types or what the link carries.
        val c = Community(id = ref.id, name = "Valley ${tag()}", linkedGroupIds = listOf(group.id), adminIds = listOf(alice.id),
            memberIds = listOf(alice.id), inviteCode = "CM-${tag()}", creatorId = alice.id)
        ref.set(c).await()
        // Returns the community as written, together with the group name the tests look for on
        // screen.
        c to groupName
    }

    @Test
    fun aCommunityJoinedByCodeListsItsGroupsAndAGroupOpens() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val (community, groupName) = aliceCommunity(alice)
        openAppAs(bob)
        openMenu("Communities")
        // The first editable field of the Communities overlay takes the invite code.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(community.inviteCode)
        waitFor("Join").performClick()
        waitFor(community.name)
        waitFor(groupName).performClick()
        // Tapping the linked group opens its chat, and the Message field shows the composer.
        waitFor("Message")
        val doc = runBlocking { repo.firestore.collection("chats").whereEqualTo("groupName", groupName).get().await().documents.single() }
        assertTrue(bob.id in (doc.get("participantIds") as List<*>))
        // Joining puts Bob in both the group's participantIds and the community's memberIds.
        assertTrue(bob.id in runBlocking { repo.firestore.collection("communities").document(community.id).get().await() }.get("memberIds") as List<*>)
    }

    @Test
    fun aCommunityWebLinkWithOnlyItsCodeJoinsTheCommunity() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val (community, _) = aliceCommunity(alice)
        // Only the invite code is given when the link is built, so the join has to work from the
        // code.
        val link = QrCodeHelper.buildCommunityInviteWebLink("", community.inviteCode)
        switchTestUser(repo, bob)
        // MainActivity is launched directly with an ACTION_VIEW intent for the link, with Bob
        // already signed in.
        scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        waitFor(community.name)
        assertTrue(bob.id in runBlocking { repo.firestore.collection("communities").document(community.id).get().await() }.get("memberIds") as List<*>)
    }

    @Test
    fun leavingACommunityRemovesIt() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val (community, _) = aliceCommunity(alice)
        switchTestUser(repo, bob)
        // Bob joins through the repository by community id, so only the leaving goes through the
        // UI.
        runBlocking { repo.joinCommunityByIdOrCode(community.id) }
        openAppAs(bob)
        openMenu("Communities")
        waitFor(community.name).performClick()
        waitFor("Leave community").performClick()
        waitFor("No communities yet")
        assertFalse(shown(community.name))
        // After leaving, the overlay shows its empty state and memberIds no longer holds Bob.
        assertFalse(bob.id in runBlocking { repo.firestore.collection("communities").document(community.id).get().await() }.get("memberIds") as List<*>)
    }

    @Test
    fun anAdminUnlinksAGroupFromTheCommunity() {
        val alice = newTestUser(repo, "Alice")
        val (community, groupName) = aliceCommunity(alice)
        openAppAs(alice)
        openMenu("Communities")
        waitFor(community.name).performClick()
        waitFor(groupName)
        waitFor("Unlink").performClick()
        rule.waitUntil(5_000) { !shown(groupName) }
        // Unlinking as admin removes the group from the overlay and leaves linkedGroupIds empty.
        assertEquals(emptyList<String>(), runBlocking { repo.firestore.collection("communities").document(community.id).get().await() }.get("linkedGroupIds"))
    }

    private fun placeOnMap(user: UserProfile, lat: Double, lng: Double) = runBlocking {
        // Writes coordinates and an address label straight onto the user document, so no device
        // location is involved.
        repo.firestore.collection("users").document(user.id).update("latitude", lat, "longitude", lng, "locationAddress", "Near the lake").await()
    }

    @Test
    fun theMapShowsAnotherUsersMarkerAndGhostModeHidesMine() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        placeOnMap(alice, 12.97, 77.59)
        placeOnMap(bob, 12.98, 77.60)
        openAppAs(bob)
        openMenu("Pookie Map")
        waitFor(alice.displayName).performClick()
        // Tapping Alice's marker shows her saved address.
        waitFor("Near the lake")

        openAppAs(alice)
        openMenu("Pookie Map")
        waitFor("Ghost Mode: OFF").performClick()
        waitFor("Ghost Mode: ON")
        // Ghost mode is a toggle whose label shows its state. Turning it on stores
        // isMapLocationShared = false on Alice's document.
        assertEquals(false, runBlocking { repo.firestore.collection("users").document(alice.id).get().await() }.get("isMapLocationShared"))

        openAppAs(bob)
        openMenu("Pookie Map")
        waitFor(bob.displayName)
        // Bob still sees his own marker, but Alice's is hidden.
        assertFalse(shown(alice.displayName))
    }

    @Test
    fun openingTheMapStoresMyDevicesPlaceUnlessInGhostMode() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        val cara = newTestUser(repo, "Cara")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Fine location is granted, and the GPS provider gets an enabled state and a last-known
        // fix stamped with the current time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = LocationManager.GPS_PROVIDER
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setProviderEnabled(gps, true)
            setLastKnownLocation(gps, Location(gps).apply { latitude = 12.97; longitude = 77.59; time = System.currentTimeMillis() })
        }
        fun latitude(user: UserProfile) = runBlocking { repo.firestore.collection("users").document(user.id).get().await().getDouble("latitude") }
        openAppAs(alice)
        openMenu("Pookie Map")
        // Opening the map writes the device latitude into Alice's document. The wait polls
        // Firestore until it reads 12.97.
        rule.waitUntil(5_000) { latitude(alice) == 12.97 }
        openAppAs(bob)
        openMenu("Pookie Map")
        // Bob's map then shows Alice at that stored position.
        waitFor(alice.displayName)

        // Cara is set to ghost mode before she opens the map.
        runBlocking { repo.firestore.collection("users").document(cara.id).update("isMapLocationShared", false).await() }
        openAppAs(cara)
        openMenu("Pookie Map")
        waitFor("Ghost Mode: ON")
        rule.waitForIdle()
        // In ghost mode the device position is not stored, so Cara's latitude reads 0.0 rather
        // than 12.97.
        assertEquals(0.0, latitude(cara))
    }

    @Test
    fun aLocationMessageOpensTheMapAtItsPin() {
        val alice = newTestUser(repo, "Alice")
        val bob = newTestUser(repo, "Bob")
        switchTestUser(repo, alice)
        runBlocking {
            val chat = repo.createOrGetDirectChat(bob)
            // A location message carrying a place name is sent as Alice before the app starts.
            sendLocationMessage(ApplicationProvider.getApplicationContext(), repo, chat.id, "", alice.displayName, 12.97, 77.59, "Cubbon Park")
        }
        openAppAs(bob)
        waitFor(alice.displayName).performClick()
        waitFor("📍 Cubbon Park").performClick()
        waitFor("Pookie Map")
        // Tapping the bubble opens the map overlay at the pin, showing its name.
        waitFor("Cubbon Park")
        // The in-app banner of Alice's message lies over the top bar, so the tap goes by the semantics action.
        rule.onNode(hasContentDescription("Back")).performSemanticsAction(SemanticsActions.OnClick)
        // Back returns to the chat, where the bubble shows again.
        waitFor("📍 Cubbon Park")
    }

    /**
     * Searches the view tree depth first for the first WebView and returns null if there is none.
     */
    private fun findWebView(v: android.view.View): android.webkit.WebView? = v as? android.webkit.WebView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    @Test
    fun theShopOpensItsStoreUrlAndHandsAPaymentLinkToAnOutsideApp() {
        openAppAs(newTestUser(repo, "Shopper"))
        openMenu("Shop")
        // Going idle lets the shop's WebView attach before the view tree is searched.
        rule.waitForIdle()
        scenario!!.onActivity { a ->
            val web = findWebView(a.window.decorView)!!
            // The shadow records the last URL loaded, which must be the policy's default store
            // page.
            assertEquals(ShoppingWebPolicy.DEFAULT_STORE_URL, org.robolectric.Shadows.shadowOf(web).lastLoadedUrl)
            val pay = android.net.Uri.parse("upi://pay?pa=shop@bank&am=10")
            // A hand-built request for a UPI payment link, marked as a main-frame GET with a user
            // gesture.
            val request = object : android.webkit.WebResourceRequest {
                override fun getUrl() = pay
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            // Returning true means the WebView does not load the link itself.
            assertTrue(org.robolectric.Shadows.shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request))
            // The link is instead the data of the next started activity, for an outside app to
            // handle.
            assertEquals(pay, org.robolectric.Shadows.shadowOf(a.application).nextStartedActivity.data)
        }
    }
}
