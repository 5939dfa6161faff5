/*
 * Shows a list of places the user has marked, lets them add one through a dialog and delete one
 * from its card, and keeps the list in a private SharedPreferences file. DangerZonesScreen holds
 * the list as Compose state, read once by loadZones. Every add or delete builds a new list,
 * assigns it to that state and passes the whole list to saveZones, which rewrites every entry.
 * AddDangerZoneDialog keeps its own form state and only reports the finished fields through onAdd,
 * with coordinates that getLastKnownLocation can fill from a cached fix. On entry the screen
 * checks location permission and, if none is granted, asks the hosting activity for it once.
 */
package app.tordafen.ui.geofence

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import app.tordafen.MainActivity

// ─── Tokens ────────────────────────────────────────────────────────
private val BG = Color(0xFFF5F3F0)
/**
 * CARD_BG and INK are internal, so other files in the module can use them; the remaining tokens
 * are private to this file.
 */
internal val CARD_BG = Color.White
internal val INK = Color(0xFF12110F)
private val ACCENT = Color(0xFFD97706)
private val MUTED = Color(0xFF78716C)
private val RED = Color(0xFFDC2626)
private val WARNING = Color(0xFFFF6B35)

/**
 * DangerZonesScreen — zonas de perigo geográficas.
 *
 * Persiste em SharedPreferences.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DangerZonesScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one SharedPreferences handle for as long as the screen stays in composition,
    // instead of looking it up again on every recomposition.
    val prefs = remember { context.getSharedPreferences("danger_zones", Context.MODE_PRIVATE) }

    // The list is read from storage only when this state is first created. After that, the
    // in-memory list is what the screen shows, and storage is only written to, through saveZones.
    var zones by remember { mutableStateOf(loadZones(prefs)) }
    var showAddDialog by remember { mutableStateOf(false) }
    // This is evaluated when the screen enters composition; without a grant the activity asks for
    // one, and its answer updates the banner.
    var hasLocationPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        )
    }

    // With the Unit key this runs once each time the screen enters composition. The safe cast
    // means no request is made when the context is not a MainActivity, and in that case the banner
    // simply stays.
    LaunchedEffect(Unit) {
        if (!hasLocationPermission) (context as? MainActivity)?.requestLocationPermission { hasLocationPermission = it }
    }

    Scaffold(
        containerColor = BG,
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Voltar", tint = INK)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = BG),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { showAddDialog = true },
                containerColor = ACCENT,
                contentColor = Color.White,
            ) {
                Icon(Icons.Filled.Add, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Nova zona")
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // ─── Cabeçalho ────────────────────────────────────────────
            item {
                Column {
                    Text(
                        "Minhas zonas de perigo",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = INK,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Defina locais onde você tem tendência a apostar. " +
                            "Em breve, avisos automáticos quando você se aproximar.",
                        fontSize = 13.sp,
                        color = MUTED,
                        lineHeight = 18.sp,
                    )
                }
            }

            // ─── Banner de status/permissão ────────────────────────────
            if (!hasLocationPermission) {
                // hasLocationPermission is state, so when the permission callback sets it to true
                // the next recomposition drops this banner item.
                item {
                    Card(
                        colors = CardDefaults.cardColors(containerColor = WARNING.copy(alpha = 0.1f)),
                        shape = RoundedCornerShape(16.dp),
                    ) {
                        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Warning, contentDescription = null, tint = WARNING, modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(12.dp))
                            Text(
                                "Conceda permissão de localização para adicionar zonas automaticamente.",
                                fontSize = 13.sp,
                                color = INK,
                            )
                        }
                    }
                }
            }

            // ─── Lista de zonas ───────────────────────────────────────
            item {
                // The count is re-read from zones on every recomposition, so it follows adds and
                // deletes immediately.
                Text(
                    "Zonas marcadas (${zones.size})",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = INK,
                )
            }

            // An empty list gets one placeholder card instead of zone rows. This is also the
            // first-run case, because loadZones returns an empty list when no count is stored.
            if (zones.isEmpty()) {
                item {
                    Card(
                        colors = CardDefaults.cardColors(containerColor = BG),
                        shape = RoundedCornerShape(16.dp),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(40.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("📍", fontSize = 40.sp)
                            Spacer(Modifier.height(8.dp))
                            Text("Nenhuma zona marcada", fontSize = 14.sp, color = MUTED)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Toque em \"Nova zona\" para adicionar um local perigoso.",
                                fontSize = 12.sp,
                                color = MUTED,
                            )
                        }
                    }
                }
            } else {
                // Deleting keeps every zone whose id differs from the tapped one. It then saves
                // the shorter list, and saving re-indexes the remaining zones from 0.
                items(zones) { zone ->
                    DangerZoneCard(
                        zone = zone,
                        onDelete = {
                            zones = zones.filter { it.id != zone.id }
                            saveZones(prefs, zones)
                        },
                    )
                }
            }

            // ─── Sugestões rápidas ────────────────────────────────────
            item {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Sugestões comuns",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = INK,
                )
                Spacer(Modifier.height(8.dp))
            }

            // The suggestion list is a fixed set of label and emoji pairs, built again each time
            // this lazy content is rebuilt.
            val presets = listOf(
                "Casa de apostas" to "🏠",
                "Loteria / Casa lotérica" to "🎰",
                "Bar ou pub onde apostava" to "🍺",
                "Shopping com cassino" to "🏢",
                "Banca de jogo do bicho" to "🎲",
            )
            // Each Pair is unpacked into name and emoji. Tapping any suggestion opens the same add
            // dialog as the floating button.
            items(presets) { (name, emoji) ->
                OutlinedButton(
                    onClick = { showAddDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    border = androidx.compose.foundation.BorderStroke(1.dp, MUTED.copy(alpha = 0.2f)),
                ) {
                    Text(emoji, fontSize = 16.sp)
                    Spacer(Modifier.width(8.dp))
                    Text(name, fontSize = 13.sp, color = INK)
                }
                // This 4 dp gap sits inside the item, so it is added on top of the 16 dp spacing
                // that the LazyColumn puts between items.
                Spacer(Modifier.height(4.dp))
            }

            // ─── Alerta automático ─────────────────────────────────────
            item {
                Card(
                    colors = CardDefaults.cardColors(containerColor = ACCENT.copy(alpha = 0.08f)),
                    shape = RoundedCornerShape(20.dp),
                    border = androidx.compose.foundation.BorderStroke(2.dp, ACCENT.copy(alpha = 0.3f)),
                ) {
                    Row(modifier = Modifier.padding(16.dp)) {
                        Icon(Icons.Filled.Notifications, contentDescription = null, tint = ACCENT, modifier = Modifier.size(24.dp))
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text("Alerta automático (em breve)", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = INK)
                            Text(
                                "Ao se aproximar de uma zona que você marcou, " +
                                    "o app vai exibir uma notificação gentil. Você pode desativar " +
                                    "a qualquer momento. Seus dados nunca são compartilhados.",
                                fontSize = 11.sp,
                                color = MUTED,
                                lineHeight = 15.sp,
                            )
                        }
                    }
                }
            }

            item {
                Spacer(Modifier.height(80.dp)) // padding para FAB
            }
        }
    }

    // ─── Dialogo de adicionar zona ─────────────────────────────────
    if (showAddDialog) {
        // The dialog is composed outside the Scaffold only while showAddDialog is true. Closing it
        // drops its remembered form state, so every opening starts with empty fields and a 200 m
        // radius. A new zone takes the current time in milliseconds as its id and is appended, so
        // it appears last in the list. The whole list is saved before the dialog closes.
        AddDangerZoneDialog(
            onDismiss = { showAddDialog = false },
            onAdd = { name, lat, lng, radius ->
                val newZone = DangerZone(
                    id = System.currentTimeMillis().toString(),
                    name = name,
                    latitude = lat,
                    longitude = lng,
                    radiusMeters = radius,
                )
                zones = zones + newZone
                saveZones(prefs, zones)
                showAddDialog = false
            },
            context = context,
        )
    }
}

/**
 * Renders one stored zone with its radius, optional coordinates and a delete button. The card only
 * calls onDelete and does not change the list itself.
 */
