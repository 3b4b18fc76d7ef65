package valvadex.agent.net;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.lang.pack.AbstractPack;

/**
 * Test helper: takes what was queued on the agent's TcpRequestMgr (nothing drains it while no
 * session is open) and decodes each pack.
 */
public class QueuedPacks {
    /** Waits up to firstWaitMs for the first pack, then takes the rest already queued. */
    public static List<AbstractPack> drain(long firstWaitMs) {
        List<AbstractPack> packs = new ArrayList<AbstractPack>();
        TcpRequestMgr.Data d = TcpRequestMgr.getInstance().queue.get(firstWaitMs);
        while (d != null) {
            packs.add(new DataInputX(d.pack).readPack());
            d = TcpRequestMgr.getInstance().queue.get(0);
        }
        return packs;
    }
}
