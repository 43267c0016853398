/*
 * Runs the ana kasa service end to end under Robolectric with a Node library that loads. The
 * activity starts the service, and the service copies the bundled script into its home and runs it
 * on one Node thread. A repeated start adds neither a thread nor a new lock. The test then runs
 * NodeRunner directly with an exiting script and checks the failure status and the stop.
 */
package com.braralin.pos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import unnamed.*;

/** The service where the Node library loads: the stand-in in stubs/, on java.library.path. */
@RunWith(RobolectricTestRunner.class)
public class AnaKasaNodeTest {

    private static String waitFor(File file, String text) throws Exception {
        // Polls every 100 ms for at most 100 rounds, about 10 s, and then reads the file anyway,
        // so a file that never appears fails the test with an exception.
        for (int i = 0; i < 100 && !(file.exists() && Files.readString(file.toPath()).contains(text)); i++) {
            Thread.sleep(100);
        }
        return Files.readString(file.toPath());
    }

    private static long nodeThreads() {
        // Counts live threads named ana-kasa-node, the name that the service's Node thread has to
        // carry.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ana-kasa-node")).count();
    }

    @Test
    public void enabledServiceRunsTheServerInNodeOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivityTest.setEnabled(app);
        File home = AnaKasaSupport.homeDir(app);
        // The app starts as the launcher opens it: MainActivity starts the service.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Building the service from the intent the activity started shows that the activity really
        // asked for this service.
        ServiceController<AnaKasaService> controller =
                Robolectric.buildService(AnaKasaService.class, shadowOf(app).getNextStartedService()).create();
        AnaKasaService service = controller.startCommand(0, 1).get();
        PowerManager.WakeLock wakeLock = service.wakeLock;

        assertArrayEquals(app.getAssets().open("flutter_assets/assets/ana-kasa/baslat.js").readAllBytes(),
                Files.readAllBytes(new File(home, "baslat.js").toPath()));
        assertEquals(1, nodeThreads());
        String status = waitFor(new File(home, "durum.json"), "running");
        String log = waitFor(new File(home, "sunucu.log"), "başladı");
        System.out.println("durum.json: " + status + "\nsunucu.log: " + log);
        assertTrue(status.startsWith("{\"state\":\"running\""));
        assertTrue(log.contains("ana kasa sunucusu başladı"));

        // A second start command must keep the same wake lock and start no second Node thread.
        controller.startCommand(0, 2);
        assertSame(wakeLock, service.wakeLock);
        assertEquals(1, nodeThreads());

        // When Node ends, the runner records its exit code and stops the service.
        File exits = new File(home, "cikis.js");
        Files.writeString(exits.toPath(), "process.exit(7);");
        // run is called on the test thread, so it returns only after start has returned exit code
        // 7.
        new NodeRunner(exits, home, service).run();
        assertTrue(Files.readString(new File(home, "durum.json").toPath()).contains("çıkış kodu 7"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
