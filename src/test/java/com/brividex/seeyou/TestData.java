package com.brividex.seeyou;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: a fresh in-process cloud folder, accounts in it, and IGC flights made for a test. */
public class TestData {

    /** Points the in-process cloud at a new empty folder and returns it. */
    public static File newCloud() throws IOException {
        File dir = Files.createTempDirectory("cloud").toFile();
        System.setProperty("seeyou.cloud.dir", dir.getPath());
        return dir;
    }

    /** Writes an account into the cloud folder and returns its flights folder. */
    public static File account(File cloud, long id, String email, String password) throws IOException {
        File acc = new File(cloud, "accounts/" + id);
        new File(acc, "flights").mkdirs();
        try (Writer w = new FileWriter(new File(acc, "account.properties"))) {
            w.write("email=" + email + "\npassword=" + password + "\nfirstName=Ann\nlastName=Pilot\n");
        }
        return new File(acc, "flights");
    }

    /**
     * Writes an IGC flight: 60 s on the ground, `climbTurns` full circles (36 s each) climbing 2 m/s,
     * then `straightS` seconds gliding east at 30 m/s sinking 1 m/s, then 60 s on the ground.
     */
    public static File igc(File file, String pilot, int climbTurns, int straightS) throws IOException {
        file.getParentFile().mkdirs();
        StringBuilder sb = new StringBuilder("AXXX001\nHFDTE150726\nHFPLTPILOTINCHARGE:" + pilot
                + "\nHFGTYGLIDERTYPE:Discus\nHFGIDGLIDERID:D-1234\nHFCIDCOMPETITIONID:XY\nHFCCLCOMPETITIONCLASS:Standard\n");
        double lat = 46.0, lon = 14.0, alt = 500;
        int t = 10 * 3600;
        for (int i = 0; i < 60; i++) fix(sb, t++, lat, lon, alt);
        double cLat = lat, cLon = lon + 0.001;
        for (int i = 0; i < climbTurns * 36; i++) {
            double a = Math.toRadians(i * 10);
            alt += 2;
            fix(sb, t++, cLat - 0.001 * Math.cos(a), cLon - 0.0014 * Math.sin(a) , alt);
        }
        for (int i = 0; i < straightS; i++) {
            lon += 30 / (111320 * Math.cos(Math.toRadians(lat)));
            alt -= 1;
            fix(sb, t++, lat, lon, alt);
        }
        for (int i = 0; i < 60; i++) fix(sb, t++, lat, lon, alt);
        try (Writer w = new FileWriter(file)) {
            w.write(sb.toString());
        }
        return file;
    }

    private static void fix(StringBuilder sb, int t, double lat, double lon, double alt) {
        sb.append(String.format(Locale.US, "B%02d%02d%02d%02d%05dN%03d%05dEA%05d%05d\n", t / 3600, t / 60 % 60, t % 60,
                (int) lat, Math.round((lat - (int) lat) * 60000), (int) lon, Math.round((lon - (int) lon) * 60000),
                Math.round(alt), Math.round(alt)));
    }

    /** Runs the main looper while background work finishes, at most `ms` milliseconds or until `done`. */
    public static void waitFor(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
