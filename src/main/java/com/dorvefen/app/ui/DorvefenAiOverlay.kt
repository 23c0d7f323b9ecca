/*
 * Renders a conversation with an assistant backed by a view model. Stored messages come from one
 * state flow and the reply status from another, and both feed one lazy list. After the messages,
 * the list adds one extra item for the current status: a thinking note, the partial streamed text,
 * or an error with a dismiss button; any other status adds nothing. The composer passes its text
 * and the user's display name to the view model and clears the field. Back and the toolbar arrow
 * both call onDismiss.
 */
package com.dorvefen.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvefen.app.data.DorvefenAiUiState
import com.dorvefen.app.data.DorvefenAiViewModel

/** The Pookie AI helper over the app: the conversation, the streaming reply and the composer. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DorvefenAiOverlay(userDisplayName: String, onDismiss: () -> Unit) {
    // viewModel() ties the instance to the current ViewModelStoreOwner. The conversation therefore
    // outlives recompositions and configuration changes for as long as that owner lives.
    val viewModel: DorvefenAiViewModel = viewModel()
    val messages by viewModel.messages.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    var input by remember { mutableStateOf("") }
    BackHandler(onBack = onDismiss)
    Scaffold(topBar = {
        TopAppBar(title = { Text("Pookie AI") }, navigationIcon = {
            IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
        }, actions = { TextButton(onClick = { viewModel.clearConversation() }) { Text("Clear") } })
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp)) {
                // Each message's label and text are emitted in one keyed item, so they scroll and
                // animate together.
                items(messages, key = { it.id }) { msg ->
                    Text(if (msg.isFromUser) "You" else "Pookie AI", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                    Text(msg.text)
                }
                // The status is copied into a local val because the smart cast to each subclass
                // cannot be made on the delegated property; with the local, it holds inside the
                // item lambdas.
                when (val state = uiState) {
                    is DorvefenAiUiState.Loading -> item { Text("Pookie AI is thinking…", Modifier.padding(top = 8.dp)) }
                    is DorvefenAiUiState.Streaming -> item { Text(state.partialText, Modifier.padding(top = 8.dp)) }
                    is DorvefenAiUiState.Error -> item {
                        Text(state.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
                        // Dismissing goes through the view model, so the error item disappears
                        // once uiState leaves the Error case.
                        TextButton(onClick = { viewModel.dismissError() }) { Text("Dismiss") }
                    }
                    else -> {}
                }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f), placeholder = { Text("Ask Pookie AI") })
                // The text goes to sendMessage exactly as typed. The field is cleared as soon as
                // the call returns, before any reply arrives.
                IconButton(onClick = { viewModel.sendMessage(input, userDisplayName); input = "" }) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
                }
            }
        }
    }
}
