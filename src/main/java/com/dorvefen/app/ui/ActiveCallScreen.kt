/*
 * Drives a single voice or video call from dialling to hang-up. The composable creates the WebRTC
 * client and both renderers, writes the call record when calling out, and then passes connection
 * and signalling status changes to helper functions that share the same remembered state objects.
 * Hang-up and resource cleanup are guarded by the isHangupHandled and isResourcesCleaned flags, so
 * several paths can call them without repeating the work. Firestore listeners on the call document
 * and on its liveChat and reactions collections are keyed on the call id, so they register once an
 * outgoing call learns its id. Every effect is declared before the minimised branch, so shrinking
 * the screen to a bubble keeps the call, the audio and the listeners running.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioFocusRequest
import android.media.AudioManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.FilterVintage
import androidx.compose.material.icons.filled.FrontHand
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.dorvefen.app.ActiveCallState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.trackDragOffset
import com.dorvefen.app.ui.components.UserAvatar
import com.dorvefen.app.util.NotificationHelper
import com.dorvefen.app.util.SoundHelper
import com.dorvefen.app.webrtc.CallVideoFilter
import com.dorvefen.app.webrtc.VideoQuality
import com.dorvefen.app.webrtc.WebRtcClient
import com.dorvefen.app.webrtc.WebRtcSignalingManager
import com.google.firebase.firestore.DocumentChange
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer

/** Releases the signalling, the renderers and the peer connection once. */
internal fun cleanupCallResources(
    webRtcClient: WebRtcClient,
    localRenderer: SurfaceViewRenderer?,
    remoteRenderer: SurfaceViewRenderer?,
    isResourcesCleaned: MutableState<Boolean>,
    areRenderersReady: MutableState<Boolean>,
    signalingManager: MutableState<WebRtcSignalingManager?>
) {
    if (isResourcesCleaned.value) return
    isResourcesCleaned.value = true
    // Signalling is shut down before the renderers and the client are released. The manager
    // reference is also cleared, so a later handleHangup has no manager to send a terminal signal
    // through.
    signalingManager.value?.cleanup()
    signalingManager.value = null
    // The flag is cleared before release, at the point where the renderers stop being usable.
    areRenderersReady.value = false
    localRenderer?.release()
    remoteRenderer?.release()
    webRtcClient.release()
}

/** Ends the call once: tells the other side when [notifyPeer] (false when the other side ended it), logs the duration, closes the screen. */
internal fun handleHangup(
    context: Context,
    repository: DorvefenRepository,
    effectiveChatId: String,
    callType: String,
    effectiveTarget: UserProfile,
    onEndCall: () -> Unit,
    isHangupHandled: MutableState<Boolean>,
    signalingManager: MutableState<WebRtcSignalingManager?>,
    webRtcClient: WebRtcClient,
    localRenderer: SurfaceViewRenderer?,
    remoteRenderer: SurfaceViewRenderer?,
    isResourcesCleaned: MutableState<Boolean>,
    areRenderersReady: MutableState<Boolean>,
    activeCallId: MutableState<String>,
    callDurationSeconds: MutableIntState,
    notifyPeer: Boolean = true
) {
    // The flag is set before any other work, so a second tap, or a remote end arriving during
    // hang-up, returns at once.
    if (isHangupHandled.value) return
    isHangupHandled.value = true
    SoundHelper.stopCallAudio()
    // The id and the seconds are read before cleanup and before the launch, so the coroutine uses
    // their values at the moment of hang-up even after the screen has gone.
    val callId = activeCallId.value
    val seconds = callDurationSeconds.intValue
    // The signal goes out through the manager before cleanupCallResources below clears it. With
    // notifyPeer false, neither this signal nor the "ended" status is written.
    if (notifyPeer) signalingManager.value?.sendTerminalSignal("call_ended")
    // The work is launched in the repository's scope rather than the screen's, so it is not tied
    // to this composition. A blank id, meaning startCall failed and no local record was found,
    // skips both writes.
    if (callId.isNotBlank()) repository.repoScope.launch {
        try {
            // The group filter turns a target id such as "group_42" into an empty list and "u7"
            // into listOf("u7"); that list is what goes out with the "ended" status.
            if (notifyPeer) repository.updateCallStatus(effectiveChatId, callId, "ended", listOf(effectiveTarget.id).filterNot { it.startsWith("group_") })
            // A call that never connected keeps 0 seconds and records no duration. Any failure in
            // these writes is swallowed.
            if (seconds > 0) repository.recordCallDuration(callId, seconds)
        } catch (_: Exception) {}
    }
    NotificationHelper.cancelOngoingCallNotification(context)
    cleanupCallResources(webRtcClient, localRenderer, remoteRenderer, isResourcesCleaned, areRenderersReady, signalingManager)
    // onEndCall runs last, after the notification is cancelled and the resources are released.
    onEndCall()
}

