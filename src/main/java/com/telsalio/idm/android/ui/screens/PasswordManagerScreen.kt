package com.telsalio.idm.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.browser.PasswordVault
import com.telsalio.idm.android.openMenuIcon
import com.telsalio.idm.android.storage.AppDatabase
import kotlinx.coroutines.launch

/** The saved logins: origin and username, the password shown on request, delete one. */
@Composable
fun PasswordManagerScreen(onOpenMenu: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val dao = remember { AppDatabase.get(ctx).savedPasswords() }
    val vault = remember { PasswordVault(ctx.applicationContext) }
    val scope = rememberCoroutineScope()
    val logins by dao.observeAll().collectAsState(initial = emptyList())
    val shown = remember { mutableStateOf(setOf<Long>()) }
    Scaffold(
        modifier = modifier,
        topBar = { TopAppBar(title = { Text("Passwords") }, navigationIcon = { IconButton(onClick = onOpenMenu) { openMenuIcon() } }) },
    ) { padding ->
        if (logins.isEmpty()) Text("No saved passwords", Modifier.padding(padding).padding(24.dp))
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            items(logins, key = { it.id }) { login ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(login.origin)
                        Text(login.username, style = MaterialTheme.typography.bodySmall)
                        if (login.id in shown.value) {
                            Text(vault.decrypt(login.passwordCipher, login.passwordIv) ?: "(cannot be decrypted)", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    TextButton(onClick = { shown.value = if (login.id in shown.value) shown.value - login.id else shown.value + login.id }) {
                        Text(if (login.id in shown.value) "Hide" else "Show")
                    }
                    IconButton(onClick = { scope.launch { dao.deleteById(login.id) } }) { Icon(Icons.Filled.Delete, "Delete") }
                }
            }
        }
    }
}
