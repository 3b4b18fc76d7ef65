package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.net.TcpRequestMgr;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.KubeNodePack;
import valvadex.lang.pack.ParamPack;

/**
 * Each cycle hands the boot pack to the namespace projects and sends the agent's own send
 * counters.
 */
public class AgentInfo implements ICounterTask {
    /** The boot ParamPack, set once at boot. */
    public static ParamPack info;

    @Override
    public void process(KubeNodePack pack) {
        if (info != null) {
            ProjectNamespaceHelper.getInstance().onNewNamespace(info);
        }
        CounterPack1 cp = new CounterPack1();
        cp.pcode = pack.pcode;
        cp.oid = pack.oid;
        cp.onode = pack.onode;
        cp.time = pack.time;
        TcpRequestMgr.getInstance().logSelf(cp);
        DataPackSender.send(cp.oid, cp.getPackType(), DataOutputX.toBytes(cp));
    }
}
