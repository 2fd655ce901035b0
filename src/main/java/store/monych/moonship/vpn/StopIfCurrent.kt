/*
 * Stops the service and removes its foreground notification, but only for the generation that
 * asked.
 */
package store.monych.moonship.vpn

import androidx.core.app.ServiceCompat

/**
 * Останавливает сервис только если [gen] ещё актуален. Если за время гонки
 * подъёма стартовал новый [MoonVpnService.lifeGen] — выходим, не убивая уже
 * поднятый туннель другого запуска.
 */
fun stopIfCurrent(service: MoonVpnService, gen: Int, sid: Int) {
    if (service.lifeGen.get() != gen) return
    // The notification is removed first, and stopSelf(sid) stops the service only if sid is still
    // its latest start id.
    ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    service.stopSelf(sid)
}
