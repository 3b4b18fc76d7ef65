/*
 * Runs one daemon thread, started from the counter thread, that waits for configuration init and
 * builds general tasks for node CPU and memory, disk, network and pod emptyDir usage. It then
 * polls them every 50 ms with the current time, stamping each non-null pack with pcode, oid and
 * onode before sending it.
 */
package valvadex.agent.counter;

import java.util.ArrayList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.GeneralTask;
import valvadex.agent.counter.task.NodeCpuMemInfo;
import valvadex.agent.counter.task.NodeDiskInfo;
import valvadex.agent.counter.task.NodeNetworkInfo;
import valvadex.agent.counter.task.NodeNetworkInfoEx;
import valvadex.agent.counter.task.PodEmptyDirInfo;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class ServerTaskManager extends Thread {
	private static ServerTaskManager instance = null;
	
	/**
	 * The first call creates, names, daemonizes and starts the thread; later calls return the same
	 * instance.
	 */
	public static final synchronized ServerTaskManager getInstance() {
		if(instance == null) {
			instance = new ServerTaskManager();
			instance.setName("ServerTaskManager");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}
	
	public void run() {
		Configure conf = Configure.getInstance();
		conf.waitForInit();
        
		ArrayList<GeneralTask> generalTasks = new ArrayList<GeneralTask>();
		// The interval supplier reads collect_interval when called, so a changed value is seen
		// without rebuilding the task.
		generalTasks.add(new GeneralTask(new NodeCpuMemInfo(), ()-> conf.collect_interval));
			
		// Only the network task differs between the two modes: NodeNetworkInfo in golang mode,
		// NodeNetworkInfoEx otherwise.
		if(conf.isNodePerfGolangMode) {
			generalTasks.add(new GeneralTask(new NodeDiskInfo(), ()-> conf.collect_interval));
			generalTasks.add(new GeneralTask(new NodeNetworkInfo(), ()-> conf.collect_interval));
			
		} else {
			generalTasks.add(new GeneralTask(new NodeDiskInfo(), ()-> conf.collect_interval));
			generalTasks.add(new GeneralTask(new NodeNetworkInfoEx(), ()-> conf.collect_interval));
		}
		
		// The emptyDir task uses a fixed 60,000 ms interval instead of collect_interval.
		generalTasks.add(new GeneralTask(new PodEmptyDirInfo(), 60_000L));
		
		while(true) {
			ThreadUtil.sleep(50L);
			long timestamp = DateUtil.currentTime();
			// SecurityMaster is read every round, so packs carry the current PCODE and OID.
			SecurityMaster secu = SecurityMaster.getInstance();
			for(GeneralTask task : generalTasks) {
				try {
					AbstractPack p = task.process(timestamp);
					// A null pack means the task produced nothing this round, and nothing is sent.
					if(p != null) {
						p.pcode = secu.PCODE;
						p.oid = secu.OID;
						p.onode = conf.ONODE;
						DataPackSender.send(p.oid , p.getPackType(), DataOutputX.toBytes(p));
					}
				} catch(Throwable e) {
					Logger.println("ServerTaskManager", 30, e);
				}
			}
		}
	}
	
	
}
