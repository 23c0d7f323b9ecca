/*
 * Draws a map of users who share their location. The set is other users from the directory flow
 * plus my own profile, each kept only if sharing is on and its coordinates are not both zero. My
 * sharing flag drives the ghost mode toggle and also decides whether opening the screen stores my
 * last known position. An outside focus state can place a pin, move the camera to it and select
 * that user, while tapping a marker selects the user through its own animation. Each marker
 * reloads its avatar when the photo URL changes and moves when its coordinates change, and a row
 * of names stands in until the map reports it has loaded.
 */
package com.dorvefen.app.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.util.LocationHelper
import com.dorvefen.app.util.MapMarkerRenderer
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.launch

/** The friends map: everyone sharing a location as a marker, a focused pin, and my ghost mode. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PookieMapScreen(repository: DorvefenRepository, initialFocus: MutableState<PookieMapFocus?>, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val myUid = repository.currentUserId
    // remember(myUid) makes a new profile flow only when the signed-in id changes. The value is
    // null until that flow first emits.
    val me by remember(myUid) { repository.getUserProfileFlow(myUid) }.collectAsState(initial = null)
    val allUsers by remember { repository.allUsersFlow }.collectAsState(initial = emptyList())
    val mapUsers = (allUsers.filter { it.id != myUid } + listOfNotNull(me))
        .filter { it.isMapLocationShared && (it.latitude != 0.0 || it.longitude != 0.0) }
    // A null profile does not count as ghost; only an explicit false turns ghost mode on.
    val isGhost = me?.isMapLocationShared == false
    // While I share my place, opening the map stores my device's last known position; ghost mode stores nothing.
    LaunchedEffect(me?.isMapLocationShared) {
        // Both null and false skip, so nothing is written before my profile has loaded.
        if (me?.isMapLocationShared != true) return@LaunchedEffect
        // Without a last known location nothing is stored. The address is resolved from the same
        // coordinates.
        LocationHelper.lastKnownLocation(context)?.let { repository.updateMyMapLocation(it.latitude, it.longitude, LocationHelper.resolveAddress(context, it.latitude, it.longitude)) }
    }
    val selectedUserForCard = remember { mutableStateOf<UserProfile?>(null) }
    // Entries are keyed by user id plus the photo URL's hash, so a changed photo gets a new entry.
    // The value may be null.
    val avatarBitmaps = remember { mutableStateMapOf<String, Bitmap?>() }
    val mapLoaded = remember { mutableStateOf(false) }
    // This block runs only once. If my profile is still null at that moment, the camera starts at
    // 20,78 at zoom 4 and this code does not move it when the profile arrives later.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(me?.let { LatLng(it.latitude, it.longitude) } ?: LatLng(20.0, 78.0), 4f)
    }
    val focus = initialFocus.value
    val targetState = remember { MarkerState() }
    // Keyed on the focus value, so each new focus runs again. The target marker is moved before
    // the camera animates.
    LaunchedEffect(focus) {
        if (focus == null) return@LaunchedEffect
        val pos = LatLng(focus.latitude, focus.longitude)
        setTargetMarkerPosition(targetState, pos)
        animateCameraToPosition(cameraPositionState, pos)
        // A card is selected only if that user is in mapUsers at this moment, meaning they share a
        // location with nonzero coordinates.
        mapUsers.firstOrNull { it.id == focus.userId }?.let { selectedUserForCard.value = it }
    }
    // Each tap builds a new SelectUserAndAnimate and invokes it at once.
    val onUserClick: (UserProfile) -> Unit = { SelectUserAndAnimate(it, scope, selectedUserForCard, cameraPositionState)() }
    BackHandler(onBack = onBack)
    Scaffold(topBar = {
        TopAppBar(title = { Text("Pookie Map") }, navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
        }, actions = {
            TextButton(onClick = { scope.launch { toggleMapGhostMode(repository, !isGhost, context) } }) {
                Text(if (isGhost) "Ghost Mode: ON" else "Ghost Mode: OFF")
            }
        })
    }) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // A tap on the map itself clears the card, and onMapLoaded hides the fallback row
            // below.
            GoogleMap(Modifier.fillMaxSize(), cameraPositionState, onMapClick = { selectedUserForCard.value = null },
                onMapLoaded = { mapLoaded.value = true }) {
                // The focus pin uses the default icon, and gets a fallback title when its label is
                // blank.
                if (focus != null) Marker(state = targetState, title = focus.label.ifBlank { "Shared Location" })
                mapUsers.forEach { user ->
                    key(user.id) {
                        // For example, user "u1" whose photo URL hashes to 42 gets the key
                        // "u1_42". A new photo gives a new key, which restarts the effect below.
                        val avatarKey = "${user.id}_${user.photoUrl.hashCode()}"
                        LaunchedEffect(avatarKey) { loadMarkerAvatar(context, user, avatarBitmaps, avatarKey) }
                        // The marker state is created once per user key from the first
                        // coordinates. Later moves go through the effect below rather than
                        // recreating it.
                        val markerState = remember { MarkerState(LatLng(user.latitude, user.longitude)) }
                        LaunchedEffect(user.latitude, user.longitude) { setMarkerPosition(markerState, LatLng(user.latitude, user.longitude)) }
                        // The avatar may still be null here until loading ends. The descriptor is
                        // rebuilt on each recomposition and is told whether this marker is me and
                        // whether it is selected.
                        val icon = MapMarkerRenderer.createSnapUserMarkerDescriptor(context, user.id, user.displayName, avatarBitmaps[avatarKey],
                            user.isOnline, user.isVerified, user.id == myUid, selectedUserForCard.value?.id == user.id)
                        // Returning true marks the tap as consumed, so the map's default
                        // marker-tap handling does not run.
                        Marker(state = markerState, title = user.displayName, icon = icon, onClick = { onUserClick(user); true })
                    }
                }
            }
            // Until the map has loaded, a plain row of the same users stands in for it.
            if (!mapLoaded.value) {
                // The row scrolls sideways, so any number of names fits along the bottom edge.
                Row(Modifier.align(Alignment.BottomStart).horizontalScroll(rememberScrollState()).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    mapUsers.forEach { u ->
                        Text(u.displayName, Modifier.background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
                            .pointerInput(u) { pookieMapRadarFallbackTap(onUserClick, u) }.padding(8.dp))
                    }
                }
            }
            // The card shows the last selected user, whether chosen by focus, by marker or by a
            // fallback tap, until a map tap clears it.
            selectedUserForCard.value?.let { u ->
                Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp)
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp)).padding(16.dp)) {
                    Text(u.displayName, fontWeight = FontWeight.Bold)
                    Text(u.locationAddress.ifBlank { "Location shared" })
                }
            }
        }
    }
}
