/*
 * Runs one daemon thread that waits for configuration init, builds a fixed list of counter tasks
 * and starts ServerTaskManager and KubeMasterClient. On each tick of a schedule driven by
 * count_interval, it fills one KubeNodePack through every task. It then sends that pack both to
 * the data sender and to the project namespace helper.
 */
package valvadex.agent.counter;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.AgentInfo;
import valvadex.agent.counter.task.ContainerPods;
import valvadex.agent.counter.task.ContainerPodsV3;
import valvadex.agent.counter.task.ProcessInfo;
import valvadex.agent.counter.task.SysInfo;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.master.KubeMasterClient;
import valvadex.agent.util.CollectionSchedule;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.KubeNodePack;

public class CounterExecutingManager extends Thread {
    /**
     * Created lazily under the class lock by getInstance.
     */
    private static CounterExecutingManager instance = null;

    /**
     * Filled and read only on the counter thread, in run and processCount.
     */
    protected List<ICounterTask> tasks = new ArrayList<ICounterTask>();

    private CounterExecutingManager() {
    }

    /**
     * The first call creates, names, daemonizes and starts the thread; later calls return that
     * same instance.
     */
    public static final synchronized CounterExecutingManager getInstance() {
        if (instance == null) {
            instance = new CounterExecutingManager();
            instance.setName("ValvaDex-Counter");
            instance.setDaemon(true);
            instance.start();
        }
        return instance;
    }

    public void run() {
        Configure conf = Configure.getInstance();
        conf.waitForInit();
        // Started from this thread, so the server task thread is created only after configuration
        // init.
        ServerTaskManager.getInstance(); // ServerTaskManager 인스턴스 생성
        tasks.add(new AgentInfo());
        tasks.add(new SysInfo());
        tasks.add(new ProcessInfo());
        tasks.add(new ContainerPods());
        tasks.add(new ContainerPodsV3());
        KubeMasterClient.getInstance();

        // A supplier is passed so count_interval is read whenever the schedule asks for it, not
        // fixed at creation.
        CollectionSchedule schedule = new CollectionSchedule(() -> conf.count_interval);
        while (true) {
            long time = schedule.awaitNext();

            // Any failure building or sending one pack is logged and the loop goes on to the next
            // tick.
            try {
                KubeNodePack pack = processCount(time);
                DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
                ProjectNamespaceHelper.getInstance().send(pack);
            } catch (Exception e) {
                Logger.println(this.getClass(), e);
            }
        }
    }

    private KubeNodePack processCount(long time) {
        SecurityMaster secu = SecurityMaster.getInstance();
        KubeNodePack pack = new KubeNodePack();

        pack.onode = Configure.getInstance().ONODE;
        pack.pcode = secu.PCODE;
        pack.oid = secu.OID;
        pack.time = time;

        // Each task runs in its own try, so one failing task leaves the others to fill the pack.
        for (int i = 0; i < tasks.size(); i++) {
            try {
                ICounterTask task = tasks.get(i);
                task.process(pack);
            } catch (Throwable t) {
                Logger.println("KubeCount", 10, t);
            }
        }
        // The time is set again after the tasks so the pack keeps the scheduled time even if a
        // task changed it.
        pack.time = time;

        return pack;
    }
}
