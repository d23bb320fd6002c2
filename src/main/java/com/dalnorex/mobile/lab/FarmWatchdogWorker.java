/*
 * Runs as periodic WorkManager work that compares a stored "desired running" flag with whether
 * DarkFarmService reports itself alive, and tries to start that service in the foreground when it
 * should run but does not. When the start throws, it posts a high-priority notification that opens
 * MainActivity and sends a message through TelegramNotifier. schedule and cancel manage the single
 * periodic job under one unique name, and the work always reports success so the schedule keeps
 * going.
 */
package com.dalnorex.mobile.lab;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/** Verifica periodicamente se o DarkFarmService deveria estar rodando e tenta reinicia-lo. */
public class FarmWatchdogWorker extends Worker {
    /**
     * The one unique name used by schedule and cancel, so at most one watchdog job exists at a
     * time.
     */
    private static final String WORK_NAME = "dark_farm_watchdog_worker";

    public FarmWatchdogWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void schedule(Context context) {
        try {
            // 15 minutes is the shortest interval WorkManager allows for periodic work.
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(FarmWatchdogWorker.class, 15L, TimeUnit.MINUTES)
                    .build();
            // With KEEP, calling schedule again leaves the existing job and its timing in place
            // instead of replacing it.
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req);
            FarmLog.log("WATCHDOG_WORKER", "PeriodicWorkRequest (15 min) agendado.");
        } catch (Exception e) {
            FarmLog.log("WATCHDOG_WORKER", "Erro ao agendar WorkManager: " + e.getMessage());
        }
    }

    public static void cancel(Context context) {
        try {
            WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(WORK_NAME);
            FarmLog.log("WATCHDOG_WORKER", "PeriodicWorkRequest cancelado (ACTION_STOP).");
        } catch (Exception e) {
            FarmLog.log("WATCHDOG_WORKER", "Erro ao cancelar WorkManager: " + e.getMessage());
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context ctx = getApplicationContext();
        // The worker may run in a freshly started process, so logging is initialised here before
        // anything is logged.
        FarmLog.init(ctx);

        SharedPreferences prefs = ctx.getSharedPreferences("dark_farm_prefs", Context.MODE_PRIVATE);
        // A missing flag counts as false, so nothing is restarted until the flag has been set to
        // true.
        boolean desired = prefs.getBoolean("farm_desired_running", false);

        if (!desired) {
            // Nenhum farm ativo, nao faz nada.
            return ListenableWorker.Result.success();
        }

        if (DarkFarmService.isServiceAlive()) {
            // Servico esta rodando, ok.
            return ListenableWorker.Result.success();
        }

        FarmLog.log("WATCHDOG_WORKER", "DarkFarmService parado com farm_desired_running=true. Tentando reiniciar...");
        try {
            // Aqui estamos em background, onde o Android pode barrar FGS.
            Intent restoreIntent = new Intent(ctx, DarkFarmService.class);
            // Any Throwable from the start request is caught below, where the user is alerted
            // instead.
            ContextCompat.startForegroundService(ctx, restoreIntent);
            FarmLog.log("WATCHDOG_WORKER", "startForegroundService executado para restaurar sessões.");
        } catch (Throwable t) {
            FarmLog.log("WATCHDOG_WORKER", "Não foi possível reiniciar ForegroundService em segundo plano: " + t.getClass().getSimpleName());
            postStoppedNotification(ctx);
            // Both the local notification and the remote message are sent on each failed restart
            // attempt.
            TelegramNotifier.notifySystem(ctx, "O farm parou e o Android bloqueou o reinício automático — toque no celular para reabrir.");
        }

        // Success is returned on every path, so WorkManager never retries early and the periodic
        // schedule stays in place.
        return ListenableWorker.Result.success();
    }

    private void postStoppedNotification(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = ctx.getSystemService(NotificationManager.class);
                // Channels exist only from Android O on; the channel is created only when it is
                // missing, so its existing settings are left alone.
                if (nm != null && nm.getNotificationChannel(SlotWatchdog.ALERT_CHANNEL_ID) == null) {
                    NotificationChannel ch = new NotificationChannel(SlotWatchdog.ALERT_CHANNEL_ID,
                            "Alertas de Queda do Farm", NotificationManager.IMPORTANCE_HIGH);
                    nm.createNotificationChannel(ch);
                }
            }
            Intent openIntent = new Intent(ctx, MainActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is required for pending intents on newer Android versions;
            // FLAG_UPDATE_CURRENT reuses the intent for request code 2999.
            PendingIntent pi = PendingIntent.getActivity(ctx, 2999,
                    openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, SlotWatchdog.ALERT_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setContentTitle("O farm parou — toque para reabrir")
                    .setContentText("O sistema operacional encerrou o serviço de farm. Toque aqui para retomar.")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            // Reusing id 2999 replaces an earlier alert from this worker instead of adding another
            // one.
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(2999, b.build());
        } catch (Exception ignored) {}
    }
}