@Composable
private fun DangerZoneCard(zone: DangerZone, onDelete: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = RED.copy(alpha = 0.08f),
        shadowElevation = 2.dp,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.LocationOn, contentDescription = null, tint = RED, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            // The weight gives the text column all the width left over, which keeps the delete
            // button at the far right however long the name is.
            Column(modifier = Modifier.weight(1f)) {
                Text(zone.name, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = INK)
                Text(
                    "Raio: ${zone.radiusMeters}m",
                    fontSize = 11.sp,
                    color = MUTED,
                )
                // Zones added without a location are stored with 0.0 coordinates, so any zone
                // whose latitude is exactly 0.0 shows no coordinate line.
                if (zone.latitude != 0.0) {
                    // Four decimals amount to roughly 11 m of latitude. For example, -23.550520 is
                    // shown as -23.5505. String.format uses the default locale, so the decimal
                    // separator follows the device settings.
                    Text(
                        "%.4f, %.4f".format(zone.latitude, zone.longitude),
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        color = MUTED.copy(alpha = 0.6f),
                    )
                }
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Filled.Delete, contentDescription = "Remover zona", tint = RED)
            }
        }
    }
}

/**
 * Collects a name, optional coordinates and a radius. It has no effect of its own: the caller
 * decides what happens on add and on dismiss. The context is needed only for the permission checks
 * and the location lookup.
 */
