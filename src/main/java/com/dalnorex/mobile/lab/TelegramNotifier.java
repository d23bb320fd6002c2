package com.dalnorex.mobile.lab;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends farm alerts to the Telegram bot and chat the user configured, through the Bot API's
 * sendMessage. Sending runs on its own thread, so callers on the main thread or on a Worker
 * thread are never blocked, and no error is thrown back to them.
 */
public class TelegramNotifier {
    private static final String PREFS_NAME = "dark_farm_prefs";
    private static final String KEY_BOT_TOKEN = "telegram_bot_token";
    private static final String KEY_CHAT_ID = "telegram_chat_id";
    private static final String KEY_API_URL = "telegram_api_url";
    private static final String DEFAULT_API_URL = "https://api.telegram.org";
    private static final int TIMEOUT_MS = 15_000;

    /** A single thread keeps the messages in the order they were raised. */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    /** Envia um evento de um slot (nome e id) ao chat configurado. */
    public static void notifySlotEvent(Context context, int slotId, String slotName, String event) {
        send(context, "Dark Launcher · " + slotName + " (slot " + slotId + "): " + event);
    }

    /** Envia uma mensagem do sistema ao chat configurado. */
    public static void notifySystem(Context context, String message) {
        send(context, "Dark Launcher: " + message);
    }

    private static void send(Context context, String text) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_BOT_TOKEN, "").trim();
            String chatId = prefs.getString(KEY_CHAT_ID, "").trim();
            // Sem token do bot ou id do chat, nada é enviado.
            if (token.isEmpty() || chatId.isEmpty()) {
                FarmLog.log("TELEGRAM", "Bot ou chat não configurado; alerta não enviado.");
                return;
            }
            String apiUrl = prefs.getString(KEY_API_URL, DEFAULT_API_URL).trim();
            sender.execute(() -> post(apiUrl, token, chatId, text));
        } catch (Exception e) {
            FarmLog.log("TELEGRAM", "Erro ao preparar alerta: " + e.getMessage());
        }
    }

    private static void post(String apiUrl, String token, String chatId, String text) {
        HttpURLConnection conn = null;
        try {
            String base = apiUrl.endsWith("/") ? apiUrl.substring(0, apiUrl.length() - 1) : apiUrl;
            conn = (HttpURLConnection) new URL(base + "/bot" + token + "/sendMessage").openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] body = ("chat_id=" + URLEncoder.encode(chatId, "UTF-8")
                    + "&text=" + URLEncoder.encode(text, "UTF-8")).getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                FarmLog.log("TELEGRAM", "Alerta enviado ao Telegram.");
            } else {
                FarmLog.log("TELEGRAM", "Telegram recusou o alerta: HTTP " + code);
            }
        } catch (Exception e) {
            FarmLog.log("TELEGRAM", "Falha ao enviar alerta ao Telegram: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
