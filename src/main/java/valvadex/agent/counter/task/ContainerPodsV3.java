/*
 * Builds and sends one node's container, pod and node metric packs for each counter cycle. process
 * lists the pods scheduled on this node into a PodDescIndex, then turns every usable container
 * spec into a TagCountPack that carries metrics, spec fields and owner tags, and overlays micro
 * agent data onto those packs. It sends the container packs first, then one VersionedPodPack per
 * pod from sendPodPerf, then one node pack from sendNodePerf. The micro agent pass must run before
 * sendPodPerf, because it stores micro oids on the PodDesc objects that the pod packs read. The
 * container pass also fills the PodContainerEnrichment that sendPodPerf applies. Each pack goes
 * either to ProjectNamespaceHelper or to DataPackSender, depending on whether its namespace is a
 * namespace project.
 */
package valvadex.agent.counter.task;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodCondition;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodStatus;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.facade.ContainerTagHelper;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.data.VersionedPodPack;
import valvadex.agent.master.KubeMasterClient;
import valvadex.agent.micro.MicroAgentTable;
import valvadex.agent.model.ContainerSpec;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.ExceptionUtil;
import valvadex.agent.util.KubeApiHelper;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.pack.KubeNodePack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.LongValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

/**
 * Counter task whose process method is the single entry point. The other methods are helpers that
 * read values from CAdvisorHelper and write them into packs.
 */
public class ContainerPodsV3 implements ICounterTask {
	
	private final StringKeyLinkedMap<Long[]> cpuPerfCache = new StringKeyLinkedMap<Long[]>().setMax(10000);
	
	/**
	 * Stays false until a process call has finished its container send loop, and nothing in this
	 * class sets it back. A call that returns early leaves it unchanged: the feature is disabled,
	 * the pod listing fails or no pods are found.
	 */
	public static boolean ContainerTagInitialized = false;
	
