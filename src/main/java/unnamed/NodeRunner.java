/*
 * Blocks its thread in AnaKasaNode.instance.start until the script ends. It then writes a failure
 * status holding either the exit code or the thrown error, and stops the service.
 */
package unnamed;

import com.braralin.pos.AnaKasaNode;
import com.braralin.pos.AnaKasaService;

import java.io.File;

/** Runs the server's script in Node; when Node returns or throws, records it and stops the service. */
public final class NodeRunner implements Runnable {
    private final File script;
    private final File home;
    private final AnaKasaService service;

    public NodeRunner(File script, File home, AnaKasaService service) {
        this.script = script;
        this.home = home;
        this.service = service;
    }

    @Override
    public void run() {
        String reason;
        try {
            int code = AnaKasaNode.instance.start(new String[] {"node", script.getPath()});
            reason = "Ana kasa sunucusu kapandı (çıkış kodu " + code + ")";
        } catch (Throwable e) {
            reason = "Ana kasa sunucusu çalıştırılamadı: " + e;
        }
        // Every way out of start is written as a failure status, exit code 0 included.
        AnaKasaService.writeFailureStatus(home, reason);
        // stopSelf runs after the status is written, so durum.json already holds the reason when
        // the service goes down.
        service.stopSelf();
    }
}
