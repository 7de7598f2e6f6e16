// Stand-in for the Bluetooth line printer (a device that can't be had here): takes the text sent
// to it and answers nothing, as the printer does.
package devices;

import java.io.IOException;
import java.io.InputStream;

public final class LinePrinter extends Thread {
    private final InputStream in;
    private final StringBuffer printed = new StringBuffer();

    public LinePrinter(InputStream fromApp) {
        super("LinePrinter");
        in = fromApp;
        setDaemon(true);
    }

    public String printed() {
        return printed.toString();
    }

    @Override
    public void run() {
        try {
            int b;
            while ((b = DexPeer.read(in)) >= 0) {
                printed.append((char) b);
            }
        } catch (IOException e) {
            // the link went away
        }
    }
}