	/**
	 * The stages run in a fixed order: pod index, container packs, micro agent overlay, container
	 * send, pod send, node send. Later stages read state written by earlier ones, such as the
	 * table, the enrichment and the micro oids on PodDesc. Reordering them silently drops tags.
	 */
	@Override
	public void process(KubeNodePack nodePack) {
		// Checked before any Kubernetes or cAdvisor query, so a disabled task costs nothing and
		// sends nothing.
		if(Configure.getInstance().tagc_container_enabled == false)
		{
			return;
		}
		
		if(Configure.getInstance().debug)
			Logger.println("TASK_TIME_START=" + DateUtil.currentTime());

		PodDescIndex podContainerLookup;

		try {
			// A failure while listing pods aborts the whole cycle after logging. No container, pod
			// or node pack is sent.
			podContainerLookup = getAllPodDesc();
		} catch (Exception e) {
			Logger.println(getClass(), e);
			return;
		}

		// With no pods on this node the node pack is skipped as well, because sendNodePerf is
		// reached only after this check.
		if (podContainerLookup.isEmpty()) {
			return;
		}
		// Falls back to 1 core when the core count cannot be read, so container millicore values
		// still come out, only unscaled. sendPodPerf and sendNodePerf read the count again
		// themselves without this fallback.
		int cpuCoreCount = 1;
		try {
			cpuCoreCount = ValvadexNodeHelper.getInstance().GetCPUNum();
		}catch (IOException e1) {
			ExceptionUtil.printStackTrace(e1);
		}

		// Keyed by the raw container id. The micro agent pass below finds packs by the
		// container_id text it receives.
		StringKeyLinkedMap<TagCountPack> table = new StringKeyLinkedMap<TagCountPack>();

		if(Configure.getInstance().debug)
			Logger.println("TASK_TIME_ITERATE_CONTAINER_START=" + DateUtil.currentTime());

		// MAIN FLOW
		List<ContainerSpec> containerSpecList = ContainerPods.getContainerList();
		// Collects each container spec under its pod uid while the loop runs. sendPodPerf later
		// applies it to the matching pod pack.
		PodContainerEnrichment podContainerEnrichment = new PodContainerEnrichment();

		for (int i = 0 ;i < containerSpecList.size() ; i++) {
			ContainerSpec containerSpec = containerSpecList.get(i);

			// Excluded states are filtered before anything else, so such containers get no pack
			// and no enrichment entry.
			if(Configure.getInstance().isExcludedState(containerSpec.state)){
				continue;
			}

			String id = containerSpec.id;
			// A container needs a namespace, a pod name and an id to get a pack at all. Any empty
			// one skips it completely.
			if (containerSpec.namespace == null || containerSpec.namespace.length() < 1 || containerSpec.podname==null || containerSpec.podname.length()<1 || id == null || id.length() < 1) {
				continue;
			}

			String podname = containerSpec.podname;
			String ns = containerSpec.namespace;
			// podinfo may be null when the container's pod is missing from the index. Each later
			// use checks it first.
			PodDesc podinfo = podContainerLookup.get(containerSpec.podUid, ns, podname);
			String podUid = containerSpec.podUid;
			// The uid from the container spec wins. The pod description supplies it only when the
			// spec has none.
			if (StringUtil.isEmpty(podUid) && podinfo != null) {
				podUid = podinfo.getPodUid();
			}
			// Added even when podinfo is null, and then podUid may still be empty.
			podContainerEnrichment.add(containerSpec, podUid);
			int id_hash = containerSpec.idhash;

			TagCountPack c = new TagCountPack();

			// pod spec ports (Container Pack)
			c.put("container_ports", containerSpec.containerPortList);		            		// ex) 1001, 1002, 1003
			c.put("container_port_names", containerSpec.containerPortNameList);					// ex) http, db, admin
			c.put("container_host_ips", containerSpec.containerPortHostIPList); 				// ex) 0.0.0.0/0
			c.put("container_host_ports", containerSpec.containerPortHostPortList); 			// ex) 0/0
			c.put("container_port_protocols", containerSpec.containerPortProtocolList); 		// ex) TCP/UDP

			// containerKey is the spec's precomputed hash and containerId the raw id. Both
			// identify the same container.
			c.putTag("containerKey", id_hash);
			c.putTag("containerId", id);
			if(Configure.getInstance().debug) {
				Logger.println("containerPort=" + containerSpec.containerPortList);
				Logger.println("containerPortName=" + containerSpec.containerPortNameList);
				Logger.println("containerPortHostIP=" + containerSpec.containerPortHostIPList);
				Logger.println("containerPortHostPorts=" + containerSpec.containerPortHostPortList);
				Logger.println("containerPortProtocols=" + containerSpec.containerPortProtocolList);
			}

			// Writes the metric fields first. The spec-based put of "state" further down runs
			// after this call, so for that key the spec's value is written last.
			containerPerf(id, c, cpuCoreCount);

			c.putTag("image", containerSpec.image);
			c.putTag("imageId", containerSpec.imageid);
			c.putTag("imageHash", containerSpec.imagehash);
			c.putTag("command", containerSpec.command);
			c.putTag("created", containerSpec.created);
			if (containerSpec.containerSoftware != null)
				c.putTag("containerSoftware", containerSpec.containerSoftware);
			c.put("status", containerSpec.status);
			c.put("kube_state", containerSpec.kube_state);

			// The contained flags are sent as text, for example "true" or "false", and not as
			// booleans.
			c.put("cpu_limit_contained", String.valueOf(containerSpec.cpuLimitContained));
			c.put("cpu_request_contained", String.valueOf(containerSpec.cpuRequestContained));
			c.put("memory_limit_contained", String.valueOf(containerSpec.memoryLimitContained));
			c.put("memory_request_contained", String.valueOf(containerSpec.memoryRequestContained));
			c.put("ephemeral_storage_limit_contained", String.valueOf(containerSpec.ephemeralStorageLimitContained));
			c.put("ephemeral_storage_request_contained", String.valueOf(containerSpec.ephemeralStorageRequestContained));
			// Both strings are built from the same gpuResources map and so get identical text. For
			// example {nvidia.com/gpu=1, x=2} becomes "nvidia.com/gpu=1, x=2" in both. The order
			// follows the map's key iteration.
			StringBuilder gpuLimitBuilder = new StringBuilder();
			StringBuilder gpuRequestBuilder = new StringBuilder();
			if (containerSpec.gpuResources != null && !containerSpec.gpuResources.isEmpty()) {
				boolean first = true;
				for (String key : containerSpec.gpuResources.keySet()) {
					String value = containerSpec.gpuResources.get(key);
					if (!first) {
						gpuLimitBuilder.append(", ");
						gpuRequestBuilder.append(", ");
					}
					gpuLimitBuilder.append(key).append("=").append(value);
					gpuRequestBuilder.append(key).append("=").append(value);
					first = false;
				}
			}
			// The GPU keys are left out entirely when the container has no GPU entries, and are
			// never sent empty.
			if (gpuLimitBuilder.length() > 0) {
				c.put("gpuLimit", gpuLimitBuilder.toString());
				c.put("gpuRequest", gpuRequestBuilder.toString());
			}
			if (containerSpec.kubeConState != null)
				c.put("kube_con_state", containerSpec.kubeConState);
			if (containerSpec.kubeConStateReason != null)
				c.put("kube_con_state_reason", containerSpec.kubeConStateReason);
			if (containerSpec.kubeLastConState != null)
				c.put("kube_last_con_state", containerSpec.kubeLastConState);
			if (containerSpec.kubeLastConStateReason != null)
				c.put("kube_last_con_state_reason", containerSpec.kubeLastConStateReason);
			// A timestamp of 0 counts as unset, so these fields appear only for containers that
			// have a previous run.
			if (containerSpec.kubeLastConStarted != 0)
				c.put("kube_last_con_started", containerSpec.kubeLastConStarted);
			if (containerSpec.kubeLastConFinished != 0)
				c.put("kube_last_con_finished", containerSpec.kubeLastConFinished);
			c.put("state", containerSpec.state);
			c.put("ready", containerSpec.ready);

			Configure conf = Configure.getInstance();
			// labels
			for (String label : containerSpec.labels.keyArray()) {
				String value = containerSpec.labels.get(label);
				String newKey = conf.getTransformedKubeLabelKey(label);
				if(newKey != null){
					c.putTag(newKey, value);
				}
			}

			c.putTag("phase", containerSpec.podPhase);

			// The hash is registered in the NAMESPACE text table together with its text, so the
			// namespaceHash tag can be turned back into the name.
			if(StringUtil.isNotEmpty(ns)) {
				int ns_hash = HashUtil.hash(ns);
				DataTextAgent.NAMESPACE.add(ns_hash, ns);
				c.putTag("namespace", ns);
				c.putTag("namespaceHash", ns_hash);
			}

			if(StringUtil.isNotEmpty(podname)) {
				int podHash = HashUtil.hash(podname);
				c.putTag("podHash", podHash);
				c.putTag("podName", podname);
				DataTextAgent.PODNAME.add(podHash, podname);
				String ownerKind = null;
				String ownerName = null;
				// The podUid tag is written only when a uid was found in the spec or in podinfo.
				if(StringUtil.isNotEmpty(podUid)) {
					c.putTag("podUid", podUid);
				}
				if(podinfo != null){
					ownerKind = podinfo.getOwnerKind();
					ownerName = podinfo.getOwnerName();
				}
				Configure config = Configure.getInstance();

				if (config.debug) {
					Logger.println("CgroupCheck", "isCgroupVersion()=" + ValvadexNodeHelper.getCgroupVersion());
				}

				// Looked up by pod name alone. The parent lookup that follows also needs the
				// namespace.
				String replicasetName = KubeMasterClient.getInstance().getReplicasetByPod(podname);
				if (StringUtil.isNotEmpty(replicasetName)) {
					int replicasetHash = HashUtil.hash(replicasetName);
					c.putTag("replicaSetHash", replicasetHash);
					c.putTag("replicaSetName", replicasetName);
					DataTextAgent.REPLICASETNAME.add(replicasetHash, replicasetName);
					if(StringUtil.isNotEmpty(ns)) {
						try {
							// The callback writes each parent twice, with the first letter lowered
							// and raised. Kind "Deployment" and name "web" give the tags
							// deployment=web and Deployment=web.
							KubeMasterClient.getInstance().getParentByReplicaset(ns, replicasetName, new H2<String, String>() {
								@Override
								public void process(String kind, String name) throws Exception {
									c.putTag(StringUtil.lowerFirst(kind), name);
									c.putTag(StringUtil.upperFirst(kind), name);
								}
							});
						} catch (Exception e) {
							// A failed parent lookup is printed and the pack is still kept, only
							// without the parent tags.
							ExceptionUtil.printStackTrace(e);
						}
					}
				}
				String replicationcontrollerName = KubeMasterClient.getInstance().getReplicationcontrollerByPod(podname);
				if (StringUtil.isNotEmpty(replicationcontrollerName) )
					c.putTag("ReplicationController", replicationcontrollerName);

				// Only pods owned by a Job get the Job tag. The callback adds the Job's parent
				// name as CronJob.
				if (ownerName != null && ownerKind != null && ownerKind.equalsIgnoreCase("job")) {
					c.putTag("Job", ownerName);
					try {
						KubeMasterClient.getInstance().getParentByJob(ns, ownerName, new H1<String>() {
							@Override
							public void process(String parentName) throws Exception {
								c.putTag("CronJob", parentName);
							}
						});
					} catch (Exception e) {
						ExceptionUtil.printStackTrace(e);
					}
				}
			}
			// Written straight into the tags map. The send loop reads it to choose between project
			// routing and the plain sender.
			c.tags.put("valvadex_project", containerSpec.namespace);

			// k8s tag
			if (containerSpec.names != null && containerSpec.names.size() > 0) {
				// Only the first entry of names is used as the name tag.
				c.putTag("name", containerSpec.names.getFirst().value);
			}

			table.put(id, c);
		}

		if(Configure.getInstance().debug) {
			Logger.println("TASK_TIME_ITERATE_CONTAINER_END=" + DateUtil.currentTime());
		}

		// MAIN FLOW
		List<MapValue> list = MicroAgentTable.getInstance().getList();
		for (MapValue micro : list){
			int micro_oid = micro.getInt("oid");
			String podname = micro.getText("pod_name");
			String oname = micro.getText("oname");
			int okind =  micro.getInt("okind");
			String okindName =  micro.getText("okind_name");
			int onode = micro.getInt("onode");
			String onodeName =  micro.getText("onode_name");

			String container_id = micro.getText("container_id");
			// Entries without a container_id are skipped. For every other entry the id hash is
			// registered in both text tables, even when no pack matches it.
			if(container_id == null){
				continue;
			}

			int cont_id_hash = HashUtil.hash(container_id);
			DataTextAgent.CONTAINER_ID.add(cont_id_hash, container_id);
			ProjectNamespaceHelper.CONTAINER_ID.add(cont_id_hash, container_id);

			TagCountPack c = table.get(container_id);
			// A micro entry with no container pack, for example an excluded or filtered container,
			// adds nothing more.
			if(c  == null){
				continue;
			}

			// okind is set both as the pack field and as a tag.
			c.okind = okind;
			c.putTag("okind", okind);
			c.putTag("okindName", okindName);
			c.putTag("onode", onode);
			c.putTag("onodeName", onodeName);
			c.putTag("oname", oname);
			c.putTag("microOid", micro_oid);

			// The lookup uses the tags already on the pack plus the micro entry's pod name. The
			// stored micro oid becomes the pod pack's microOid tag in sendPodPerf, which is why
			// this loop must finish first.
			PodDesc podDesc = podContainerLookup.get(c.getTagString("podUid"), c.getTagString("namespace"), podname);
			if (podDesc != null) {
				podDesc.putMicroOid(micro_oid);
			}
		}

		Enumeration<TagCountPack> en = table.values();

		if (Configure.getInstance().debug) {
			Logger.println("TASK_TIME_SEND_CONTAINER_START=" + DateUtil.currentTime());
		}
		while (en.hasMoreElements()) {
			TagCountPack t = en.nextElement();

			// The project namespace is read before the header fields are changed, and the routing
			// decision below uses it.
			String ns = t.getTagString("valvadex_project");

			// Every container pack takes pcode, oid, time and onode from the node pack for this
			// cycle.
			t.pcode = nodePack.pcode;
			t.oid = nodePack.oid;
			t.time = nodePack.time;
			t.onode = nodePack.onode;
			t.putTag("onode", nodePack.onode);
			// onodeName is added only when the node pack's onode equals the configured ONODE.
			if (nodePack.onode == Configure.getInstance().ONODE) {
				t.putTag("onodeName", Configure.getInstance().ONODE_NAME);
			}
			t.category = "container";
			t.putTag("agentPcode", nodePack.pcode);
			t.putTag("agentOid", nodePack.oid);

			// Runs before routing, so whatever it does to the tags map goes out with the pack.
			if (t.tags.containsKey("containerId")) {
				ContainerTagHelper.getInstance().onContainerTag(t.tags.getText("containerId"), t.tags);
			}

			// A pack whose namespace is a namespace project goes only through
			// ProjectNamespaceHelper. Every other pack is serialized and handed to DataPackSender.
			if (ns != null && !ns.isEmpty() && ProjectNamespaceHelper.getInstance().isNamespaceProject(ns)) {
				ProjectNamespaceHelper.getInstance().addNamespace(ns);
				ProjectNamespaceHelper.getInstance().send(ns, t);
				continue;
			}

			DataPackSender.send(t.oid, t.getPackType(), DataOutputX.toBytes(t));
		}

		// Becomes true even when the table was empty, as long as the pod index was not empty.
		ContainerTagInitialized = true;

		if (Configure.getInstance().debug) {
			Logger.println("TASK_TIME_SEND_CONTAINER_END=" + DateUtil.currentTime());
		}

		if (Configure.getInstance().debug) {
			Logger.println("TASK_TIME_SEND_POD_START=" + DateUtil.currentTime());
		}
		try {
			// The pod packs get the same header as the container packs but the category
			// "kube_pod". The cast holds because sendPodPerf creates every pack as a
			// VersionedPodPack.
			sendPodPerf(podContainerLookup, podContainerEnrichment, new H1<TagCountPack>() {
				@Override
				public void process(TagCountPack t) throws Exception {
					String ns = t.getTagString("valvadex_project");
					t.pcode = nodePack.pcode;
					t.oid = nodePack.oid;
					t.time = nodePack.time;
					t.onode = nodePack.onode;
					t.putTag("onode", nodePack.onode);
					if (nodePack.onode == Configure.getInstance().ONODE) {
						t.putTag("onodeName", Configure.getInstance().ONODE_NAME);
					}
					t.category = "kube_pod";
					t.putTag("agentPcode", nodePack.pcode);
					t.putTag("agentOid", nodePack.oid);

					if (StringUtil.isEmpty(ns) || !ProjectNamespaceHelper.getInstance().isNamespaceProject(ns)) {
						DataPackSender.sendPod((VersionedPodPack) t);
						return;
					}
					ProjectNamespaceHelper.getInstance().addNamespace(ns);
					ProjectNamespaceHelper.getInstance().send(ns, t);
				}
			});
		} catch (IOException e) {
			// Only the IOException from sendPodPerf arrives here, for example from reading the
			// core count. Exceptions from this callback are logged per pod inside sendPodPerf.
			Logger.println(getClass(), e);
		}
		if (Configure.getInstance().debug) {
			Logger.println("TASK_TIME_SEND_POD_END=" + DateUtil.currentTime());
		}

		try {
			// A fresh pack per call, stamped with the current time and not with the node pack's
			// time. The cgroup, PSI availability, virtualization and hypervisor tags exist only on
			// this node-level pack.
			sendNodePerf(podContainerLookup, new H1<MapValue>() {
				@Override
				public void process(MapValue fields) throws Exception {
					TagCountPack t = new TagCountPack();

					t.pcode = nodePack.pcode;
					t.oid = nodePack.oid;
					t.time = DateUtil.currentTime();
					t.onode = nodePack.onode;
					t.putTag("onode", nodePack.onode);
					if (nodePack.onode == Configure.getInstance().ONODE) {
						t.putTag("onodeName", Configure.getInstance().ONODE_NAME);
					}
					t.category = "kube_node_perf";
					t.putTag("agentPcode", nodePack.pcode);
					t.putTag("agentOid", nodePack.oid);
					t.putTag("cgroup_version", ValvadexNodeHelper.getCgroupMode());
					t.putTag("psi_available", ValvadexNodeHelper.getPsiAvailable());
					t.putTag("virtualization", ValvadexNodeHelper.getNodeVirtualization());
					t.putTag("hypervisor", ValvadexNodeHelper.getNodeHypervisor());
					t.fields = fields;
					String ns = t.getTagString("valvadex_project");

					if (ns == null || ns.isEmpty() || !ProjectNamespaceHelper.getInstance().isNamespaceProject(ns)) {
						DataPackSender.send(t.oid, t.getPackType(), DataOutputX.toBytes(t));
					} else {
						ProjectNamespaceHelper.getInstance().addNamespace(ns);
						ProjectNamespaceHelper.getInstance().send(ns, t);
					}
				}
			});
		} catch (Exception e) {
			Logger.println(getClass(), e);
		}
	}

