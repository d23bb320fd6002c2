/*
 * Checks that TelegramNotifier sends system and slot messages to the bot and chat stored in
 * preferences. System texts get a fixed prefix, and slot texts also name the account and the slot
 * number. Nothing is sent when either the token or the chat id is missing. Each captured request
 * reads as path, chat id, then text.
 */
package com.dalnorex.mobile.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TelegramNotifierTest extends FarmTestBase {

    @Test
    public void alertsGoToTheConfiguredBotAndChatOnlyWhenBothAreSet() throws Exception {
        try (TelegramServer telegram = new TelegramServer(app)) {
            TelegramNotifier.notifySystem(app, "Modo térmico MIN ativado (49.0°C).");
            assertEquals("/bot123:ABC/sendMessage 4242 Dark Launcher: Modo térmico MIN ativado (49.0°C).", telegram.next());
            TelegramNotifier.notifySlotEvent(app, 7, "Fazenda", "voltou a responder");
            assertEquals("/bot123:ABC/sendMessage 4242 Dark Launcher · Fazenda (slot 7): voltou a responder", telegram.next());

            // First the token alone is removed, then the token comes back and the chat id is
            // removed. Each missing value alone stops sending.
            prefs().edit().remove("telegram_bot_token").commit();
            TelegramNotifier.notifySystem(app, "sem token");
            assertNull(telegram.none());
            prefs().edit().putString("telegram_bot_token", "123:ABC").remove("telegram_chat_id").commit();
            TelegramNotifier.notifySystem(app, "sem chat");
            assertNull(telegram.none());
        }
    }
}
