package com.dalnorex.mobile.lab;

import android.content.Context;
import android.content.SharedPreferences;

/** Flags configuraveis para os experimentos de visibilidade e audio. */
public class ExperimentFlags {

    private static final String PREFS_NAME = "dark_experiment_flags";
    private static final String KEY_FAKE_VISIBILITY = "fakeVisibility";
    private static final String KEY_SILENT_AUDIO = "silentAudio";

    /** Define se o experimento Fake Visibility esta ativo. (Padrao TRUE) */
    public static boolean isFakeVisibility(Context ctx) {
        // A null context reports the default instead of failing. Both flags count as on until they
        // are explicitly stored as false.
        if (ctx == null) return true;
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_FAKE_VISIBILITY, true);
    }

    /** Define se o experimento Silent Audio esta ativo. (Padrao TRUE) */
    public static boolean isSilentAudio(Context ctx) {
        if (ctx == null) return true;
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SILENT_AUDIO, true);
    }

    /** Atualiza flags individualmente ou de forma combinada; valores nulos ficam inalterados. */
    public static void setFlags(Context ctx, Boolean fakeVisibility, Boolean silentAudio) {
        // With a null context the update is dropped, and nothing is logged.
        if (ctx == null) return;
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (fakeVisibility != null) {
            editor.putBoolean(KEY_FAKE_VISIBILITY, fakeVisibility);
        }
        if (silentAudio != null) {
            editor.putBoolean(KEY_SILENT_AUDIO, silentAudio);
        }
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // the log line below already reads the new values.
        editor.apply();
        FarmLog.log("EXPERIMENT", "Flags atualizadas: fakeVisibility=" + isFakeVisibility(ctx) 
                + ", silentAudio=" + isSilentAudio(ctx));
    }

    /** Retorna um diagnóstico textual das configurações atuais de flags. */
    public static String summary(Context ctx) {
        // Each flag is read on its own. With a null context this gives
        // "fakeVis=true,silentAudio=true".
        return "fakeVis=" + isFakeVisibility(ctx) + ",silentAudio=" + isSilentAudio(ctx);
    }
}
