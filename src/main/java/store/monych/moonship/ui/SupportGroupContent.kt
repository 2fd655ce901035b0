/*
 * Returns a column-scoped composable lambda that lays out three support rows in order: chat,
 * Telegram bot and log copy. Each row forwards its click to the matching callback.
 */
package store.monych.moonship.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.runtime.Composable

/**
 * Only the log row carries a subtitle.
 */
fun SupportGroupContent(
    onChat: () -> Unit,
    onTelegram: () -> Unit,
    onLog: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    SettingRow(Icons.AutoMirrored.Outlined.Chat, "Чат с поддержкой", onClick = onChat)
    SettingRow(Icons.AutoMirrored.Outlined.Send, "Написать в Telegram-бот", onClick = onTelegram)
    SettingRow(Icons.Outlined.ContentCopy, "Скопировать логи", "Для поддержки · IP, ключи и токены скрыты ***", onClick = onLog)
}
