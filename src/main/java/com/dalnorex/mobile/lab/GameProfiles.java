/*
 * Loads a bundled JSON asset once into a map of per-domain tuning profiles, with lowercased keys,
 * plus an optional "_default" entry. getProfile loads the map lazily, takes the host from a URL
 * and returns the exact host match or the longest listed parent domain. A blank URL, a missing
 * host, a URL that cannot be parsed or a host with no match falls back to the default profile.
 * Profile fills each field that is missing from its JSON with a fixed fallback value.
 */
package com.dalnorex.mobile.lab;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Catalogo opcional de perfis por dominio, carregado de game_profiles.json. */
public class GameProfiles {

    /**
     * Immutable settings for one domain; each field is read once from its JSON object.
     */
    public static class Profile {
        public final String domain;
        public final int weight;
        public final int fpsFocus;
        public final int fpsBackground;
        public final int fpsScreenOff;
        public final boolean allowTextureUnload;
        public final boolean requiresActiveSession;
        public final boolean allowHibernate;
        public final boolean forceCanvasReset;
        public final boolean validated;
        public final String validatedAt;

        public Profile(String domain, JSONObject json) {
            this.domain = domain;
            // The weight is at least 1, so 0 or -3 in the JSON both become 1.
            this.weight = Math.max(1, json.optInt("weight", 1));
            this.fpsFocus = json.optInt("fpsFocus", 60);
            this.fpsBackground = json.optInt("fpsBackground", 20);
            this.fpsScreenOff = json.optInt("fpsScreenOff", 5);
            this.allowTextureUnload = json.optBoolean("allowTextureUnload", true);
            this.requiresActiveSession = json.optBoolean("requiresActiveSession", true);
            this.allowHibernate = json.optBoolean("allowHibernate", false);
            this.forceCanvasReset = json.optBoolean("forceCanvasReset", false);
            this.validated = json.optBoolean("validated", false);
            // isNull is true for both an absent key and an explicit JSON null, and either case
            // gives null.
            this.validatedAt = json.isNull("validatedAt") ? null : json.optString("validatedAt", null);
        }

        public static Profile createDefault() {
            // An empty object makes every field take its fallback value.
            return new Profile("_default", new JSONObject());
        }
    }

    private static Map<String, Profile> cachedProfiles = null;
    /**
     * Holds the built-in fallbacks until init finds a "_default" entry that replaces it.
     */
    private static Profile defaultProfile = Profile.createDefault();

    public static synchronized void init(Context context) {
        // The map is assigned before the asset is read, so a failed load leaves it empty and init
        // never tries again.
        if (cachedProfiles != null || context == null) return;
        cachedProfiles = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("game_profiles.json"), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which still parses as JSON.
                sb.append(line);
            }
            JSONObject root = new JSONObject(sb.toString());
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Top-level values that are not objects are skipped.
                JSONObject obj = root.optJSONObject(key);
                if (obj != null) {
                    Profile p = new Profile(key, obj);
                    if ("_default".equals(key)) {
                        defaultProfile = p;
                    } else {
                        // Keys are lowercased, so two keys differing only by case collapse into
                        // one, and whichever is read later wins.
                        cachedProfiles.put(key.toLowerCase(Locale.US), p);
                    }
                }
            }
        } catch (Exception e) {
            FarmLog.log("PROFILES", "Erro ao carregar game_profiles.json: " + e.getMessage());
        }
    }

    public static Profile getProfile(Context context, String url) {
        init(context);
        if (url == null || url.trim().isEmpty() || cachedProfiles == null) {
            return defaultProfile;
        }
        try {
            // URI.create throws on malformed input, which the catch below turns into the default
            // profile.
            URI uri = URI.create(url.trim());
            String host = uri.getHost();
            // The host is null for input without a scheme, such as "game.example/play", so the
            // default profile is used.
            if (host == null) return defaultProfile;
            String lowerHost = host.toLowerCase(Locale.US);
            
            // Check direct match
            Profile exact = cachedProfiles.get(lowerHost);
            if (exact != null) return exact;

            // Check subdomain hierarchies (e.g. a.game.example matches game.example). The longest
            // matching domain wins, so a nested subdomain's profile beats its parent's.
            Profile nearest = null;
            // For host "a.b.game.example" with keys "game.example" and "b.game.example", both
            // match, and the longer "b.game.example" wins.
            for (Map.Entry<String, Profile> entry : cachedProfiles.entrySet()) {
                String domain = entry.getKey();
                // Requiring the leading dot keeps "badgame.example" from matching the key
                // "game.example".
                if ((lowerHost.equals(domain) || lowerHost.endsWith("." + domain))
                        && (nearest == null || domain.length() > nearest.domain.length())) {
                    nearest = entry.getValue();
                }
            }
            if (nearest != null) return nearest;
        } catch (Exception ignored) {}
        return defaultProfile;
    }
}
