package com.dorrabex.app.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ScreenShare
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorrabex.app.data.SettingsRepository
import com.dorrabex.app.ui.notifications.ParentBannerCard
import com.dorrabex.app.ui.notifications.SwitchSettingCard
import com.dorrabex.app.ui.parent.BackButton
import com.dorrabex.app.ui.theme.brandPrimary
import kotlinx.coroutines.launch

/** Screen monitoring needs the family's explicit consent, recorded here. */
@Composable
fun ScreenMirrorScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val settings = remember { SettingsRepository(context) }
    val scope = rememberCoroutineScope()
    val consent by settings.screenMonitorConsent.collectAsState(initial = false)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Screen monitor") },
                navigationIcon = { BackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = brandPrimary, titleContentColor = Color.White),
            )
        }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp)) {
            ParentBannerCard(
                Icons.Default.Visibility,
                "Screen monitoring lets you see what is on your child's screen. Talk about it with your child first: it is only allowed once you agree below, and you can withdraw consent at any time.",
            )
            SwitchSettingCard(
                "I agree to screen monitoring",
                if (consent) "Consent given." else "Off: no screen monitoring takes place.",
                consent,
                { agreed -> scope.launch { settings.setScreenMonitorConsent(agreed) } },
                Icons.AutoMirrored.Filled.ScreenShare,
            )
        }
    }
}
