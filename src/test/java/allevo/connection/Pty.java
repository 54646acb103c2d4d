package allevo.connection;

import java.io.File;

/** A pseudo-terminal that socat joins to a TCP port, as the README's serial run does. */
public class Pty
{
    private final Process socat;

    public Pty(String link, int port) throws Exception
    {
        // Removes a stale link, so the wait below ends only on the link that this socat makes.
        new File(link).delete();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,wait-slave,link=" + link, "tcp:localhost:" + port)
            .inheritIO().start();
        // Waits at most 100 × 50 ms = 5 s. The constructor returns even if the link never appears.
        for (int i = 0; i < 100 && !new File(link).exists(); i++)
            Thread.sleep(50);
    }

    public void close()
    {
        socat.destroy();
    }
}
