/*
 * Shows a three-tab study screen: periodic elements, formulas with JEE/NEET formula sheets, and
 * physics diagrams with decoded concepts, all read from static repositories. Two nullable state
 * values drive the dialogs, and setting either one to null closes its dialog. Tapping an element
 * opens its details. A diagram's share button opens a chat picker, which sends the diagram's
 * parentNote through DorvefenRepository.sendMessage and shows the result in a Toast. StudyCard
 * lays out every card and drops detail sections whose text is blank.
 */
package com.dorvefen.app.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.PeriodicElement
import com.dorvefen.app.model.Physics3DDiagramInfo
import com.dorvefen.app.model.PhysicsResourcesRepository
import com.dorvefen.app.model.StudyRepository
import kotlinx.coroutines.launch

/** The study hub: periodic elements, formulas, physics diagrams, formula sheets and concepts. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudyHubScreen(repository: DorvefenRepository, onBack: () -> Unit) {
    // Captured during composition so the Toast in the launched send can still use it after the
    // picker has closed.
    val context = LocalContext.current
    // Sends run in this scope, so they outlive the picker dialog but are cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    var tab by remember { mutableIntStateOf(0) }
    // While non-null, this element's details dialog is shown.
    var selectedElement by remember { mutableStateOf<PeriodicElement?>(null) }
    // While non-null, the chat picker is shown for this diagram.
    var diagramToShare by remember { mutableStateOf<Physics3DDiagramInfo?>(null) }
    // System back calls the same onBack as the toolbar arrow.
    BackHandler(onBack = onBack)
    Scaffold(topBar = {
        TopAppBar(title = { Text("Study Hub") }, navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
        })
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            TabRow(selectedTabIndex = tab) {
                listOf("Elements", "Formulas", "Physics").forEachIndexed { i, label ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) })
                }
            }
            // One list serves all tabs, with no item keys, so rows are identified by position
            // within the current tab.
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
                when (tab) {
                    0 -> items(StudyRepository.periodicElements) { el ->
                        Row(Modifier.fillMaxWidth().clickable { selectedElement = el }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The background is applied before the padding, so the badge is 8 + 32
                            // + 8 = 48dp wide, with the symbol in the inner 32dp.
                            Text(el.symbol, Modifier.background(Color(el.category.hexColor), RoundedCornerShape(6.dp)).padding(8.dp).width(32.dp),
                                color = Color.White, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.size(12.dp))
                            Column { Text("${el.number}. ${el.name}"); Text(el.category.label, color = Color.Gray) }
                        }
                    }
                    1 -> {
                        // variablesGuide is turned into pairs and then into lines, so an entry v
                        // to speed becomes the line "v: speed".
                        items(StudyRepository.formulas) { f ->
                            StudyCard(f.title, "${f.equation}\n${f.description}", "${f.subject} · ${f.syllabusTag}",
                                "Variables" to f.variablesGuide.toList().lines(), "Worked example" to f.workedExample)
                        }
                        // The formula sheets are appended after the plain formulas in the same
                        // tab; derived relations are shown one per line.
                        items(PhysicsResourcesRepository.jeeNeetFormulaSheets) { c ->
                            StudyCard(c.topic, c.keyFormulas, "${c.chapter} · ${c.category}",
                                "Derived relations" to c.derivedRelations.joinToString("\n"), "Variables" to c.variableDescriptions.toList().lines(),
                                "Textbook note" to c.textbookNote, "Common mistakes" to c.commonMistakes, "PYQ frequency" to c.pyqFrequency,
                                "Quick example" to c.quickExample, "When to use" to c.whenToUse, "Shortcut trick" to c.shortcutTrick)
                        }
                    }
                    else -> {
                        // Each diagram item emits its card and then a share button beneath it.
                        items(PhysicsResourcesRepository.diagrams) { d ->
                            StudyCard(d.name, d.keyExplanations.joinToString("\n"), "${d.conceptTitle} · ${d.category}",
                                "Formulas" to d.govsFormulas.lines(), "JEE/NEET strategy" to d.jeeNeetStrategy, "Common traps" to d.commonTraps)
                            TextButton(onClick = { diagramToShare = d }) { Text("Share note to chat") }
                        }
                        // Decoded concepts follow all the diagrams in the Physics tab.
                        items(PhysicsResourcesRepository.conceptsDecoded) { c ->
                            StudyCard(c.title, c.decodification, c.class_section,
                                "Real-life analogy" to c.real_life_analogy, "Student mistake" to c.student_mistake, "Pop quiz" to c.pop_quiz)
                        }
                    }
                }
            }
        }
    }
    // Electronegativity and density add a line only when they are non-null; the other fields are
    // always printed.
    selectedElement?.let { el ->
        AlertDialog(
            onDismissRequest = { selectedElement = null },
            title = { Text("${el.name} (${el.symbol})") },
            text = {
                Text("Atomic number ${el.number}, mass ${el.atomicMass}\n${el.electronConfig}\n${el.phase}, discovered ${el.discoveryYear}\nGroup ${el.group}, period ${el.period}" +
                    (el.electronegativity?.let { "\nElectronegativity $it" } ?: "") + (el.density?.let { "\nDensity $it" } ?: "") + "\n\n${el.summary}")
            },
            confirmButton = { TextButton(onClick = { selectedElement = null }) { Text("Close") } }
        )
    }
    // The chat list is collected only while the picker is open; it starts empty and fills on the
    // flow's first emission.
    diagramToShare?.let { d ->
        val chats by remember { repository.chatsFlow }.collectAsState(initial = emptyList<Chat>())
        AlertDialog(
            onDismissRequest = { diagramToShare = null },
            title = { Text("Share to chat") },
            text = {
                LazyColumn {
                    items(chats) { chat ->
                        Text(chatTitle(chat, repository.currentUserId), Modifier.fillMaxWidth().clickable {
                            // The dialog is cleared before the send starts, so it closes at once;
                            // the diagram captured as d stays available to the coroutine.
                            diagramToShare = null
                            scope.launch {
                                // Falls back to "Me" when no profile is cached yet.
                                val me = repository.cachedMyProfile?.displayName ?: "Me"
                                // sendMessage reports success as a Boolean, and that value picks
                                // the Toast text.
                                val sent = repository.sendMessage(chat.id, d.parentNote, me)
                                Toast.makeText(context, if (sent) "Note shared" else "Could not share the note", Toast.LENGTH_SHORT).show()
                            }
                        }.padding(vertical = 10.dp))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { diagramToShare = null }) { Text("Cancel") } }
        )
    }
}

/**
 * Lays out a bold title, a gray tag line and the body, then a semibold heading with its text for
 * each detail pair.
 */
@Composable
private fun StudyCard(title: String, body: String, tag: String, vararg details: Pair<String, String>) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Text(title, fontWeight = FontWeight.Bold)
        Text(tag, color = Color.Gray)
        Text(body)
        // Pairs with blank text are skipped along with their heading, so an empty worked example
        // leaves no stray "Worked example" label.
        details.filter { it.second.isNotBlank() }.forEach { (label, text) ->
            Text(label, fontWeight = FontWeight.SemiBold)
            Text(text)
        }
    }
}

/** Named values, one a line. */
private fun List<Pair<String, String>>.lines() = joinToString("\n") { "${it.first}: ${it.second}" }
