package com.pelriza.manager

import android.content.pm.ApplicationInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import coil.Coil
import coil.ImageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Appli débogable uniquement : serveur et session passés en extras de l'intent
        // (cookie valable 24 h).
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            // Must run before Api.init so that the client starts with the overridden base.
            intent.getStringExtra("kp_base")?.let { Api.BASE = it }
        }
        Api.init(applicationContext)
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            intent.getStringExtra("kp_session")?.let { brut ->
                val url = Api.BASE.toHttpUrl()
                // Path=/ applies the cookie to the whole host. Max-Age=86400 seconds equals 24
                // hours. If parsing fails, nothing is stored.
                Cookie.parse(url, "$brut; Path=/; Max-Age=86400")?.let { c ->
                    Api.cookies.saveFromResponse(url, listOf(c))
                }
            }
        }
        // Images load through the Api client, so they share its session setup.
        Coil.setImageLoader(
            ImageLoader.Builder(this).okHttpClient(Api.client).crossfade(true).build()
        )
        Apparence.charger()
        enableEdgeToEdge()
        // Pas de voile de contraste sur la barre de navigation.
        window.isNavigationBarContrastEnforced = false
        setContent { ManagerApp() }
    }

    override fun onResume() {
        super.onResume()
        // Rafraîchit les widgets au retour dans l'appli.
        CoroutineScope(Dispatchers.Default).launch { majWidgets(applicationContext) }
    }
}
