/*
 * Checks how GameProfiles.getProfile turns a URL into a profile. With only the shipped catalog,
 * any URL gets the "_default" profile with fixed weight and FPS values. Profiles added through
 * putProfile are matched by exact host first and then by a parent domain. A URL without a usable
 * host, or one that matches no entry, falls back to the default.
 */
package com.dalnorex.mobile.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GameProfilesTest extends FarmTestBase {

    @Test
    public void shippedCatalogGivesTheDefaultProfile() throws Exception {
        // The log is set up before the lookup so that a catalog load failure would appear in the
        // exported log checked at the end.
        FarmLog.init(app);
        GameProfiles.Profile p = GameProfiles.getProfile(app, "https://any.example/");
        assertEquals("_default", p.domain);
        assertEquals(1, p.weight);
        assertEquals(60, p.fpsFocus);
        assertEquals(20, p.fpsBackground);
        assertEquals(5, p.fpsScreenOff);
        assertFalse(p.allowHibernate);
        assertNull(p.validatedAt);
        assertFalse(exportedLog().contains("Erro ao carregar game_profiles.json"));
    }

    @Test
    public void matchesExactHostThenParentDomainElseDefault() throws Exception {
        putProfile("game.example", "{\"weight\":3}");
        putProfile("play.game.example", "{\"weight\":5,\"validated\":true}");
        assertEquals(5, GameProfiles.getProfile(app, "https://play.game.example/x").weight);
        // "a.b.game.example" has no entry of its own, but it ends in ".game.example", so the
        // parent-domain entry with weight 3 applies. "play.game.example" is not one of its
        // suffixes.
        assertEquals(3, GameProfiles.getProfile(app, "https://a.b.game.example/x").weight);
        assertEquals(3, GameProfiles.getProfile(app, "https://GAME.example/").weight);
        // "notgame.example" shares the characters "game.example" but not at a dot boundary, so it
        // must not match.
        assertEquals("_default", GameProfiles.getProfile(app, "https://notgame.example/").domain);
        // Without a scheme no host is read, so even a known domain gets the default.
        assertEquals("_default", GameProfiles.getProfile(app, "game.example/x").domain);
        assertEquals("_default", GameProfiles.getProfile(app, "https://bad host/").domain);
        assertEquals("_default", GameProfiles.getProfile(app, null).domain);
    }
}
