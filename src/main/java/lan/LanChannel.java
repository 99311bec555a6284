/*
 * A message channel to a LAN host: send a frame of the given type, or close the channel.
 */
package lan;

import java.io.IOException;

public interface LanChannel {
    public void send(int type, byte[] payload) throws IOException;

    public void close();
}
