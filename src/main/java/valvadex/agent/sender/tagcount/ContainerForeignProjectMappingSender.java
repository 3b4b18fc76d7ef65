package valvadex.agent.sender.tagcount;

import java.util.List;

import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.ContainerPodsV3;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.processor.ProcessorMeta;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;

/**
 * Sends ProcessorMeta's kube_container_meta packs each collect_interval, once container tags have
 * been collected: a pack whose namespace has its own project goes there, the rest to this agent's.
 */
public class ContainerForeignProjectMappingSender extends TagCountSender {
	private static ContainerForeignProjectMappingSender instance;

	public synchronized static ContainerForeignProjectMappingSender getInstance() {
		if (instance == null) {
			instance = new ContainerForeignProjectMappingSender();
			instance.setName("ContainerForeignProjectMappingSender");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	ContainerForeignProjectMappingSender() {
	}

	@Override
	public boolean isActiveConfig() {
		return ContainerPodsV3.ContainerTagInitialized;
	}

	@Override
	public List<TagCountPack> initializePacks() {
		return ProcessorMeta.getInstance().getContainerMetaTagCountPacks();
	}

	@Override
	public void send(List<TagCountPack> packs) {
		ProjectNamespaceHelper nsHelper = ProjectNamespaceHelper.getInstance();
		SecurityMaster secu = SecurityMaster.getInstance();
		long now = DateUtil.currentTime();
		for (TagCountPack pack : packs) {
			pack.pcode = secu.PCODE;
			pack.oid = secu.OID;
			pack.onode = conf.ONODE;
			pack.time = now;
			// The namespace's project gets a copy carrying its own pcode; the pack is not also
			// sent to this agent's project unless that send fails (licence removed since the check).
			String ns = pack.getTagString("namespace");
			if (ns != null && !ns.isEmpty() && nsHelper.isNamespaceProject(ns) && nsHelper.send(ns, pack)) {
				continue;
			}
			DataPackSender.send(pack.oid, pack.getPackType(), DataOutputX.toBytes(pack));
		}
	}
}
