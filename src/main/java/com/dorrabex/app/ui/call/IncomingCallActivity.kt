/*
 * Shows a full-screen ringing prompt on the child device for a call request delivered by intent
 * extras. onCreate reads the room, the video flag and the caller label, and finishes at once when
 * the room is blank. Otherwise it allows the activity to show over the lock screen before setting
 * the content. IncomingCallScreen is stateless and only reports Accept or Decline. Both paths end
 * by finishing the activity, and only Accept hands the room to CallLauncher.
 */
package com.dorrabex.app.ui.call

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorrabex.app.service.BlockedAppsCache
import com.dorrabex.app.ui.theme.DorraBexTheme
import com.dorrabex.app.ui.theme.ErrorRed
import com.dorrabex.app.ui.theme.GreenPrimary
import com.dorrabex.app.ui.theme.brandPrimary
import com.dorrabex.app.util.CallLauncher

/**
 * Rings on the child device when a parent starts a call (extras "room", "video", "from", set by
 * CallRequestWatch). Accept opens the call room; decline just closes.
 */
class IncomingCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras fall back to defaults: no room becomes an empty string, and no video flag
        // means a voice call.
        val room = intent.getStringExtra("room").orEmpty()
        val video = intent.getBooleanExtra("video", false)
        // A missing or blank caller label is shown as "Your parent".
        val from = intent.getStringExtra("from").orEmpty().ifBlank { "Your parent" }
        // Nothing to join without a room.
        if (room.isBlank()) { finish(); return }
        // The call must ring over the lock screen, like a phone call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // These two Activity methods exist from API 27 onward. On older versions, this code
            // sets no lock-screen or screen-on behavior.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        enableEdgeToEdge()
        setContent {
            DorraBexTheme {
                // On accept, armCallApp runs before CallLauncher.open, and runCatching discards
                // any exception from open so finish still runs. A failed open therefore closes the
                // prompt without showing any message.
                IncomingCallScreen(
                    from = from,
                    video = video,
                    onAccept = {
                        // The app that opens the room must not be sent home by the app blocker.
                        BlockedAppsCache.armCallApp()
                        runCatching { CallLauncher.open(this, room, video) }
                        finish()
                    },
                    onDecline = { finish() },
                )
            }
        }
    }
}

/**
 * Stateless layout in which the video flag picks the header icon, the call-type line and the
 * Accept button's icon. The two callbacks are passed straight to the buttons.
 */
@Composable
private fun IncomingCallScreen(from: String, video: Boolean, onAccept: () -> Unit, onDecline: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = brandPrimary) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(if (video) Icons.Filled.Videocam else Icons.Filled.Call, null, Modifier.size(72.dp), tint = Color.White)
            Spacer(Modifier.height(16.dp))
            Text(from, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Color.White)
            Text(
                if (video) "Incoming video call" else "Incoming voice call",
                style = MaterialTheme.typography.titleMedium, color = Color.White.copy(alpha = 0.85f)
            )
            Spacer(Modifier.height(48.dp))
            // Decline sits to the left of Accept, 24 dp apart, and each button is 56 dp tall.
            // Their icons have no content description because the text beside them names each
            // action.
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                Button(
                    onClick = onDecline,
                    colors = ButtonDefaults.buttonColors(containerColor = ErrorRed, contentColor = Color.White),
                    modifier = Modifier.height(56.dp),
                ) {
                    Icon(Icons.Filled.CallEnd, null)
                    Spacer(Modifier.size(8.dp))
                    Text("Decline")
                }
                Button(
                    onClick = onAccept,
                    colors = ButtonDefaults.buttonColors(containerColor = GreenPrimary, contentColor = Color.White),
                    modifier = Modifier.height(56.dp),
                ) {
                    Icon(if (video) Icons.Filled.Videocam else Icons.Filled.Call, null)
                    Spacer(Modifier.size(8.dp))
                    Text("Accept")
                }
            }
        }
    }
}