@Composable
private fun AddDangerZoneDialog(
    onDismiss: () -> Unit,
    onAdd: (name: String, lat: Double, lng: Double, radius: Int) -> Unit,
    context: Context,
) {
    // The field's change handler keeps only the first 100 characters, so pasted text longer than
    // that is cut off. The name is never trimmed.
    var name by remember { mutableStateOf("") }
    var useCurrentLocation by remember { mutableStateOf(false) }
    // Both coordinates start at 0.0 and stay there unless a lookup succeeds. This is the same
    // value that the card treats as having no location.
    var currentLat by remember { mutableDoubleStateOf(0.0) }
    var currentLng by remember { mutableDoubleStateOf(0.0) }
    // The default of 200 m matches the default that loadZones uses when no stored radius exists.
    var radiusMeters by remember { mutableIntStateOf(200) }
    // This flag is set after any successful lookup and is never cleared in this dialog. Once set,
    // the fetched coordinates stay visible even if the box is unticked.
    var locationFetched by remember { mutableStateOf(false) }

    // The confirm button stays disabled while the name is empty or only whitespace, so onAdd never
    // receives a blank name.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    // Without "use my current location" ticked, a fix fetched earlier is not saved.
                    if (useCurrentLocation) onAdd(name, currentLat, currentLng, radiusMeters)
                    else onAdd(name, 0.0, 0.0, radiusMeters)
                },
                enabled = name.isNotBlank(),
            ) { Text("Adicionar") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancelar") }
        },
        title = { Text("Nova zona de perigo", fontWeight = FontWeight.Bold, color = INK) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Nome
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(100) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nome do local") },
                    placeholder = { Text("Ex: Casa de apostas do bairro") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = INK,
                        unfocusedTextColor = INK,
                        cursorColor = ACCENT,
                        focusedBorderColor = ACCENT,
                        unfocusedBorderColor = MUTED,
                        focusedLabelColor = ACCENT,
                        unfocusedLabelColor = MUTED,
                    ),
                )

                // Usar localização atual
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The lookup runs synchronously inside the click handler, each time the box is
                    // ticked. It reads a cached fix and does not start a new location request.
                    Checkbox(
                        checked = useCurrentLocation,
                        onCheckedChange = { checked ->
                            useCurrentLocation = checked
                            if (checked) {
                                val loc = getLastKnownLocation(context)
                                // When no fix is returned, the previous coordinates and the flag
                                // are kept. If nothing was fetched before, the warning below
                                // appears because the box is ticked.
                                if (loc != null) {
                                    currentLat = loc.latitude
                                    currentLng = loc.longitude
                                    locationFetched = true
                                }
                            }
                        },
                        colors = CheckboxDefaults.colors(checkedColor = ACCENT, uncheckedColor = MUTED),
                    )
                    Text("Usar minha localização atual", fontSize = 13.sp, color = INK)
                }

                // Coordinates are shown once a fix exists. The error text is shown only when the
                // box is ticked and no fix has ever been fetched.
                if (locationFetched) {
                    Text("📍 %.4f, %.4f".format(currentLat, currentLng), fontSize = 11.sp, color = ACCENT, fontFamily = FontFamily.Monospace)
                } else if (useCurrentLocation) {
                    Text(
                        "Não foi possível obter localização. Verifique permissões e GPS.",
                        fontSize = 11.sp,
                        color = RED,
                    )
                }

                // Raio de alerta
                Text("Raio de alerta: ${radiusMeters}m", fontSize = 12.sp, color = MUTED)
                // Seven steps split 100 to 500 into eight intervals of 50 m, giving nine
                // positions: 100, 150, 200 and so on up to 500. Because the thumb snaps to these
                // values, toInt produces whole metres.
                Slider(
                    value = radiusMeters.toFloat(),
                    onValueChange = { radiusMeters = it.toInt() },
                    valueRange = 100f..500f,
                    steps = 7,
                    colors = SliderDefaults.colors(
                        thumbColor = ACCENT,
                        activeTrackColor = ACCENT,
                        inactiveTrackColor = MUTED.copy(alpha = 0.3f),
                    ),
                )
            }
        },
        containerColor = CARD_BG,
    )
}

