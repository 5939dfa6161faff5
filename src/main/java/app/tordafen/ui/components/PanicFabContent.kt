package app.tordafen.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Content of the panic button: a fire icon followed by its label. */
internal val panicFabContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.LocalFireDepartment,
        contentDescription = null,
        modifier = Modifier.size(22.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text(
        text = "Tô em fissura",
        fontSize = 15.sp,
        fontWeight = FontWeight.ExtraBold
    )
}
