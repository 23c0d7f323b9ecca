package com.dorvefen.app

import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.data.registerFcmToken
import com.dorvefen.app.model.AppGlobalConfig
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.NotificationItem
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.service.DorvefenCallService
import com.dorvefen.app.ui.ActiveCallScreen
import com.dorvefen.app.ui.AdminPanel
import com.dorvefen.app.ui.AuthScreen
import com.dorvefen.app.ui.BannedAppealScreen
import com.dorvefen.app.ui.CommunitiesOverlay
import com.dorvefen.app.ui.PookieMapScreen
import com.dorvefen.app.ui.ShoppingScreen
import com.dorvefen.app.ui.ShoppingWebPolicy
import com.dorvefen.app.ui.DorvefenAiOverlay
import com.dorvefen.app.ui.StudyHubScreen
import com.dorvefen.app.ui.components.BubbleTapController
import com.dorvefen.app.ui.components.ElementBubblesOverlay
import com.dorvefen.app.ui.components.FullscreenOverlayHostContainer
import com.dorvefen.app.ui.components.VerifiedGiftCelebrationOverlay
import com.dorvefen.app.ui.PookieMapFocus
import com.dorvefen.app.ui.components.GroupCallSetupDialog
import com.dorvefen.app.ui.insta.InstaModeScreen
import com.dorvefen.app.ui.PookieCardAction
import com.dorvefen.app.ui.QrAndCardLayers
import com.dorvefen.app.ui.SettingsScreen
import com.dorvefen.app.ui.components.PookieCardData
import com.dorvefen.app.util.NotificationHelper
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The root composable: holds the app-wide states, runs the session's effects (presence, network
 * resync, account deletion, ban, app lock) and shows the screen that fits them.
 */
