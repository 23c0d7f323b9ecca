/*
 * Adds a contact to the device's phone contacts, finds or creates the matching user profile by
 * phone, and opens a direct chat with it. On success it closes the dialog and sheet, clears both
 * input fields, then passes the chat to onChatSelected; a failure in any repository call leaves
 * that state as it was and shows the error in a toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat

suspend fun saveContactAction(repository: DorvefenRepository, cleanPhone: String, context: Context, onChatSelected: (Chat) -> Unit, newContactNameDelegate: MutableState<String>, showAddContactDialogDelegate: MutableState<Boolean>, showNewChatSheetDelegate: MutableState<Boolean>, newContactPhoneDelegate: MutableState<String>) {
    try {
        // 1. Actually add to the physical device Contacts App!
        repository.addContactToDevicePhone(newContactNameDelegate.value.trim(), cleanPhone)
        
        // 2. Also create the chat profile for Dorvefen
        val savedProfile = repository.findOrCreateUserByPhone(cleanPhone, newContactNameDelegate.value.trim())
        val chat = repository.createOrGetDirectChat(savedProfile)
        
        // Reads the untrimmed name before the field is cleared.
        Toast.makeText(context, "Saved '${newContactNameDelegate.value}' to phone & opened chat!", Toast.LENGTH_SHORT).show()
        showAddContactDialogDelegate.value = false
        showNewChatSheetDelegate.value = false
        newContactNameDelegate.value = ""
        newContactPhoneDelegate.value = ""
        onChatSelected(chat)
    } catch (e: Exception) {
        Toast.makeText(context, "Could not add contact: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