	/**
	 * Uses a field selector to list only pods scheduled on this node, for example
	 * "spec.nodeName=node-a". Pods that are null or that PodDesc.parse rejects are skipped. Any
	 * exception reaches process, which aborts the cycle.
	 */
	private PodDescIndex getAllPodDesc() throws IOException, Exception {
		final PodDescIndex podDescs = new PodDescIndex();
		String fieldSelector = "spec.nodeName=" + Configure.getNodeName();

		KubeApiHelper.getInstance().iterateAllPodsCache(fieldSelector, new H1<V1Pod>() {
			public void process(V1Pod pod) throws Exception {
				if (pod == null) {
					return;
				}
				PodDesc podDesc = PodDesc.parse(pod);
				if (null != podDesc) {
					podDescs.put(podDesc);
				}
			}
		});

		return podDescs;
	}

	/**
	 * Sums request, limit and usage values over every container of every indexed pod. It turns the
	 * totals into percentages and passes one fields map to the consumer.
	 */
	private void sendNodePerf(PodDescIndex podContainerLookup, H1<MapValue> consumer) throws Exception {

		int cpuCoreCount = ValvadexNodeHelper.getInstance().GetCPUNum();
		long cpuRequest = 0;
		long memoryRequest = 0;
		long cpuLimit = 0;
		long memoryLimit = 0;
		/** total cpu */
		float cpuTotal = 0;
		/** total memory */
		long memTotal = 0;

		for (PodDesc podDesc : podContainerLookup.values()) {
			StringSet containerids = podDesc.getContainerIds();
			for (String containerid : containerids.toArray()) {
				cpuRequest += CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "cpuRequest");
				memoryRequest += CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryRequest");
				// The float limit is truncated to long per container before it is added, so a
				// per-container value of 0.5 adds 0.
				cpuLimit += (long) CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpuLimit");
				memoryLimit += CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryLimit");
				cpuTotal += CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpu");
				memTotal += CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memory");
			}
		}

