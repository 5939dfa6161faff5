/*
 * Shows the user's emergency contacts from the API as a list, and lets the user add and delete
 * them. All screen state lives in remembered mutable states inside EmergencyContactsScreen. The
 * local reload() is the one path that fetches the list: it runs once on entry and again after each
 * successful add or delete. AddContactDialog only checks its input and returns a
 * CreateEmergencyContactDto, and the screen makes the network call. ContactCard and EmptyState
 * hold no state and report clicks through callbacks.
 */
package app.tordafen.ui.panic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.data.api.CreateEmergencyContactDto
import app.tordafen.data.api.EmergencyContactDto
import app.tordafen.data.api.RetrofitClient
import kotlinx.coroutines.launch

/**
 * Palette shared by every composable in this file.
 */
private val BG = Color(0xFFF5F3F0); private val INK = Color(0xFF12110F); private val ACCENT = Color(0xFFD97706)

/**
 * "Padrinho" — lista/gere os contatos de emergência.
 */
@Composable
fun EmergencyContactsScreen(onBack: () -> Unit) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  // Remembered so the API client is built once for this screen's time in composition, not on each
  // recomposition.
  val api = remember { RetrofitClient.api(ctx) }
  val contacts = remember { mutableStateOf<List<EmergencyContactDto>>(emptyList()) }
  val loading = remember { mutableStateOf(true) }
  val error = remember { mutableStateOf<String?>(null) }
  val showAdd = remember { mutableStateOf(false) }

  // Sets loading and then fetches on the screen's coroutine scope. runCatching turns any thrown
  // exception into the failure branch. On failure the previous contacts stay in place and only the
  // error text changes. Loading is cleared after either outcome.
  fun reload() {
    loading.value = true
    scope.launch {
      runCatching { api.emergencyContacts() }
        .onSuccess { contacts.value = it; error.value = null }
        .onFailure { error.value = "Falha ao carregar." }
      loading.value = false
    }
  }
  // The Unit key makes this run once when the screen enters composition, so later refreshes come
  // only from add and delete.
  LaunchedEffect(Unit) { reload() }

  Scaffold(
    containerColor = BG,
    topBar = {
      TopAppBar(
        title = { Text("Padrinho", fontWeight = FontWeight.Bold, color = INK) },
        navigationIcon = {
          IconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, null, tint = INK)
          }
        },
        actions = {
          if (contacts.value.isNotEmpty()) {
            // The add action appears only when the list has contacts. An empty list shows
            // EmptyState's own button instead, so there is at most one add entry point on screen.
            IconButton(onClick = { showAdd.value = true }) {
              Icon(Icons.Filled.Add, "Adicionar", tint = INK)
            }
          }
        },
        colors = TopAppBarDefaults.topAppBarColors(
          containerColor = BG, titleContentColor = INK,
        )
      )
    }
  ) { inner ->
    Column(Modifier.padding(inner).padding(horizontal = 20.dp).fillMaxSize()) {
      Text(
        "Pessoas de confiança que vão te atender no botão pânico. Avise antes que cadastrou — explica o porquê.",
        color = INK.copy(alpha = 0.7f), fontSize = 14.sp,
        modifier = Modifier.padding(vertical = 12.dp)
      )
      // The error text sits above the list, spinner or empty state. Only a successful reload
      // clears it, so a failed save stays visible until the list loads again.
      error.value?.let { Text(it, color = Color.Red, fontSize = 14.sp) }
      // Loading is checked first, so the spinner replaces an existing list during each reload.
      if (loading.value) {
        CircularProgressIndicator(color = INK, modifier = Modifier.padding(24.dp))
      } else if (contacts.value.isEmpty()) {
        EmptyState(onClick = { showAdd.value = true })
      } else {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
          // Keying by id keeps each row's identity stable when a reload returns the list in a new
          // shape.
          items(contacts.value, key = { it.id }) { c ->
            ContactCard(c) {
              scope.launch {
                // A successful delete triggers a full reload rather than removing the item
                // locally. A failed delete changes nothing on screen.
                runCatching { api.deleteEmergencyContact(c.id) }.onSuccess { reload() }
              }
            }
          }
        }
      }
    }

    // The dialog closes only in the success branch below, so a failed save keeps the typed input
    // and shows the error text.
    if (showAdd.value) {
      AddContactDialog(
        onDismiss = { showAdd.value = false },
        onSubmit = { dto ->
          scope.launch {
            runCatching { api.addEmergencyContact(dto) }
              .onSuccess { showAdd.value = false; reload() }
              .onFailure { error.value = "Falha ao salvar." }
          }
        }
      )
    }
  }
}

