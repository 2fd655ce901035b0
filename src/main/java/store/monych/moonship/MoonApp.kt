/*
 * Sets up process-wide state when the app starts: it stores the instance, initializes AppState and
 * Services, and creates the VPN notification channel.
 */
package store.monych.moonship

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import store.monych.moonship.data.AppState
import store.monych.moonship.data.Services

class MoonApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set before the init calls so code they reach can use MoonApp.app.
        app = this
        AppState.init(this)
        Services.init(this)
        // Notification channels exist only from API 26; this one has id "vpn" and low importance.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }
    companion object { lateinit var app: MoonApp }
}