		//cpu사용량 = Total CPU  * CPU Core * 10
		MapValue fields = new MapValue();
		// Example: cpuTotal 25 on 4 cores gives 25 * 4 * 10 = 1000. With cpuLimit 2000,
		// cpuPerLimit is 1000 / 2000 * 100 = 50.
		float cpuTotalMillis = cpuTotal * cpuCoreCount * 10; // total
		// Each ratio is guarded so that a zero limit or request gives 0 and never divides by zero.
		float cpuPerLimit = 0 < cpuLimit ? cpuTotalMillis / cpuLimit * 100 : 0;
		fields.put("cpuPerLimit", new FloatValue(cpuPerLimit));
		fields.put("cpuTotal", cpuTotalMillis);

		fields.put("cpuLimit", cpuLimit);

		// The cast to float comes before the division. memTotal 512 against memoryLimit 1024 gives
		// 50.0, where long division would give 0.
		float memoryPerLimit = 0 < memoryLimit ? (float)memTotal / memoryLimit * 100 : 0;
		fields.put("memoryPerLimit", new FloatValue(memoryPerLimit));
		fields.put("memoryLimit", memoryLimit);

		fields.put("memTotal", memTotal);
		float cpuPerRequest = 0 < cpuRequest ? cpuTotalMillis / cpuRequest * 100 : 0;
		fields.put("cpuPerRequest", new FloatValue(cpuPerRequest));
		fields.put("cpuRequest", cpuRequest);