/** An answered call has its id; an outgoing one learns it once the call is written. */
internal suspend fun syncActiveCallId(repository: DorvefenRepository, effectiveChatId: String, activeCallId: MutableState<String>) {
    // Answered calls, and outgoing calls whose startCall returned an id, stop here.
    if (activeCallId.value.isNotBlank()) return
    // Otherwise the newest local call for this chat is used. With records created at 1000 and 2000
    // ms, the 2000 one wins; if no record matches, the id stays blank.
    repository.localStore.getAllCalls(repository.currentUserId).filter { it.chatId == effectiveChatId }
        .maxByOrNull { it.createdAtMs }?.let { activeCallId.value = it.callId }
}

/**
 * These are the quick reactions; each tap sends the emoji text as a "reactions" extra for the
 * current call.
 */
private val callReactionEmojis = listOf("❤️", "😂", "👍", "👏", "😮")

/** The running call: signalling, peer connection, audio and sensors, the live chat and reactions; minimised, a draggable bubble. */
@Composable
fun ActiveCallScreen(repository: DorvefenRepository, call: ActiveCallState, isCallMinimized: MutableState<Boolean>, onEndCall: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isCaller = !call.isIncoming
    val effectiveChatId = call.chatId
    val effectiveTarget = call.targetUser
    val callType = call.callType
    // Only the exact type "video" turns on the renderers, the speakerphone and the quality and
    // filter controls. Any other value is handled as voice and gets the proximity cover.
    val effectiveVideoActive = callType == "video"
    // A missing cached profile counts as not admin.
    val isMyAdminAccount = repository.cachedMyProfile?.isAdmin == true
    // This is seeded from the incoming call state; an outgoing call replaces it once startCall
    // returns.
    val activeCallId = remember { mutableStateOf(call.callId) }
    val isConnected = remember { mutableStateOf(false) }
    val hasReachedConnecting = remember { mutableStateOf(false) }
    val callState = remember { mutableStateOf(if (isCaller) "Calling…" else "Connecting…") }
    val isHangupHandled = remember { mutableStateOf(false) }
    val isResourcesCleaned = remember { mutableStateOf(false) }
    val areRenderersReady = remember { mutableStateOf(false) }
    val signalingManager = remember { mutableStateOf<WebRtcSignalingManager?>(null) }
    val callDurationSeconds = remember { mutableIntStateOf(0) }
    val videoQuality = remember { mutableStateOf(VideoQuality.HD) }
    val activeFilter = remember { mutableStateOf(CallVideoFilter.NONE) }
    val userSelectedQuality = remember { mutableStateOf(false) }
    val userSelectedFilter = remember { mutableStateOf(false) }
    val hasRemoteVideo = remember { mutableStateOf(false) }
    val isNearEar = remember { mutableStateOf(false) }
    val isHandRaised = remember { mutableStateOf(false) }
    val showLiveChat = remember { mutableStateOf(false) }
    val showQualityMenu = remember { mutableStateOf(false) }
    val showFilterMenu = remember { mutableStateOf(false) }
    val liveChatText = remember { mutableStateOf("") }
    val liveChat = remember { mutableStateListOf<CallLiveChatMessage>() }
    val reactions = remember { mutableStateListOf<FloatingCallReaction>() }
    // The renderers and the client are remembered, so they survive recomposition and are released
    // only through cleanupCallResources.
    val localRenderer = remember { SurfaceViewRenderer(context) }
    val remoteRenderer = remember { SurfaceViewRenderer(context) }
    val webRtcClient = remember { WebRtcClient(effectiveVideoActive) }
    // The callback is assigned on every recomposition, so the client always holds one that
    // captures the current onEndCall and states. Each change is launched on the screen's scope
    // before handleConnectionState sees it.
    webRtcClient.onConnectionStateChange = { state ->
        scope.launch {
            handleConnectionState(state, scope, effectiveVideoActive, isMyAdminAccount, webRtcClient, callState, isConnected, signalingManager,
                repository, effectiveChatId, activeCallId, userSelectedQuality, videoQuality, userSelectedFilter, activeFilter,
                isHangupHandled, context, callType, effectiveTarget, onEndCall, localRenderer, remoteRenderer, isResourcesCleaned,
                areRenderersReady, callDurationSeconds)
        }
    }
    // This is the local hang-up, so notifyPeer keeps its default of true.
    val hangUp = {
        handleHangup(context, repository, effectiveChatId, callType, effectiveTarget, onEndCall, isHangupHandled, signalingManager, webRtcClient,
            localRenderer, remoteRenderer, isResourcesCleaned, areRenderersReady, activeCallId, callDurationSeconds)
    }

    LaunchedEffect(Unit) {
        // The renderers are initialised before anything else and only then marked ready.
        webRtcClient.initRenderers(localRenderer, remoteRenderer)
        areRenderersReady.value = true
        if (isCaller) {
            SoundHelper.startOutgoingRingback()
            // Ringback starts before the call record is written. A failing startCall yields "",
            // and the local-store lookup below gets one more chance to find the id.
            activeCallId.value = try { repository.startCall(effectiveChatId, effectiveTarget, callType, call.ringIds.ifEmpty { listOf(effectiveTarget.id) }) } catch (_: Exception) { "" }
            syncActiveCallId(repository, effectiveChatId, activeCallId)
        }
        // startCall suspends, so the user may already have hung up by now; in that case no
        // signalling manager is created for the ended call.
        if (isHangupHandled.value) return@LaunchedEffect
        // The manager receives the id as it is now. It is blank only if both startCall and the
        // local lookup failed.
        val mgr = WebRtcSignalingManager(repository.firestore, effectiveChatId, activeCallId.value, isCaller, webRtcClient, effectiveTarget.id,
            repository::sendCallRelaySignal, repository::registerRelayReceiver, repository::unregisterRelayReceiver)
        mgr.onSignalingError = { showConnectionIssue(it, isConnected, isHangupHandled, callState) }
        signalingManager.value = mgr
        // Each status is launched on the screen's scope and handled by callStatusEffect, which
        // receives the same states and resources that handleHangup uses.
        mgr.startSignaling { status ->
            scope.launch {
                callStatusEffect(status, isCaller, scope, context, isConnected, hasReachedConnecting, callState, repository, effectiveChatId,
                    activeCallId, callType, effectiveTarget, onEndCall, isHangupHandled, signalingManager, webRtcClient, localRenderer,
                    remoteRenderer, isResourcesCleaned, areRenderersReady, callDurationSeconds)
            }
        }
    }
    // The effect is keyed on isConnected. Turning true starts the timer, and turning false cancels
    // this coroutine and stops the count. The count is never reset here, so after a reconnect it
    // continues from where it stopped.
    LaunchedEffect(isConnected.value) {
        if (!isConnected.value) return@LaunchedEffect
        // This runs as a child coroutine, so it is cancelled along with the timer if the
        // connection drops within 1.5 s.
        launch { delay(1_500); recordCallJoinedLater(repository, effectiveChatId, activeCallId) }
        // The counter ticks once per second; for example, 125 ticks display as 02:05.
        while (true) { delay(1_000); callDurationSeconds.intValue++ }
    }
    // Unit keys register this once, so the disposer runs only when the screen leaves composition,
    // not on minimise or recomposition.
    DisposableEffect(Unit) {
        CallResourcesDisposer(webRtcClient, localRenderer, remoteRenderer, isResourcesCleaned, areRenderersReady, signalingManager)
    }
    DisposableEffect(Unit) { OngoingCallNotificationDisposer(context) }
    DisposableEffect(Unit) {
        // Without an AudioManager nothing is changed, and disposal does nothing.
        val audioManager = context.getSystemService(AudioManager::class.java) ?: return@DisposableEffect onDispose { }
        val focusListener = AudioManager.OnAudioFocusChangeListener { }
        // The speaker and mode settings are captured before they are changed, so
        // AudioFocusDisposer receives the prior values.
        val originalSpeaker = audioManager.isSpeakerphoneOn
        val originalMode = audioManager.mode
        // Focus is requested as a transient gain, and the listener ignores every focus change.
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setOnAudioFocusChangeListener(focusListener).build()
        audioManager.requestAudioFocus(request)
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // Video calls play through the speaker; voice calls start with the speaker off.
        audioManager.isSpeakerphoneOn = effectiveVideoActive
        AudioFocusDisposer(request, audioManager, focusListener, originalSpeaker, originalMode)
    }
    DisposableEffect(Unit) {
        val sensorManager = context.getSystemService(SensorManager::class.java)
        val proximity = sensorManager?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        // The listener is registered only for voice calls on a device with a proximity sensor;
        // otherwise an empty disposer is returned.
        if (sensorManager == null || proximity == null || effectiveVideoActive) return@DisposableEffect onDispose { }
        val listener = ProximitySensorListener(proximity, isNearEar)
        // The listener receives isNearEar, the state that draws the black cover at the end of the
        // layout.
        sensorManager.registerListener(listener, proximity, SensorManager.SENSOR_DELAY_NORMAL)
        SensorListenerDisposer(sensorManager, listener)
    }
    // The call document (the other side joining brings its video), the live chat and the reactions.
    DisposableEffect(activeCallId.value) {
        val callId = activeCallId.value
        // A blank id registers nothing. When the id arrives, the key change disposes this empty
        // effect and registers the listener.
        if (callId.isBlank()) return@DisposableEffect onDispose { }
        val ref = repository.callDocRef(effectiveChatId, callId)
        CallDocListenerDisposer(ref.addSnapshotListener { snap, _ ->
            val joined = snap?.get("joinedIds") as? List<*> ?: return@addSnapshotListener
            // Only the target's id appearing in joinedIds turns on the remote renderer, and only
            // in video calls.
            if (effectiveVideoActive && effectiveTarget.id in joined) markRemoteVideoAvailable(hasRemoteVideo)
        })
    }
    DisposableEffect(activeCallId.value) {
        val callId = activeCallId.value
        if (callId.isBlank()) return@DisposableEffect onDispose { }
        // Messages are ordered by createdAtMs, so the oldest appears first.
        LiveChatListenerDisposer(repository.callDocRef(effectiveChatId, callId).collection("liveChat").orderBy("createdAtMs").addSnapshotListener { snap, _ ->
            val list = snap?.documents?.map { d ->
                CallLiveChatMessage(d.id, d.getString("senderId").orEmpty(), d.getString("senderName").orEmpty(), d.getString("text").orEmpty(),
                    (d.get("createdAtMs") as? Number)?.toLong() ?: 0L)
            } ?: return@addSnapshotListener
            // Each snapshot replaces the whole list rather than applying individual changes.
            // Missing fields become empty text or 0.
            liveChat.clear(); liveChat.addAll(list)
        })
    }
    DisposableEffect(activeCallId.value) {
        val callId = activeCallId.value
        if (callId.isBlank()) return@DisposableEffect onDispose { }
        // Horizontal drift comes from the document id: a hash code of 1234 gives 34, a seed of
        // 0.34 and a start padding of 40.8 dp in the layout.
        ReactionsListenerDisposer(repository.callDocRef(effectiveChatId, callId).collection("reactions").addSnapshotListener { snap, _ ->
            snap?.documentChanges?.filter { it.type == DocumentChange.Type.ADDED }?.forEach { change ->
                val r = FloatingCallReaction(change.document.id, change.document.getString("text").orEmpty(),
                    change.document.getString("senderName").orEmpty(), (change.document.id.hashCode() % 100) / 100f)
                // Each reaction floats for 2.5 s and is then removed. The first snapshot after
                // registration reports every existing document as ADDED, so earlier reactions
                // float again when the listener attaches.
                scope.launch { reactions.add(r); delay(2_500); reactions.remove(r) }
            }
        })
    }

    // Minutes are not capped at 60, so a 3725-second call shows 62:05.
    val minutes = callDurationSeconds.intValue / 60
    val duration = "%02d:%02d".format(minutes, callDurationSeconds.intValue % 60)
    if (isCallMinimized.value) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val density = LocalDensity.current
            // The drag bounds subtract 160 dp and 64 dp from the screen size. On a screen 400 dp
            // wide, x can reach 240 dp, converted to pixels.
            val maxX = with(density) { (maxWidth - 160.dp).toPx() }
            val maxY = with(density) { (maxHeight - 64.dp).toPx() }
            // The bubble starts at the right edge, a quarter of the way down. remember keeps the
            // dragged position, so later bound changes do not move it.
            val offsetX = remember { mutableFloatStateOf(maxX) }
            val offsetY = remember { mutableFloatStateOf(maxY / 4) }
            Surface(
                shape = RoundedCornerShape(32.dp), color = Color(0xFF1B5E20),
                modifier = Modifier.offset { IntOffset(offsetX.floatValue.toInt(), offsetY.floatValue.toInt()) }
                    .pointerInput(Unit) { trackDragOffset(maxX, maxY, offsetX, offsetY) }
                    .pointerInput(Unit) { detectTapGestures { isCallMinimized.value = false } }
            ) {
                Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    UserAvatar(effectiveTarget.photoUrl, effectiveTarget.displayName, 36.dp)
                    Text(if (isConnected.value) duration else callState.value, color = Color.White, fontSize = 13.sp)
                    FilledIconButton(onClick = hangUp, modifier = Modifier.size(28.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.Red), content = CallScreenSlots.endCallIcon)
                }
            }
        }
        // Returning here skips only the full layout. The effects above stay composed, so the call
        // keeps running while minimised.
        return
    }
    // The empty tap detector takes taps on the dark background, so they do not fall through to
    // whatever lies beneath the call screen.
    Box(Modifier.fillMaxSize().background(Color(0xFF101820)).pointerInput(Unit) { detectTapGestures { } }) {
        if (effectiveVideoActive) {
            // Remote video is added only once the target appears in joinedIds; the local preview
            // sits in the top-right corner.
            if (hasRemoteVideo.value) AndroidView(factory = { remoteRenderer }, modifier = Modifier.fillMaxSize())
            AndroidView(factory = { localRenderer }, modifier = Modifier.align(Alignment.TopEnd).padding(top = 72.dp, end = 12.dp).size(100.dp, 150.dp))
        }
        Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { isCallMinimized.value = true }, content = CallScreenSlots.minimizeIcon)
                Surface(shape = RoundedCornerShape(12.dp), color = Color.White.copy(alpha = 0.12f), content = CallScreenSlots.encryptedBadge)
            }
            UserAvatar(effectiveTarget.photoUrl, effectiveTarget.displayName, 96.dp, Modifier.padding(top = 32.dp))
            Text(effectiveTarget.displayName, color = Color.White, fontSize = 24.sp, modifier = Modifier.padding(top = 12.dp))
            Text(callState.value, color = Color.White.copy(alpha = 0.8f), fontSize = 15.sp)
            // The duration appears only once connected; before that, callState carries the status
            // text.
            if (isConnected.value) Text(duration, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
            AnimatedVisibility(isHandRaised.value, content = CallOverlaySlots.handRaisedBadge)
            Box(Modifier.weight(1f).fillMaxWidth()) {
                Column(Modifier.align(Alignment.BottomStart)) {
                    reactions.forEach { r -> Text("${r.emoji} ${r.senderName}", color = Color.White, fontSize = 22.sp, modifier = Modifier.padding(start = (r.driftSeed * 120).dp)) }
                }
            }
            if (showQualityMenu.value) Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF263238)) {
                Column(Modifier.padding(8.dp)) {
                    IconButton(onClick = { showQualityMenu.value = false }, content = CallOverlaySlots.closeQualityMenuIcon)
                    VideoQuality.entries.forEach { q ->
                        Text((if (q == videoQuality.value) "✓ " else "") + q.label, color = Color.White, modifier = Modifier.fillMaxWidth().clickable {
                            // Picking a quality applies it to the video sender at once and sets
                            // userSelectedQuality, which handleConnectionState receives along with
                            // the quality.
                            videoQuality.value = q; userSelectedQuality.value = true; webRtcClient.applyVideoSenderParameters(q); showQualityMenu.value = false
                        }.padding(8.dp))
                    }
                }
            }
            if (showFilterMenu.value) LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(CallVideoFilter.entries) { f ->
                    Text("${f.emoji} ${f.label}", color = if (f == activeFilter.value) Color(0xFFFFCA28) else Color.White, modifier = Modifier.clickable {
                        // Picking a filter applies it to the client at once and sets
                        // userSelectedFilter, which handleConnectionState also receives.
                        activeFilter.value = f; userSelectedFilter.value = true; webRtcClient.setVideoFilter(f); showFilterMenu.value = false
                    }.padding(8.dp))
                }
            }
            if (showLiveChat.value) Surface(shape = RoundedCornerShape(16.dp), color = Color.Black.copy(alpha = 0.6f), modifier = Modifier.fillMaxWidth().height(260.dp)) {
                Column(Modifier.padding(8.dp)) {
                    IconButton(onClick = { showLiveChat.value = false }, content = CallOverlaySlots.closeLiveChatIcon)
                    LazyColumn(Modifier.weight(1f)) {
                        if (liveChat.isEmpty()) item(content = CallOverlaySlots.emptyLiveChatHint)
                        // Rows are keyed by document id, so they keep their identity when a
                        // snapshot replaces the list.
                        items(liveChat, key = { it.id }) { m -> Text("${m.senderName}: ${m.text}", color = Color.White, fontSize = 13.sp) }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(liveChatText.value, { liveChatText.value = it }, Modifier.weight(1f), placeholder = CallOverlaySlots.liveChatPlaceholder)
                        // The field is cleared before sending. Blank text or a missing call id
                        // drops the message, and a failed send is ignored. The list shows the
                        // message only when the liveChat listener delivers it.
                        IconButton(onClick = {
                            val text = liveChatText.value.trim()
                            liveChatText.value = ""
                            if (text.isNotEmpty() && activeCallId.value.isNotBlank()) scope.launch {
                                try { repository.sendCallExtra(effectiveChatId, activeCallId.value, "liveChat", text) } catch (_: Exception) {}
                            }
                        }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send live message", tint = Color.White) }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                callReactionEmojis.forEach { e ->
                    Text(e, fontSize = 24.sp, modifier = Modifier.clickable {
                        // Without a call id the tap does nothing, and send failures are ignored.
                        if (activeCallId.value.isNotBlank()) scope.launch {
                            try { repository.sendCallExtra(effectiveChatId, activeCallId.value, "reactions", e) } catch (_: Exception) {}
                        }
                    }.padding(6.dp))
                }
            }
            Row(Modifier.padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { showLiveChat.value = !showLiveChat.value }) { Icon(Icons.Filled.Chat, contentDescription = "Live chat", tint = Color.White) }
                // Raising a hand only flips local state that shows the badge above; nothing is
                // sent.
                IconButton(onClick = { isHandRaised.value = !isHandRaised.value }) { Icon(Icons.Filled.FrontHand, contentDescription = "Raise hand", tint = Color.White) }
                // The quality and filter controls exist only in video calls.
                if (effectiveVideoActive) {
                    IconButton(onClick = { showQualityMenu.value = !showQualityMenu.value }) { Icon(Icons.Filled.HighQuality, contentDescription = "Video quality", tint = Color.White) }
                    IconButton(onClick = { showFilterMenu.value = !showFilterMenu.value }) { Icon(Icons.Filled.FilterVintage, contentDescription = "Video filter", tint = Color.White) }
                }
                FilledIconButton(onClick = hangUp, modifier = Modifier.size(64.dp), shape = CircleShape,
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.Red)) {
                    Icon(Icons.Filled.CallEnd, contentDescription = "End call", tint = Color.White)
                }
            }
        }
        // Held to the ear in a voice call: the screen goes dark so the cheek touches nothing.
        if (isNearEar.value) Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) { detectTapGestures { } })
    }
}