// ─── Persistência (SharedPreferences) ──────────────────────────────

private fun loadZones(prefs: SharedPreferences): List<DangerZone> {
    // A missing count reads as 0, so the range below is empty and no entry keys are read.
    val count = prefs.getInt("zone_count", 0)
    // Only indices below zone_count are read. Keys left behind after the list shrank are therefore
    // ignored.
    return (0 until count).mapNotNull { i ->
        val name = prefs.getString("zone_${i}_name", null) ?: return@mapNotNull null
        // When no id is stored, the index as a string is used instead. For example, index 2 gets
        // the id "2".
        DangerZone(
            id = prefs.getString("zone_${i}_id", i.toString()) ?: i.toString(),
            name = name,
            latitude = prefs.getFloat("zone_${i}_lat", 0f).toDouble(),
            longitude = prefs.getFloat("zone_${i}_lng", 0f).toDouble(),
            radiusMeters = prefs.getInt("zone_${i}_radius", 200),
        )
    }
}

/**
 * Writes the count and every entry through one editor, so all keys change together when apply
 * runs. Entries are keyed by list position rather than by id. If a list of 3 shrinks to 2,
 * zone_count becomes 2 and the old zone_2 keys stay in the file unread.
 */
private fun saveZones(prefs: SharedPreferences, zones: List<DangerZone>) {
    val editor = prefs.edit()
    editor.putInt("zone_count", zones.size)
    zones.forEachIndexed { i, zone ->
        editor.putString("zone_${i}_id", zone.id)
        editor.putString("zone_${i}_name", zone.name)
        // SharedPreferences has no Double setter, so each coordinate is narrowed to Float and
        // keeps only float precision.
        editor.putFloat("zone_${i}_lat", zone.latitude.toFloat())
        editor.putFloat("zone_${i}_lng", zone.longitude.toFloat())
        editor.putInt("zone_${i}_radius", zone.radiusMeters)
    }
    // apply updates the in-memory preferences right away and writes to disk in the background. A
    // loadZones call made right after it already sees the new list.
    editor.apply()
}

// ─── Helpers ───────────────────────────────────────────────────────

private fun getLastKnownLocation(context: Context): android.location.Location? {
    // Returns a fix only when fine or coarse permission is granted. Any exception from the lookup
    // turns into null, just like having no fix.
    return try {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) return null

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Passing true limits the search to providers that are currently enabled. When none are
        // enabled, the loop does not run and null is returned.
        val providers = locationManager.getProviders(true)
        var bestLoc: android.location.Location? = null
        for (provider in providers) {
            // A provider with no cached fix is skipped rather than ending the search.
            val loc = locationManager.getLastKnownLocation(provider) ?: continue
            // A lower accuracy value means a smaller error radius. For example, a GPS fix at 8 m
            // wins over a network fix at 30 m. The first non-null fix is always taken as the
            // starting best.
            if (bestLoc == null || loc.accuracy < bestLoc.accuracy) {
                bestLoc = loc
            }
        }
        bestLoc
    } catch (e: Exception) {
        // This covers failures such as a SecurityException, so callers only ever see a fix or
        // null.
        null
    }
}