@Composable
private fun ContactCard(contact: EmergencyContactDto, onDelete: () -> Unit) {
  Surface(
    shape = RoundedCornerShape(20.dp), color = Color.White,
    shadowElevation = 2.dp
  ) {
    Row(
      Modifier.fillMaxWidth().padding(16.dp),
      horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
      // weight(1f) gives the text column the remaining width, which keeps the remove button pinned
      // to the end of the row.
      Column(Modifier.weight(1f)) {
        Text(contact.name, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = INK)
        // Relation is nullable, and the line is left out when it is null.
        contact.relation?.let { Text(it, color = INK.copy(alpha = 0.6f), fontSize = 13.sp) }
        Text(contact.phoneE164, color = INK.copy(alpha = 0.8f), fontSize = 14.sp)
      }
      TextButton(onClick = onDelete) { Text("Remover") }
    }
  }
}

@Composable
private fun EmptyState(onClick: () -> Unit) {
  Column(
    Modifier.fillMaxWidth().padding(32.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Text("Nenhum padrinho ainda.", fontWeight = FontWeight.Bold, fontSize = 18.sp, color = INK)
    Spacer(Modifier.height(12.dp))
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = INK, contentColor = ACCENT)) {
      Text("Cadastrar 1º padrinho")
    }
  }
}

@Composable
private fun AddContactDialog(
  onDismiss: () -> Unit,
  onSubmit: (app.tordafen.data.api.CreateEmergencyContactDto) -> Unit,
) {
  val name = remember { mutableStateOf("") }
  // The phone field starts with a preset prefix. The error flag below ignores values of three
  // characters or fewer, so this untouched prefix is not shown as an error.
  val phone = remember { mutableStateOf("+55") }
  val relation = remember { mutableStateOf("") }
  // Read from state, so it is recomputed on every keystroke. The regex needs a plus sign followed
  // by 8 to 15 digits and nothing else. For example, "+5511987654321" has 13 digits and passes,
  // while "+55 11 98765" fails because of its spaces. The name must also be non-blank.
  val valid = phone.value.matches(Regex("^\\+\\d{8,15}$")) && name.value.isNotBlank()

  // Save is enabled only while valid is true. On submit, each value is trimmed and a blank
  // relation is sent as null.
  AlertDialog(
    onDismissRequest = onDismiss,
    title = { Text("Novo padrinho") },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Nome") }, singleLine = true)
        // Shown as an error only after the user types past the prefix and the value breaks the
        // same pattern used for valid.
        OutlinedTextField(
          phone.value, { phone.value = it }, label = { Text("WhatsApp (E.164)") },
          isError = phone.value.length > 3 && !phone.value.matches(Regex("^\\+\\d{8,15}$")),
          singleLine = true
        )
        // Optional field. Blank input becomes null in the submitted DTO.
        OutlinedTextField(
          relation.value, { relation.value = it },
          label = { Text("Relação (opcional)") }, placeholder = { Text("irmã, amigo, terapeuta…") },
          singleLine = true
        )
      }
    },
    confirmButton = {
      TextButton(
        enabled = valid,
        onClick = { onSubmit(CreateEmergencyContactDto(name.value.trim(), phone.value.trim(), relation.value.trim().takeIf { it.isNotBlank() })) }
      ) { Text("Salvar") }
    },
    dismissButton = { TextButton(onDismiss) { Text("Cancelar") } }
  )
}
