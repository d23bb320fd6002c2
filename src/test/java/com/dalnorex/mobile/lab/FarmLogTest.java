/*
 * Checks FarmLog's export: a session header comes before the entries, exceptions are appended in a
 * fixed format, and the experiment flags and memory figures are recorded. Writing past 512 KB
 * rotates the file, and the export puts the older file first, ahead of a transition marker.
 */
package com.dalnorex.mobile.lab;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FarmLogTest extends FarmTestBase {

    @Test
    public void sessionHeaderThenEntriesGoToTheExport() throws Exception {
        // The base class has cleared FarmLog's instance, so init starts a new session and writes a
        // fresh header.
        FarmLog.init(app);
        FarmLog.log("TESTE", "entrada um");
        FarmLog.log("TESTE", "falhou", new IllegalStateException("boom"));
        String log = exportedLog();
        int header = log.indexOf("DARK LAUNCHER MOBILE - DIAGNOSTIC SESSION LOG");
        assertTrue(header >= 0 && header < log.indexOf("[TESTE] entrada um"));
        assertTrue(log.contains("[TESTE] falhou - Exception: java.lang.IllegalStateException: boom"));
        // The flags are not changed in this test, so the header shows their default values.
        assertTrue(log.contains("Experiment Flags: fakeVis=true,silentAudio=true"));
        assertTrue(FarmLog.getMemAvailableKb() > 0);
        assertTrue(FarmLog.getMemInfoAvailableString().startsWith("MemAvailable:"));
    }

    @Test
    public void rotatesPast512KbAndExportsThePreviousFileFirst() throws Exception {
        FarmLog.init(app);
        String pad = "x".repeat(1000);
        // 600 entries of a little over 1000 characters come to about 600 KB, more than the 512 KB
        // limit, so at least one rotation happens.
        for (int i = 0; i < 600; i++) FarmLog.log("ROT", i + " " + pad);
        String log = exportedLog();
        int marker = log.indexOf("--- [ROTATION TRANSITION] ---");
        assertTrue(marker > 0);
        assertTrue(log.indexOf("[ROT] 0 ") < marker);
        assertTrue(log.indexOf("[ROT] 599 ") > marker);
        // The header is written at init, before any rotation, so it ends up in the previous file.
        assertTrue("o cabeçalho da sessão está no arquivo anterior", log.indexOf("DIAGNOSTIC SESSION LOG") < marker);
    }
}