		float memoryPerRequest = 0 < memoryRequest ? (float)memTotal / memoryRequest * 100 : 0;
		fields.put("memoryPerRequest", new FloatValue(memoryPerRequest));
		fields.put("memoryRequest", memoryRequest);

		// The node PSI values are added after the computed fields. When the helper returns null
		// they are simply left out.
		MapValue psi = ValvadexNodeHelper.getNodePsiPerf();
		if (psi != null) {
			fields.putAll(psi);
		}

		// Conntrack values are read and added only when collect_conntrack_enabled is set.
		if (Configure.getInstance().collect_conntrack_enabled) {
			MapValue conntrack = ValvadexNodeHelper.getNodeConntrackPerf();
			if (conntrack != null) {
				fields.putAll(conntrack);
			}
		}

		// Called exactly once per cycle with the finished fields map.
		consumer.process(fields);
	}

	/**
	 * Builds one VersionedPodPack per indexed pod. It combines pod status and owner tags with
	 * metrics summed over the pod's containers, and hands each pack to the consumer. A consumer
	 * failure is logged and the next pod continues. A failure to read the core count throws before
	 * any pod is built.
	 */
	private void sendPodPerf(PodDescIndex podContainerLookup,
							 PodContainerEnrichment podContainerEnrichment,
							 H1<TagCountPack> consumer) throws IOException {
		int cpuCoreCount = ValvadexNodeHelper.getInstance().GetCPUNum();

		for (PodDesc podDesc : podContainerLookup.values()) {
			String podname = podDesc.getName();
			// create supplies a new NumberAggr per key, which the intern calls below rely on to
			// sum per-container values under each field name.
			final StringKeyLinkedMap<NumberAggr> fields = new StringKeyLinkedMap<NumberAggr>() {
				@Override
				protected NumberAggr create(final String key) {
					return new NumberAggr();
				}
			};

			String ns = podDesc.getNamespace();
			String reason = podDesc.getReason();
			String message = podDesc.getMessage();
			StringSet containerids = podDesc.getContainerIds();

			VersionedPodPack tagCountPack = new VersionedPodPack();
			tagCountPack.putTag("podUid", podDesc.getPodUid());
			tagCountPack.put("kube_display_status", podDesc.getDisplayStatus());
			tagCountPack.put("reason", reason);
			tagCountPack.put("message", message);
			tagCountPack.put("ReadyCount", podDesc.getReadyCount());
			V1PodStatus podStatus = podDesc.getPodStatus();
			if(podStatus != null && podStatus.getConditions() != null) {
				// Each condition type yields its own keys. Type "Ready" gives ConditionReadyStatus
				// and ConditionReadyReason, plus ConditionReadyMessage only when a message is
				// present.
				for (V1PodCondition podCondition : podStatus.getConditions()) {
					String conditionType = podCondition.getType();

					String conditionStatus = podCondition.getStatus();
					String conditionReason = podCondition.getReason();
					String conditionMessage = podCondition.getMessage();

					String conditionStatusKey = "Condition" + conditionType + "Status";
					tagCountPack.put(conditionStatusKey, conditionStatus);

					String conditionReasonKey = "Condition" + conditionType + "Reason";
					tagCountPack.put(conditionReasonKey, conditionReason);

					if (conditionMessage != null) {
						String conditionMessageKey = "Condition" + conditionType + "Message";
						tagCountPack.put(conditionMessageKey, conditionMessage);
					}
				}
			}

			// Looked up by pod name only. Unlike the container pass, the parent lookup here is not
			// skipped for an empty namespace.
			String replicasetName = KubeMasterClient.getInstance().getReplicasetByPod(podname);
			if (StringUtil.isNotEmpty(replicasetName)) {
				int replicasetHash = HashUtil.hash(replicasetName);
				tagCountPack.putTag("replicaSetHash", replicasetHash);
				tagCountPack.putTag("replicasetName", replicasetName);

				try {
					KubeMasterClient.getInstance().getParentByReplicaset(ns, replicasetName, new H2<String, String>() {
						@Override
						public void process(String kind, String name) throws Exception {
							tagCountPack.putTag(StringUtil.lowerFirst(kind), name);
							tagCountPack.putTag(StringUtil.upperFirst(kind), name);
						}
					});
				} catch (Exception e) {
					ExceptionUtil.printStackTrace(e);
				}
			}

			String ownerKind = podDesc.getOwnerKind();
			String ownerName = podDesc.getOwnerName();

			if (ownerName != null && ownerKind != null && ownerKind.equalsIgnoreCase("job")) {
				tagCountPack.putTag("Job", ownerName);
				try {
					KubeMasterClient.getInstance().getParentByJob(ns, ownerName, new H1<String>() {
						@Override
						public void process(String parentName) throws Exception {
							tagCountPack.putTag("CronJob", parentName);
						}
					});
				} catch (Exception e) {
					ExceptionUtil.printStackTrace(e);
				}
			}

			// The pod name is written as both name and podName.
			tagCountPack.putTag("name", podname);
			tagCountPack.putTag("podName", podname);
			tagCountPack.putTag("microOid", podDesc.getMicroOid());
			tagCountPack.putTag("namespace", ns);
			tagCountPack.putTag("valvadex_project", podDesc.getNamespace());

			// The pod description's own tags and fields are copied in after the tags set above.
			if (podDesc.getTags() != null) {
				tagCountPack.tags.putAll(podDesc.getTags());
			}

			if (podDesc.getFields() != null) {
				tagCountPack.fields.putAll(podDesc.getFields());
			}

			// Runs before enrichment and before any metric field is added. At this point the pack
			// holds only the status, owner and description data.
			tagCountPack.captureLegacyBundle();
			// Applies the container specs collected in process for this pod, matched by uid,
			// namespace and name.
			podContainerEnrichment.apply(podDesc.getPodUid(), ns, podname, tagCountPack);

			// Plain per-pod totals used as denominators for the percentage fields. They are kept
			// apart from the aggregated fields map.
			long cpuRequest = 0;
			long memoryRequest = 0;
			float cpuQuotaPercent = 0;
			long memoryLimit = 0;
			// Pod-level PSI: per-metric maximum across the pod's containers.
			// Pods without any PSI metrics emit nothing.
			MapValue podPsi = new MapValue();

			// Pod-level swap: sum of memorySwap across containers, emitted as
			// `mem_swap` whenever any container in the pod reported swap.
			boolean podSwapSeen = false;
			// Summed only from containers whose metrics contain memorySwap.
			long    podSwap = 0L;

			// Every container id of the pod adds to each aggregate key. A pod with no container
			// ids ends up with an empty fields map.
			for (String containerid : containerids.toArray()) {
				// Must run for every container so the pod keeps the largest value of each PSI
				// metric.
				mergePodPsiMax(podPsi, containerid);

				// memorySwap is read by name from the container's metrics map.
				MapValue conMetrics = CAdvisorHelper.getInstance().internContainerMetrics(containerid);
				// Containers without memorySwap add nothing and leave podSwapSeen unchanged.
				if (conMetrics.containsKey("memorySwap")) {
					podSwapSeen = true;
					podSwap += conMetrics.getLong("memorySwap");
				}

				// Each intern call adds this container's value to the pod's running sum for that
				// key.
				fields.intern("cpu_throttledperiods").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "throttled_periods"));
				fields.intern("cpu_throttledtime").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "throttled_time"));
				fields.intern("cpu_total").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpu"));
				fields.intern("cpu_user").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "user"));
				fields.intern("cpu_sys").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "sys"));
				fields.intern("cpu_quota_percent").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpuQuotaPercent"));
				fields.intern("con_cpu_limit_total").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "cpuQuota"));
				fields.intern("con_mem_alloc_fail_total_count").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "failcnt"));
				fields.intern("con_ready_cnt").add(CAdvisorHelper.getInstance().getPerfIntContainerId(containerid, "ready"));

				cpuRequest += CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "cpuRequest");
				memoryRequest += CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryRequest");
				cpuQuotaPercent += CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpuQuotaPercent");
				// The memory limit comes from the "limit" metric, the same one containerPerf sends
				// as mem_limit.
				memoryLimit += CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "limit");

				fields.intern("cpu_request").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpuRequest"));

				fields.intern("memory_request").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "memoryRequest"));

				long mem_usage = CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memory");
				fields.intern("mem_usage").add(mem_usage);

				long mem_rss = CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryTotalRss");
				fields.intern("mem_totalrss").add(mem_rss);

				fields.intern("mem_totalcache").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryTotalCache"));
				fields.intern("mem_totalpgfault").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryTotalPgfault"));
				fields.intern("mem_totalunevictable").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryTotalUnevictable"));

				fields.intern("mem_working_set").add(CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryWorkingSet"));

				//  read count
				fields.intern("blkio_riops").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "ioServicedRecursive.Read"));
				//  write count
				fields.intern("blkio_wiops").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "ioServicedRecursive.Write"));
				// read bytes
				fields.intern("blkio_rbps").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "ioServiceBytesRecursive.Read"));
				// write bytes
				fields.intern("blkio_wbps").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "ioServiceBytesRecursive.Write"));

				// read bytes
				fields.intern("network_rbps").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.rxBytes"));
				fields.intern("network_riops").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.rxPackets"));
				fields.intern("network_rerror").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.rxErrors"));
				fields.intern("network_rdropped").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.rxDropped"));

				// write bytes
				fields.intern("network_wbps").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.txBytes"));
				fields.intern("network_wiops").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.txPackets"));
				fields.intern("network_werror").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.txErrors"));
				fields.intern("network_wdropped").add(CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.txDropped"));
			}

			// Turns each aggregate into a Value. The derived CPU and memory fields appear only
			// when their base key exists, which needs at least one container.
			for (String key : fields.keyArray()) {
				Value fieldValue = fields.get(key).asValue();
				tagCountPack.put(key, fieldValue);

				if ("cpu_total".equals(key)) {
					float cpuTotalPerNode = ((FloatValue) fieldValue).value;

					// Example: cpu_total 12.5 on 8 cores gives 1000. With cpuRequest 500,
					// cpu_per_request is 1000 / 500 * 100 = 200, with no cap.
					float cpuTotalMillis = cpuTotalPerNode * cpuCoreCount * 10;
					tagCountPack.put("cpu_total_millis", cpuTotalMillis);
					tagCountPack.put("cpu_total_milli", cpuTotalMillis);
					float cpuPerRequest = 0 < cpuRequest ? cpuTotalMillis / cpuRequest * 100 : 0;
					tagCountPack.put("cpu_per_request", cpuPerRequest);
					// Uses the raw cpu_total and not the millicore value, and is capped at 100.
					// Totals of 30 and 60 give 50, while 90 and 60 give 150, which is capped to
					// 100.
					float cpuPerLimit = 0 < cpuQuotaPercent ? cpuTotalPerNode / cpuQuotaPercent * 100 : 0;
					cpuPerLimit = Math.min(100, cpuPerLimit);
					tagCountPack.put("cpu_per_limit", cpuPerLimit);
				}

				if ("mem_working_set".equals(key)) {
					long mem_working_set = ((LongValue) fieldValue).value;
					// Example: a working set of 256 against memoryLimit 512 gives 50. A zero limit
					// or request gives 0.
					float memoryPerLimit = 0 < memoryLimit ? (float)mem_working_set / memoryLimit * 100 : 0;
					tagCountPack.put("memory_per_limit", memoryPerLimit);
					tagCountPack.put("memory_limit", memoryLimit);

					float memoryPerRequest = 0 < memoryRequest ? (float)mem_working_set / memoryRequest * 100 : 0;
					tagCountPack.put("memory_per_request", memoryPerRequest);
					tagCountPack.put("memory_request", memoryRequest);
				}
			}

			// Pods whose containers exposed no pod-level PSI keys get no PSI fields.
			if (!podPsi.isEmpty()) {
				tagCountPack.fields.putAll(podPsi);
			}

			// Emit pod-rollup swap whenever at least one container reported it;
			// 0 still means "present, no swap in effect". Absence means no
			// container in the pod exposed the field.
			if (podSwapSeen) {
				tagCountPack.put("mem_swap", podSwap);
			}

			// GPU counts here come from the pod spec's resource requests and limits, not from
			// cAdvisor metrics.
			V1PodSpec gpuPodSpec = podDesc.getPodSpec();
			if (gpuPodSpec != null && gpuPodSpec.getContainers() != null) {
				LinkedHashMap<String, Long> gpuRequestByType = new LinkedHashMap<String, Long>();
				LinkedHashMap<String, Long> gpuLimitByType   = new LinkedHashMap<String, Long>();
				for (V1Container gpuContainer : gpuPodSpec.getContainers()) {
					if (gpuContainer.getResources() == null) {
						continue;
					}
					accumulateGpuByType(gpuContainer.getResources().getRequests(), gpuRequestByType);
					accumulateGpuByType(gpuContainer.getResources().getLimits(),   gpuLimitByType);
				}
				putGpuFields(tagCountPack, gpuRequestByType, "gpu_request_types", "gpu_request_counts");
				putGpuFields(tagCountPack, gpuLimitByType,   "gpu_limit_types",   "gpu_limit_counts");
			}

			// Each pod is sent separately, so an exception for one pod is logged and the remaining
			// pods are still processed.
			try {
				consumer.process(tagCountPack);
			} catch (Exception e) {
				Logger.println(getClass(), e);
			}
		}
	}

	/**
	 * Keeps only nvidia.com/gpu and nvidia.com/mig-* resources and sums them per resource name
	 * across the containers. One container with nvidia.com/gpu 1 and another with 2 give
	 * nvidia.com/gpu=3. longValue drops any fraction of the quantity. The LinkedHashMap keeps
	 * first-seen order.
	 */
	private void accumulateGpuByType(Map<String, Quantity> resources, LinkedHashMap<String, Long> acc) {
		if (resources == null) return;
		for (String resKey : resources.keySet()) {
			if (!resKey.equals("nvidia.com/gpu") && !resKey.startsWith("nvidia.com/mig-")) {
				continue;
			}
			long v = resources.get(resKey).getNumber().longValue();
			Long prev = acc.get(resKey);
			acc.put(resKey, (prev == null ? 0L : prev) + v);
		}
	}

	/**
	 * Writes two index-aligned lists, so types[i] goes with counts[i]. An empty accumulator writes
	 * neither key.
	 */
	private void putGpuFields(TagCountPack pack, LinkedHashMap<String, Long> acc,
			String typeListKey, String countListKey) {
		if (acc.isEmpty()) return;
		ListValue types = new ListValue();
		ListValue counts = new ListValue();
		for (String resKey : acc.keySet()) {
			types.add(resKey);
			counts.add(acc.get(resKey).longValue());
		}
		pack.put(typeListKey, types);
		pack.put(countListKey, counts);
	}

	/**
	 * Copies one container's cAdvisor values into its pack. The millicore fields are the raw value
	 * times cores times 10, so cpu 5 on 4 cores gives 200.
	 */
	private void containerPerf(String containerid, TagCountPack c, int cpuCoreCount) {

		c.put("cpu_throttledperiods", CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "throttled_periods"));
		c.put("cpu_throttledtime", CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "throttled_time"));
		c.put("cpu_total", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpu"));
		c.put("cpu_quota_percent", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpuQuotaPercent"));
		c.put("cpu_user", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "user"));
		c.put("cpu_sys", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "sys"));
		c.put("cpu_total_milli", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpu") * cpuCoreCount * 10);
		c.put("cpu_user_milli", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "user")*cpuCoreCount * 10);
		c.put("cpu_sys_milli", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "sys")*cpuCoreCount * 10);
		c.put("mem_failcnt", CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "failcnt"));
		long mem_limit = CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "limit");
		long mem_usage = CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memory");
		c.put("mem_limit", mem_limit);
		c.put("mem_maxusage", CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "maxUsage"));
		c.put("mem_usage", mem_usage);

		long mem_rss = CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryTotalRss");
		float mem_rsspercent = 0;
		// mem_totalrss_percent stays 0 when no positive limit is reported. An rss of 128 against a
		// limit of 512 gives 25.
		if (mem_limit > 0) {
			mem_rsspercent = (float) mem_rss/ mem_limit * 100;
		}
		c.put("mem_totalrss", mem_rss);
		c.put("mem_totalrss_percent", mem_rsspercent);

		long memoryTotalCache = CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryTotalCache");
		c.put("mem_totalcache", memoryTotalCache);

		c.put("mem_totalpgfault", CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryTotalPgfault"));
		c.put("mem_totalunevictable", CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryTotalUnevictable"));

		long inactiveFile = CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "inactiveFile");
		c.put("mem_inactivefile", inactiveFile);

		long mem_working_set = CAdvisorHelper.getInstance().getPerfLongContainerId(containerid, "memoryWorkingSet");
		float mem_working_set_percent = 0;
		if (mem_limit > 0) {
			mem_working_set_percent = (float) mem_working_set/ mem_limit * 100;
		}
		// mem percent 계산 기준: limit
		c.put("mem_working_set", mem_working_set);
		// mem_percent repeats the working set percentage, so both keys always carry the same
		// number.
		c.put("mem_working_set_percent", mem_working_set_percent);
		c.put("mem_percent", mem_working_set_percent);

		c.put("blkio_riops", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "ioServicedRecursive.Read"));
		c.put("blkio_wiops", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "ioServicedRecursive.Write"));
		c.put("blkio_rbps", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "ioServiceBytesRecursive.Read"));
		c.put("blkio_wbps", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "ioServiceBytesRecursive.Write"));

		c.put("network_rbps", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.rxBytes"));
		c.put("network_riops", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.rxPackets"));
		// drop
		c.put("network_rerror", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.rxErrors"));
		c.put("network_rdropped", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.rxDropped"));

		c.put("network_wbps", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.txBytes"));
		c.put("network_wiops", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.txPackets"));

		c.put("network_werror", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.txErrors"));
		c.put("network_wdropped", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "network.txDropped"));

		c.put("restart_count", CAdvisorHelper.getInstance().getPerfIntContainerId(containerid, "restartcnt"));

		c.put("cpu_quota", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpuQuota"));
		c.put("state", CAdvisorHelper.getInstance().getPerfCharContainerId(containerid, "state"));
		c.put("cpu_per_quota", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpuPerQuota"));
		c.put("cpu_per_request", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpuPerRequest"));
		c.put("mem_per_request", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "memoryPerRequest"));

		// These are node-wide values, so every container pack in a cycle carries the same node_cpu
		// and node_mem.
		c.put("node_cpu", CAdvisorHelper.getInstance().getPerfFloatNode("cpu_pct"));
		c.put("node_mem", CAdvisorHelper.getInstance().getPerfFloatNode("mem_pct"));

		c.put("cpu_request", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "cpuRequest"));
		c.put("mem_request", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "memoryRequest"));

		// ephemeral storage
		c.put("ephemeral_storage_request", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "ephemeralStorageRequest"));
		c.put("ephemeral_storage_limit", CAdvisorHelper.getInstance().getPerfFloatContainerId(containerid, "ephemeralStorageLimit"));

		// With the prefix "psi", the metric psiCpuSomeTotal is sent as psi_cpu_some_total.
		putPsiFields(c, containerid, "psi");

		// memory swap (container-level)
		MapValue conMetrics = CAdvisorHelper.getInstance().internContainerMetrics(containerid);
		// mem_swap is sent only when the container's metrics contain memorySwap. A missing field
		// means no key, not 0.
		if (conMetrics.containsKey("memorySwap")) {
			c.put("mem_swap", conMetrics.getLong("memorySwap"));
		}
	}

	// Pairs of (logical name, emit tag) for every PSI scalar the agent
	// publishes. Kept as one list so the per-container writer and the
	// pod-level merger don't drift out of sync.
	private static final String[][] PSI_KEYS = {
		{"CpuSomeTotal", "psi_cpu_some_total"},
		{"CpuFullTotal", "psi_cpu_full_total"},
		{"MemSomeTotal", "psi_mem_some_total"},
		{"MemFullTotal", "psi_mem_full_total"},
		{"IoSomeTotal",  "psi_io_some_total"},
		{"IoFullTotal",  "psi_io_full_total"},
	};

	/** Write all available PSI fields for one container into {@code pack}, prefixing the
	 *  logical name with {@code cachePrefix}. Skips any the container metrics do not
	 *  contain. */
	private void putPsiFields(TagCountPack pack, String containerid, String cachePrefix) {
		// Example: for the entry {"CpuSomeTotal", "psi_cpu_some_total"} with the prefix "psi", the
		// lookup key is psiCpuSomeTotal.
		MapValue metrics = CAdvisorHelper.getInstance().internContainerMetrics(containerid);
		for (String[] key : PSI_KEYS) {
			if (metrics.containsKey(cachePrefix + key[0])) {
				pack.put(key[1], metrics.getLong(cachePrefix + key[0]));
			}
		}
	}

	/** Fold the per-container PSI fields for one container into the pod-level
	 *  accumulator {@code acc} using the per-metric MAX rule. */
	private void mergePodPsiMax(MapValue acc, String containerid) {
		// Reads keys with the fixed prefix "podPsi", not the prefix used per container. The first
		// value seen is stored as it is, and later containers replace it only when larger. Values
		// of 10 and 40 leave 40.
		MapValue metrics = CAdvisorHelper.getInstance().internContainerMetrics(containerid);
		for (String[] key : PSI_KEYS) {
			String cacheKey = "podPsi" + key[0];
			if (metrics.containsKey(cacheKey)) {
				long v = metrics.getLong(cacheKey);
				if (!acc.containsKey(key[1]) || v > acc.getLong(key[1])) {
					acc.put(key[1], v);
				}
			}
		}
	}
}