@Composable
fun DorvefenApp(repository: DorvefenRepository, entryIntent: Intent? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isAuthenticated = remember { mutableStateOf(repository.isLoggedIn) }
    val currentTab = remember { mutableIntStateOf(0) }
    val selectedChat = remember { mutableStateOf<Chat?>(null) }
    val lastOpenedChat = remember { mutableStateOf<Chat?>(null) }
    val activeCall = remember { mutableStateOf<ActiveCallState?>(null) }
    val isCallMinimized = remember { mutableStateOf(false) }
    val scannedUserProfile = remember { mutableStateOf<UserProfile?>(null) }
    val groupCallSetup = remember { mutableStateOf<Pair<Chat, String>?>(null) }
    val isAdminPanelOpen = remember { mutableStateOf(false) }
    val isInstaModeOpen = remember { mutableStateOf(false) }
    val isStudyHubOpen = remember { mutableStateOf(false) }
    val isPookieMapOpen = remember { mutableStateOf(false) }
    val pookieMapInitialFocus = remember { mutableStateOf<PookieMapFocus?>(null) }
    val showCommunitiesOverlay = remember { mutableStateOf(false) }
    val isShoppingOpen = remember { mutableStateOf(false) }
    val showDorvefenAiOverlay = remember { mutableStateOf(false) }
    val showLinkedDevicesSheet = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val showQrScanner = remember { mutableStateOf(false) }
    val fullPookieCardData = remember { mutableStateOf<PookieCardData?>(null) }
    val bannedAutoLogoutProfile = remember { mutableStateOf<UserProfile?>(null) }
    val deletedAccountMessage = remember { mutableStateOf<String?>(null) }
    val isAppUnlocked = remember { mutableStateOf(false) }
    val isBiometricPromptShowing = remember { mutableStateOf(false) }
    val biometricPromptError = remember { mutableStateOf<String?>(null) }
    val bubbleTapController = remember { BubbleTapController() }
    val activeInAppMessagePopup = remember { mutableStateOf<NotificationItem?>(null) }
    val incomingCall = remember { mutableStateOf<NotificationItem?>(null) }

    val appConfig by remember { repository.appConfigFlow }.collectAsState(initial = AppGlobalConfig())
    val myProfileState = remember(isAuthenticated.value) { repository.getUserProfileFlow(repository.currentUserId) }.collectAsState(initial = null)
    // The last profile collected stays in the state after a sign-out; only the signed-in user's counts.
    val myProfile = myProfileState.value?.takeIf { isAuthenticated.value && it.id == repository.currentUserId }

    LaunchedEffect(Unit) { repository.refreshAppConfig(false) }

    // Signed in: the call service, the relay and the watch for the account's deletion.
    LaunchedEffect(isAuthenticated.value) {
        if (!isAuthenticated.value) return@LaunchedEffect
        DorvefenCallService.start(context)
        repository.ensureRelayConnected()
        // The chats and their latest messages into the local store, for offline use.
        scope.launch { try { repository.syncChatsAndHistory() } catch (_: Exception) {} }
        // This device's push token on the user, so that pushes reach it.
        scope.launch { try { repository.registerFcmToken(FirebaseMessaging.getInstance().token.await()) } catch (_: Exception) {} }
        repository.observeCurrentAccountDeletion(repository.currentUserId).collect(AccountDeletionCollector(
            context, repository, repository.currentUserId, isAuthenticated, selectedChat, lastOpenedChat, activeCall, isAdminPanelOpen,
            isInstaModeOpen, isStudyHubOpen, isPookieMapOpen, pookieMapInitialFocus, showCommunitiesOverlay, showDorvefenAiOverlay,
            showLinkedDevicesSheet, bannedAutoLogoutProfile, currentTab, deletedAccountMessage
        ))
    }

    // A tapped notification's chat, or where a link's code leads, once signed in.
    LaunchedEffect(entryIntent, isAuthenticated.value) { if (isAuthenticated.value && entryIntent != null) openEntryIntent(repository, entryIntent, context, selectedChat,
        scannedUserProfile, showCommunitiesOverlay, showLinkedDevicesSheet) }

    // Messages while the app is open: stored, marked delivered and shown in the in-app banner.
    DisposableEffect(isAuthenticated.value) {
        val reg = if (!isAuthenticated.value) null else repository.listenForUserNotifications("ui") { n ->
            if (n.type != "message") return@listenForUserNotifications onCallNotification(repository, scope, n, activeCall, incomingCall)
            scope.launch { try { deliverIncomingMessage(repository, n) } catch (_: Exception) {} }
            if (NotificationHelper.isAppInForeground() && !NotificationHelper.shouldSuppressMessageNotification(n.chatId, n.senderId)) activeInAppMessagePopup.value = n
        }
        onDispose { reg?.remove(); activeInAppMessagePopup.value = null; incomingCall.value = null }
    }

    // A ban set by the Admin logs the account out and opens the appeal screen.
    LaunchedEffect(myProfile?.isBanned) {
        val banned = myProfile?.takeIf { it.isBanned } ?: return@LaunchedEffect
        DorvefenCallService.stop(context)
        signOutAndClearAuth(repository, isAuthenticated)
        bannedAutoLogoutProfile.value = banned
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, isAuthenticated.value) {
        if (!isAuthenticated.value) return@DisposableEffect AppForegroundEffectEmpty()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    NotificationHelper.setAppInForeground(true)
                    scope.launch { goOnlineAndSync(repository) }
                }
                Lifecycle.Event.ON_STOP -> {
                    NotificationHelper.setAppInForeground(false)
                    isAppUnlocked.value = false
                    scope.launch { markOffline(repository) }
                }
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        AppForegroundEffect(lifecycleOwner, observer)
    }

    DisposableEffect(isAuthenticated.value) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        if (!isAuthenticated.value || cm == null) return@DisposableEffect NetworkCallbackEffectEmpty()
        val netCallback = DorvefenNetworkCallback(scope, repository)
        try {
            cm.registerDefaultNetworkCallback(netCallback)
        } catch (_: Exception) {
            return@DisposableEffect NetworkCallbackEffectEmpty()
        }
        NetworkCallbackEffect(cm, netCallback)
    }

    val signOut: () -> Unit = {
        scope.launch {
            try {
                performSignOut(context, repository, isAuthenticated, selectedChat, lastOpenedChat, activeCall, isAdminPanelOpen, isInstaModeOpen,
                    isStudyHubOpen, isPookieMapOpen, pookieMapInitialFocus, showCommunitiesOverlay, showDorvefenAiOverlay, showLinkedDevicesSheet, currentTab)
            } catch (e: Exception) {
                Toast.makeText(context, "Sign out failed: " + e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // A group chat as the target asks which members to ring.
    val startCall: (UserProfile, String) -> Unit = { user, type ->
        val group = repository.localStore.getChat(user.id)?.takeIf { it.isGroup }
        if (group != null) groupCallSetup.value = group to type
        else scope.launch { triggerCallChat(repository, user); startDirectCall(repository, user, context, type, scannedUserProfile, activeCall, isCallMinimized) }
    }

    // The app lock: the system prompt (fingerprint, face or screen lock) before the chats are shown.
    val shouldShowBiometricLock = myProfile?.appLockEnabled == true && !isAppUnlocked.value
    val triggerBiometricPrompt: () -> Unit = {
        val activity = context as? FragmentActivity
        if (activity != null && !isBiometricPromptShowing.value) {
            isBiometricPromptShowing.value = true
            BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                BiometricAuthCallback(isBiometricPromptShowing, biometricPromptError, isAppUnlocked))
                .authenticate(BiometricPrompt.PromptInfo.Builder().setTitle("Unlock Pookie Chat")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                    .build())
        }
    }
    LaunchedEffect(shouldShowBiometricLock) { triggerBiometricPromptAfterDelay(shouldShowBiometricLock, triggerBiometricPrompt) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
      FullscreenOverlayHostContainer(Modifier.pointerInput(Unit, BubbleTapPointerInput(bubbleTapController))) {
        val banned = bannedAutoLogoutProfile.value
        when {
            banned != null -> BannedAppealScreen(repository, banned, onBackToLogin = { bannedAutoLogoutProfile.value = null })
            !isAuthenticated.value -> AuthScreen(repository, appConfig.appName,
                onAuthSuccess = { deletedAccountMessage.value = null; isAuthenticated.value = true },
                onBanned = { bannedAutoLogoutProfile.value = it })
            appConfig.isMaintenanceMode && myProfile?.isAdmin != true -> CenteredNotice(appConfig.maintenanceMessage) {
                Button(onClick = { scope.launch { refreshAndShowStatus(repository, context) } }) { Text("Check status") }
                TextButton(onClick = signOut) { Text("Sign out") }
            }
            shouldShowBiometricLock -> CenteredNotice(biometricPromptError.value ?: "Pookie Chat is locked") {
                Button(onClick = triggerBiometricPrompt) { Text("Unlock") }
                TextButton(onClick = signOut) { Text("Sign out") }
            }
            isStudyHubOpen.value && appConfig.isStudyHubEnabled -> StudyHubScreen(repository, onBack = { isStudyHubOpen.value = false })
            isInstaModeOpen.value && appConfig.isInstaModeEnabled -> InstaModeScreen(repository, appConfig, onClose = { isInstaModeOpen.value = false })
            showCommunitiesOverlay.value -> CommunitiesOverlay(repository, onBack = { showCommunitiesOverlay.value = false },
                onOpenChat = { selectedChat.value = it; lastOpenedChat.value = it; showCommunitiesOverlay.value = false })
            isPookieMapOpen.value -> PookieMapScreen(repository, pookieMapInitialFocus, onBack = { isPookieMapOpen.value = false; pookieMapInitialFocus.value = null })
            isShoppingOpen.value -> ShoppingScreen(ShoppingWebPolicy.DEFAULT_STORE_URL, onExitShopping = { isShoppingOpen.value = false })
            isAdminPanelOpen.value && myProfile?.isAdmin == true -> AdminPanel(repository, onBack = { isAdminPanelOpen.value = false })
            showDorvefenAiOverlay.value -> DorvefenAiOverlay(myProfile?.displayName ?: "", onDismiss = { showDorvefenAiOverlay.value = false })
            showSettings.value -> SettingsScreen(repository, selectedChat, onBack = { showSettings.value = false },
                onSignOut = { showSettings.value = false; signOut() }, onScanQr = { showQrScanner.value = true },
                onLinkedDevices = { showLinkedDevicesSheet.value = true }, onOpenPookieCard = PookieCardAction(fullPookieCardData))
            else -> MainScreen(repository, currentTab, selectedChat, lastOpenedChat, onSignOut = signOut,
                onStartCall = startCall,
                onOpenStudyHub = { isStudyHubOpen.value = true }.takeIf { appConfig.isStudyHubEnabled },
                onOpenAi = { showDorvefenAiOverlay.value = true },
                onOpenInsta = { isInstaModeOpen.value = true }.takeIf { appConfig.isInstaModeEnabled },
                onOpenSettings = { showSettings.value = true },
                onOpenCommunities = { showCommunitiesOverlay.value = true },
                onOpenPookieMap = { isPookieMapOpen.value = true },
                onOpenShop = { isShoppingOpen.value = true },
                onOpenPookieMapPin = { lat, lng, addr -> pookieMapInitialFocus.value = PookieMapFocus(lat, lng, addr); isPookieMapOpen.value = true },
                onOpenAdminPanel = { isAdminPanelOpen.value = true }.takeIf { myProfile?.isAdmin == true },
                onOpenPookieCard = PookieCardAction(fullPookieCardData))
        }
        if (isAuthenticated.value) {
            LaunchedEffect(selectedChat.value) { if (selectedChat.value != null) showSettings.value = false }
            QrAndCardLayers(repository, myProfile, showQrScanner, scannedUserProfile, showLinkedDevicesSheet, fullPookieCardData,
                selectedChat, activeCall, showCommunitiesOverlay)
        }
        ElementBubblesOverlay(appConfig.activeBubbleEffect, visible = isAuthenticated.value, tapController = bubbleTapController)
        if (myProfile?.verifiedGiftPending == true) {
            VerifiedGiftCelebrationOverlay(myProfile.displayName, onClaim = { scope.launch { consumeVerifiedGift(repository) } })
        }
        if (isAuthenticated.value) IncomingCallHost(repository, activeCall, incomingCall, isCallMinimized)
        groupCallSetup.value?.let { (chat, type) ->
            val allUsers by remember { repository.allUsersFlow }.collectAsState(initial = emptyList())
            GroupCallSetupDialog(chat, type, allUsers, repository.currentUserId, onDismiss = { groupCallSetup.value = null }) { ids ->
                groupCallSetup.value = null
                activeCall.value = ActiveCallState(chat.id, UserProfile(id = chat.id, displayName = chat.groupName, photoUrl = chat.groupPhotoUrl), type, ringIds = ids)
                isCallMinimized.value = false
            }
        }
        activeCall.value?.let { call -> key(call) { ActiveCallScreen(repository, call, isCallMinimized, onEndCall = { activeCall.value = null }) } }
        // The open chat's own message needs no banner over it.
        activeInAppMessagePopup.value?.takeIf { !shouldShowBiometricLock && it.chatId != selectedChat.value?.id }?.let { InAppMessageBanner(repository, it, activeInAppMessagePopup, selectedChat) }
        deletedAccountMessage.value?.let { message ->
            AlertDialog(
                onDismissRequest = { deletedAccountMessage.value = null },
                title = { Text("Account deleted") },
                text = { Text(message) },
                confirmButton = { TextButton(onClick = { deletedAccountMessage.value = null }) { Text("OK") } }
            )
        }
      }
    }
}

@Composable
private fun CenteredNotice(text: String, actions: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Filled.Lock, contentDescription = null)
        Text(text)
        actions()
    }
}
