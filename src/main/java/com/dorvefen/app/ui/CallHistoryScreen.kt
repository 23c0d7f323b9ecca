/*
 * Shows the call log screen: it collects call history, user profiles and chats from the repository
 * and draws one row per call, with a day heading wherever the calendar day changes. For each row
 * it works out who the other party is, then picks a name and photo from the profile, a shared
 * chat, a saved-contact match or a fixed fallback. Three pieces of state (a call to delete, a
 * clear-all flag and a pending call target) are set by row gestures or the overflow menu, and each
 * one opens its own dialog. Those dialogs either run suspend repository calls in the screen's
 * coroutine scope or pass the chosen person and call type to onStartCall. The floating button goes
 * straight to onNewCallClick.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.CallSession
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.components.UserAvatar
import com.dorvefen.app.ui.theme.DorvefenRed
import com.dorvefen.app.ui.theme.WhatsAppGreen
import com.dorvefen.app.ui.theme.WhatsAppTeal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Builds the whole screen. Callers supply the repository and two navigation callbacks: onStartCall
 * receives the profile and either "voice" or "video", and onNewCallClick is called with no
 * arguments.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallHistoryScreen(
    repository: com.dorvefen.app.data.DorvefenRepository,
    onStartCall: (UserProfile, String) -> Unit,
    onNewCallClick: () -> Unit
) {
    val context = LocalContext.current
    val myId = repository.currentUserId
    // The flow object is remembered per user id, so a new id makes the screen collect again. Until
    // the first emission the list is empty, which shows the empty-state layout.
    val calls by remember(myId) { repository.callHistoryFlow }.collectAsState(initial = emptyList())
    val allUsers by remember { repository.allUsersFlow }.collectAsState(initial = emptyList())
    // Lookup from user id to profile, rebuilt only when the user list changes. If two profiles
    // share an id, associateBy keeps the later one.
    val usersMap = remember(allUsers) { allUsers.associateBy { it.id } }

    val chats by remember(myId) { repository.chatsFlow }.collectAsState(initial = emptyList())
    // This is called without an initial value, so the flow must be a StateFlow, and its current
    // value is used straight away.
    val blockedUsers by repository.blockedUsersFlow.collectAsState()

    // A non-null value opens the delete dialog. A long press sets it, and Cancel, dismiss or a
    // finished delete clears it.
    var selectedCallToDelete by remember { mutableStateOf<CallSession?>(null) }
    var showClearConfirm by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    // Holds the profile and previous call type behind the voice/video dialog. A tap on the row or
    // its call icon sets it.
    var targetForActionSheet by remember { mutableStateOf<Pair<UserProfile, String>?>(null) }
    val scope = rememberCoroutineScope()

    // Last ten digits of each saved contact's phone number
    val savedContactsNormalized = remember {
        // Pairs are read by their second element (the phone number), so a number like "+1 555 010
        // 2000" becomes "5550102000". Entries with no digits are dropped, so an empty normalized
        // number can never match. The remember has no key, so the set is built once when the
        // screen enters composition.
        repository.getSavedDorvefenContacts().map { it.second.filter { char -> char.isDigit() }.takeLast(10) }.filter { it.isNotEmpty() }.toSet()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("Calls", fontWeight = FontWeight.ExtraBold)
                },
                actions = {
                    IconButton(onClick = { showMenu = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "Menu")
                    }
                    DropdownMenu(
                        expanded = showMenu,
                        onDismissRequest = { showMenu = false }
                    ) {
                        DropdownMenuItem(
                            text = { Text("Clear call log") },
                            leadingIcon = { Icon(Icons.Filled.History, contentDescription = null) },
                            onClick = {
                                showMenu = false
                                showClearConfirm = true
                            }
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onNewCallClick,
                containerColor = WhatsAppGreen,
                contentColor = Color.White,
                shape = CircleShape,
                modifier = Modifier.testTag("fab_new_call")
            ) {
                Icon(Icons.Filled.Add, contentDescription = "New Call")
            }
        }
    ) { pad ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart
        ) {
            // An empty list (including the moment before the first emission) shows a centered icon
            // and hint text instead of the list.
            if (calls.isEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(80.dp)
                            .background(WhatsAppGreen.copy(alpha = 0.12f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.Phone,
                            contentDescription = null,
                            tint = WhatsAppGreen,
                            modifier = Modifier.size(40.dp)
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("No recent calls", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        "To start a voice or video call, tap the call button below or select a friend from Explore.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    // Keys combine the call id and the list position, so blank or repeated ids
                    // still give distinct keys. For example, id "abc" at index 3 gives "ch_abc_3",
                    // and a blank id at index 3 gives "ch_c_3".
                    itemsIndexed(calls, key = { index, ch -> "ch_${ch.callId.ifBlank { "c" }}_$index" }) { index, call ->
                        val isCaller = call.callerId == myId
                        // The other party is the receiver when the current user placed the call,
                        // and otherwise the caller.
                        val targetId = if (isCaller) call.receiverId else call.callerId
                        var resolvedTarget = usersMap[targetId] ?: UserProfile(id = targetId, displayName = if (isCaller) "Unknown Recipient" else "Unknown Caller")

                        // Resolved display vars for clarity and smart-cast analyzer
                        var resolvedDisplayName = resolvedTarget.displayName
                        var resolvedProfilePic = resolvedTarget.photoUrl
                        var resolvedPhoneNumber = resolvedTarget.phoneNumber

                        // Prefer the name and photo stored in a shared chat
                        val normPhone = resolvedPhoneNumber.filter { char -> char.isDigit() }.takeLast(10)
                        // Takes the first chat whose participants include the other party. The
                        // result is null when there is no such chat or when the chat has no stored
                        // name for that id, and a missing photo becomes an empty string.
                        val localContact = chats.find { chat -> chat.participantIds.contains(targetId) }?.let { chat ->
                            val pName = chat.participantNames[targetId]
                            val pPic = chat.participantPhotos[targetId]
                            pName?.let { name -> com.dorvefen.app.model.UserProfile(id = targetId, displayName = name, photoUrl = pPic ?: "") }
                        }
                        // A chat name replaces the profile name unless it is blank or the
                        // placeholder. A chat photo replaces the profile photo only when it is not
                        // blank, so an empty string from the step above keeps the profile photo.
                        if (localContact != null) {
                            // "Dorvefen User" is treated as a placeholder, so it never replaces the
                            // profile's name.
                            if (!localContact.displayName.isNullOrBlank() && localContact.displayName != "Dorvefen User") {
                                resolvedDisplayName = localContact.displayName
                            }
                            if (!localContact.photoUrl.isNullOrBlank()) {
                                resolvedProfilePic = localContact.photoUrl
                            }
                        }

                        // A saved contact's phone digits match.
                        val isSavedContact = savedContactsNormalized.contains(normPhone)

                        // Fallbacks apply only when the name is still blank. A saved contact gets
                        // the fixed creator label; otherwise the raw phone number is used, then
                        // "Unknown Recipient" for outgoing calls or "Unknown Caller" for incoming
                        // ones.
                        if (isSavedContact && resolvedDisplayName.isBlank()) {
                            resolvedDisplayName = "Dorvefen Creator"
                        } else if (resolvedDisplayName.isBlank()) {
                            resolvedDisplayName = if (resolvedPhoneNumber.isNotBlank()) resolvedPhoneNumber else if (isCaller) "Unknown Recipient" else "Unknown Caller"
                        }

                        // Date separator
                        val calCurrent = remember { Calendar.getInstance() }
                        // The seconds field of the timestamp is scaled to milliseconds for
                        // Calendar. The remembered Calendar instance is reused and overwritten on
                        // each recomposition of this row.
                        calCurrent.timeInMillis = call.timestamp.seconds * 1000L
                        // Holds the day of the item directly above, and is null for the first
                        // item. It is recomputed only when the calls list changes.
                        val prevCal = remember(calls) {
                            if (index > 0) {
                                Calendar.getInstance().apply { timeInMillis = calls[index - 1].timestamp.seconds * 1000L }
                            } else null
                        }
                        // A heading appears above the first row and above any row whose year or
                        // day-of-year differs from the row before it. Consecutive calls on the
                        // same day share a single heading.
                        val needsSep = prevCal == null ||
                                calCurrent.get(Calendar.YEAR) != prevCal.get(Calendar.YEAR) ||
                                calCurrent.get(Calendar.DAY_OF_YEAR) != prevCal.get(Calendar.DAY_OF_YEAR)

                        if (needsSep) {
                            val nowCal = Calendar.getInstance()
                            // "Today" means the same year and day-of-year as now, and "Yesterday"
                            // means the same year with a day-of-year one less. Any other day is
                            // formatted in the default locale as a two-digit day, the full month
                            // name and a four-digit year.
                            val dayLabel = when {
                                calCurrent.get(Calendar.YEAR) != nowCal.get(Calendar.YEAR) ||
                                calCurrent.get(Calendar.DAY_OF_YEAR) != nowCal.get(Calendar.DAY_OF_YEAR) -> {
                                    if (calCurrent.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) &&
                                        calCurrent.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR) - 1) {
                                        "Yesterday"
                                    } else {
                                        val sdf = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
                                        sdf.format(Date(call.timestamp.seconds * 1000L))
                                    }
                                }
                                else -> "Today"
                            }
                            Text(
                                text = dayLabel,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp, vertical = 8.dp)
                            )
                        }

                        // Passes the resolved name and photo to the row, and uses the
                        // saved-contact match as the verified badge. A tap stores the profile and
                        // this call's type for the call dialog, and a long press marks the call
                        // for deletion.
                        CallLogItem(
                            call = call,
                            isCaller = isCaller,
                            targetName = resolvedDisplayName,
                            targetPhoto = resolvedProfilePic,
                            isVerified = isSavedContact,
                            onCallback = {
                                targetForActionSheet = Pair(resolvedTarget, call.callType)
                            },
                            onLongClick = {
                                selectedCallToDelete = call
                            }
                        )
                    }
                }
            }
        }
    }

    if (selectedCallToDelete != null) {
        // The non-null value is copied into a local so the confirm lambda deletes the call the
        // dialog was opened for.
        val target = selectedCallToDelete!!
        AlertDialog(
            onDismissRequest = { selectedCallToDelete = null },
            title = { Text("Delete Call Log", fontWeight = FontWeight.Bold) },
            text = { Text("Are you sure you want to delete this call log record from history?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The selection is cleared only after the suspend delete returns, so
                            // the dialog stays visible while the delete runs.
                            repository.deleteCallLog(target.callId)
                            selectedCallToDelete = null
                        }
                    }
                ) {
                    Text("Delete", color = DorvefenRed, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { selectedCallToDelete = null }) {
                    Text("Cancel", fontWeight = FontWeight.Bold)
                }
            }
        )
    }

    if (showClearConfirm) {
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            title = { Text("Clear Entire Call Log?", fontWeight = FontWeight.ExtraBold) },
            text = { Text("This will permanently delete all call records and reset your call history.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // As with a single delete, the flag is reset only after the repository
                            // call returns. The list empties once the history flow emits again.
                            repository.clearCallHistory()
                            showClearConfirm = false
                        }
                    }
                ) {
                    Text("Clear History", color = DorvefenRed, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearConfirm = false }) {
                    Text("Cancel", fontWeight = FontWeight.Bold)
                }
            }
        )
    }

    // The title and body use the profile's display name, falling back to "Contact" or "this
    // contact" when the name is empty. The name resolved for the row is not used here.
    if (targetForActionSheet != null) {
        val target = targetForActionSheet!!
        val user = target.first
        val type = target.second
        AlertDialog(
            onDismissRequest = { targetForActionSheet = null },
            title = { Text("Call ${user.displayName.ifEmpty { "Contact" }}?") },
            text = { Text("Choose Voice or Video call to start calling ${user.displayName.ifEmpty { "this contact" }}.", style = MaterialTheme.typography.bodyMedium) },
            confirmButton = {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Both buttons clear the pending target before calling onStartCall, so the
                    // dialog closes whichever call type is chosen.
                    TextButton(
                        onClick = {
                            targetForActionSheet = null
                            onStartCall(user, "voice")
                        }
                    ) {
                        // The button that matches the previous call's type gets the longer label,
                        // for example "Voice Call" after a voice call and "Voice" otherwise.
                        Text(if (type == "voice") "Voice Call" else "Voice", color = WhatsAppTeal, fontWeight = FontWeight.Bold)
                    }
                    TextButton(
                        onClick = {
                            targetForActionSheet = null
                            onStartCall(user, "video")
                        }
                    ) {
                        Text(if (type == "video") "Video Call" else "Video", color = DorvefenRed, fontWeight = FontWeight.Bold)
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { targetForActionSheet = null }) {
                    Text("Cancel", fontWeight = FontWeight.Bold)
                }
            }
        )
    }
}

/**
 * Draws one call row: avatar, name with an optional badge, a direction arrow with time and
 * duration, and a trailing call-back button. All actions go back to the screen through the two
 * callbacks.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CallLogItem(
    call: CallSession,
    isCaller: Boolean,
    targetName: String,
    targetPhoto: String,
    isVerified: Boolean = false,
    onCallback: () -> Unit,
    onLongClick: () -> Unit
) {
    // Only incoming calls with status "missed" or "rejected" count as missed. An outgoing call
    // with those statuses still shows the outgoing arrow and normal colors.
    val isMissed = (call.status == "missed" || call.status == "rejected") && !isCaller
    val isOutgoing = isCaller

    // Formatted once per timestamp, in the default locale with a 12-hour clock and AM/PM marker.
    val timeString = remember(call.timestamp) {
        val dateFormat = SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault())
        dateFormat.format(Date(call.timestamp.seconds * 1000L))
    }

    // A tap runs onCallback and a long press runs onLongClick. The padding sits after the
    // clickable, so the touch area includes it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = onCallback,
                onLongClick = onLongClick
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatar(
            photoUrl = targetPhoto,
            name = targetName,
            size = 50.dp
        )

        Spacer(modifier = Modifier.width(14.dp))

        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink and end in an ellipsis, so the
                // badge stays visible. A short name keeps its natural width, so the badge sits
                // right beside it.
                Text(
                    text = targetName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = if (isMissed) Color(0xFFD32F2F) else MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )

                if (isVerified) {
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(
                        Icons.Filled.Verified,
                        contentDescription = "Verified",
                        tint = Color(0xFF00A8E8),
                        modifier = Modifier.size(16.dp)
                    )
                }
            }

            Spacer(modifier = Modifier.height(3.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Missed takes priority over direction. Otherwise outgoing calls get the made
                // arrow and incoming ones the received arrow.
                val arrowIcon = when {
                    isMissed -> Icons.AutoMirrored.Filled.CallMissed
                    isOutgoing -> Icons.AutoMirrored.Filled.CallMade
                    else -> Icons.AutoMirrored.Filled.CallReceived
                }
                Icon(
                    arrowIcon,
                    contentDescription = null,
                    tint = if (isMissed) Color(0xFFD32F2F) else Color(0xFF00A884),
                    modifier = Modifier.size(15.dp)
                )
                Spacer(modifier = Modifier.width(5.dp))
                Text(
                    text = timeString,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )
                // Duration appears only for calls that ended with a positive length. For example,
                // 125 seconds gives 2 minutes and 5 seconds, shown as " (02:05)".
                if (call.durationSeconds > 0 && call.status == "ended") {
                    val mins = call.durationSeconds / 60
                    val secs = call.durationSeconds % 60
                    Text(
                        text = " (${String.format("%02d:%02d", mins, secs)})",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
                    )
                }
            }
        }

        Spacer(modifier = Modifier.width(8.dp))

        // Runs the same callback as tapping the row. The icon is a camera when the call type is
        // "video" and a phone for any other type.
        IconButton(
            onClick = onCallback,
            modifier = Modifier.size(44.dp)
        ) {
            Icon(
                if (call.callType == "video") Icons.Filled.Videocam else Icons.Filled.Call,
                contentDescription = "Call back",
                tint = WhatsAppTeal,
                modifier = Modifier.size(24.dp)
            )
        }
    }
}
