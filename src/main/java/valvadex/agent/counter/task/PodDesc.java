/*
 * Turns a Kubernetes V1Pod into a PodDesc holding identity, owner data, tags, internal fields,
 * container IDs and a display status. parse fills most of this state. It reads metadata, owner
 * references and transformed labels into a tag map, and puts age and restart count into podFields.
 * It derives a display status from the phase and container states, then hands the tag map to
 * setTags, which moves reserved keys such as phase into podFields. It also scans container specs
 * for a node-helper container and for environment-based flags. writeValvadexTokenToNode is
 * independent of parse and writes a token file on the host filesystem.
 */
package valvadex.agent.counter.task;

import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodStatus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.exception.ExceptionAlert;
import valvadex.kube.PodContainers;
import valvadex.lang.H2;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.HashUtil;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

public class PodDesc {
	public final static String REPLICA_SET = "replicaset";
	public final static String JOB = "job";
	
	/**
	 * Keys that setTags moves out of the tag map into podFields, so they are kept as fields rather
	 * than tags.
	 */
	private final static String[] reservedFields = { "phase" };
	/**
	 * Container IDs of the collectible containers, filled through put during parse.
	 */
	private StringSet containers = new StringSet();
	private int microOid;
	private int readyCount;

	private String namespace;
	private MapValue tags;
	/**
	 * Internal values such as age, RestartCount and phase; iterateTags never visits them.
	 */
	private MapValue podFields = new MapValue();
	private String displayStatus;
	private String name;
	private String reason;
	private String message;
	private String clientActualRuntime;
	private String cronJobName;
	private String replicaSetName;
	private String ownerKind;
	private String ownerUid;
	private String ownerName;
	private String podUid;
	//valvadex agent injection 유무
	private boolean isWriteValvadexTokenToNode;
	//valvadex apm injection 유무
	private boolean isValvadexAPMPod;
	
	private V1PodSpec podSpec;
	private V1PodStatus podStatus;

	public static PodDesc parse(V1Pod pod) {
		// Returns null rather than a partial object when metadata is absent.
		if (pod == null || pod.getMetadata() == null) {
			return null;
		}

		PodDesc podDesc = new PodDesc();
		V1ObjectMeta metadata = pod.getMetadata();			
		if(pod.getStatus() != null) {
			podDesc.reason = pod.getStatus().getReason();
			podDesc.message = pod.getStatus().getMessage();
		}
		if(pod.getSpec() != null) {
			podDesc.podSpec = pod.getSpec();
		}
		if(pod.getStatus() != null) {
			podDesc.podStatus = pod.getStatus();
		}
		podDesc.name = metadata.getName();
		podDesc.namespace = metadata.getNamespace();

		MapValue podMv = new MapValue();
		// With several owner references, the last one wins for ownerKind, ownerUid and ownerName,
		// while each reference adds its own tag. A replicaset owner, matched case-insensitively,
		// goes under replicaSetName; any other owner goes under its kind as written, e.g. "Job".
		if (pod.getMetadata().getOwnerReferences() != null) {			
			//owner related
			for (V1OwnerReference ownerRef : pod.getMetadata().getOwnerReferences()) {
				String ownerKind = ownerRef.getKind();
				String ownerUid = ownerRef.getUid();
				String ownerName = ownerRef.getName();
				
				podDesc.ownerKind = ownerKind;
				podDesc.ownerUid = ownerUid;
				podDesc.ownerName = ownerName;
				
				if (ownerKind.toLowerCase().equals(PodDesc.REPLICA_SET)) {
					podDesc.replicaSetName = ownerRef.getName();
					podMv.put("replicaSetName", ownerRef.getName());
				}else {
					podMv.put(ownerKind, ownerRef.getName());
				}
			
			}
		}
		Configure conf = Configure.getInstance();

		// labels
		if (null != metadata.getLabels()) {
			metadata.getLabels().forEach((k, v) -> {
				
				// Labels whose transformed key is null are dropped; the rest are stored under the
				// transformed key.
				String newKey = conf.getTransformedKubeLabelKey(k);
				if (newKey != null) {				
					podMv.put(newKey, v);
				}
			});
		}
		
		if(pod.getMetadata().getCreationTimestamp() != null) {
			// for pod age
			Date currentTime = new Date();
			long currentTimeMillis = currentTime.getTime();
			// Creation time is read in whole seconds, so age is only accurate to about a second; a
			// pod created 90 s ago gives roughly 90000.
			long creationTimeMillis = pod.getMetadata().getCreationTimestamp().toEpochSecond() * 1000;	        
	        long ageInMillis = currentTimeMillis - creationTimeMillis;
	        //This field isn't for displaying.
	        podDesc.podFields.put("age", ageInMillis);
		}
  
        if(pod.getStatus() != null) {
			V1PodStatus ps = pod.getStatus();
			// phase is tagged here but moved into podFields when setTags runs below.
			podMv.put("phase", ps.getPhase());
			podMv.put("qosClass", ps.getQosClass());
			
			OffsetDateTime startTime = ps.getStartTime();
			if(startTime != null) {
				podMv.put("startTime", ps.getStartTime().toInstant().toEpochMilli());
			}
			
			int restartCount = 0;
			int readyCount = 0;
			// Restart and ready counts come only from collectible containers, which are also the
			// ones whose IDs are recorded.
			List<PodContainers.Entry> collectible = PodContainers.collectible(pod);
			for (PodContainers.Entry entry : collectible) {
				V1ContainerStatus cs = entry.status;
				restartCount += cs.getRestartCount() == null ? 0 : cs.getRestartCount().intValue();
				if (Boolean.TRUE.equals(cs.getReady())) {
					readyCount++;
				}
				podDesc.put(entry.id);
			}
			podDesc.readyCount = readyCount;
			podDesc.podFields.put("RestartCount", restartCount); //for pod status
			
			// Starts from the phase and is overridden by the last container status with a
			// non-empty container ID that is waiting or terminated. For example, phase Running
			// with one container waiting for CrashLoopBackOff yields CrashLoopBackOff.
			String status = ps.getPhase();
			final boolean terminalPod = "Succeeded".equals(status) || "Failed".equals(status);
			boolean hasRegularStatusReason = false;
			if(ps.getContainerStatuses() != null) {
				for(V1ContainerStatus cs : ps.getContainerStatuses()) {
					if ((cs != null) && (!StringUtil.isEmpty(cs.getContainerID()))) {
						if (cs.getState() != null) {
							// waiting state
							if (cs.getState().getWaiting() != null) {
								status = cs.getState().getWaiting().getReason();
								hasRegularStatusReason = true;
								continue;
							}
		
							// terminated state
							if (cs.getState().getTerminated() != null) {
								status = cs.getState().getTerminated().getReason();
								hasRegularStatusReason = true;
								continue;
							}
						}
					}
				}
			}
			// For pods not Succeeded or Failed, native sidecar states are applied after the
			// regular ones and can override them. The exception is a sidecar terminated with
			// Completed, which is skipped once a regular container has supplied a reason.
			if (!terminalPod) {
				for (PodContainers.Entry entry : collectible) {
					if (!PodContainers.isNativeSidecar(entry.spec)) {
						continue;
					}
					V1ContainerStatus cs = entry.status;
					// waiting state
					if (cs.getState().getWaiting() != null) {
						status = cs.getState().getWaiting().getReason();
						continue;
					}
					// terminated state
					if (cs.getState().getTerminated() != null) {
						String sidecarReason = cs.getState().getTerminated().getReason();
						if (hasRegularStatusReason && "Completed".equals(sidecarReason)) {
							continue;
						}
						status = sidecarReason;
					}
				}
			}
	
			// A deletion timestamp overrides every reason found above.
			if(pod.getMetadata().getDeletionTimestamp() != null) {
				status = "Terminating";
			}
			podDesc.displayStatus = status;
			podMv.put("podIp", ps.getPodIP());
			// podIp and podHash are only tagged when a status exists, while podUid below is always
			// tagged.
			podMv.put("podHash", HashUtil.hash(podDesc.name));
		}        

		String podUid = pod.getMetadata().getUid();
		podMv.put("podUid", podUid);
		// setTags must run before setTag or iterateTags can use tags; it also moves phase out of
		// podMv.
		podDesc.setTags(podMv);
		podDesc.setUid(podUid);

		if(pod.getSpec() != null) {	
			//check if pod contains 'valvadex-node-helper' container.
			for(V1Container v1c : pod.getSpec().getContainers()) {
				// The node-helper runtime is only recorded for a matching container while none is
				// set yet, and the alert is raised at that moment.
				if(v1c.getName().equalsIgnoreCase("valvadex-node-helper")) {
					if(ValvadexNodeHelper.getClientInstallTargetContainerRuntime() == null) {
						ValvadexNodeHelper.setClientInstallTargetContainerRuntime(v1c);

						ExceptionAlert.getInstance().alert("CONTAINER_RUNTIME");
					}
				}				
				// Each container with an environment list overwrites both flags, so the last such
				// container decides. The APM flag is true when it defines POD_NAME. The token flag
				// is only set while the config switch is on and the container has
				// get_apm_container_id_using_valvadex=true, matched case-insensitively.
				if(v1c.getEnv() != null) {
					podDesc.setValvadexAPMPod(v1c.getEnv().stream().filter(env -> env.getName().equals("POD_NAME")).count() > 0);
					if(Configure.getInstance().get_apm_container_id_using_valvadex) {
						boolean isWriteValvadexTokenToNode = v1c.getEnv().stream().anyMatch(env -> "get_apm_container_id_using_valvadex".equalsIgnoreCase(env.getName()) && "true".equalsIgnoreCase(env.getValue()));
						podDesc.setValvadexTokenToNode(isWriteValvadexTokenToNode);
					}
				}
			
			}
		}

		return podDesc;
	}
	
	private void setUid(String podUid) {
		this.podUid = podUid;
	}
	
	public void put(String id) {
		containers.put(id);
	}

	/**
	 * Writes the token to /rootfs/valvadex/token only when that file does not exist yet, so an
	 * existing file is never overwritten. Failures are logged and never thrown. Directory and
	 * permission outcomes are logged only in debug mode.
	 */
	public void writeValvadexTokenToNode(String token) {
		boolean debug = Configure.getInstance().debug;
        String kubeAgentFilePath = "/rootfs/valvadex";
        File directory = new File(kubeAgentFilePath);
        // A failed mkdirs stops the write; an existing directory skips creation.
        if (!directory.exists()) {
            boolean created = directory.mkdirs();
            if (created) {

                if (debug) {
                    Logger.println("KubeInjectionDirectoryCreated", directory.getAbsolutePath());
                }
            } else {

                if (debug) {
                    Logger.println("KubeInjectionDirectoryCreateFailed", directory.getAbsolutePath());
                }
                return;
            }
        }

        if (directory.canWrite()) {
            File file = new File(directory, "token");
            try {
                // createNewFile only creates the file when absent, so content is written only into
                // a file this call created; a file left by a failed write still counts as existing
                // on later calls.
                boolean created = file.createNewFile();
                if (created) {
                    if (debug) {
                        Logger.println("KubeInjectionFileCreated", file.getAbsolutePath());
                    }


					try (FileWriter writer = new FileWriter(file)) {
                        writer.write(token);
                        writer.flush();
                        if (debug) {
                            Logger.println("KubeInjectionWriteSuccess", file.getAbsolutePath());
                        }
                    } catch (IOException e) {
                        Logger.println("KubeInjectionWriteFailed", file.getAbsolutePath() + "//error=" + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    if (debug) {
                        Logger.println("KubeInjectionFileAlreadyExists", file.getAbsolutePath());
                    }
                }
            } catch (IOException e) {
                Logger.println("KubeInjectionFileCreateError", file.getAbsolutePath() + "//error=" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            if (debug) {
                Logger.println("KubeInjection_WritePermissionDenied", kubeAgentFilePath);
            }
        }
    }

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("namespace:" + namespace + " name:" + name +" replicaSet" + replicaSetName + " tags:" + tags.toString() + " fields:" + podFields.toString() );		
		return sb.toString();
	}

	public String getName() {
		return name;
	}

	public V1PodSpec getPodSpec() {
		return podSpec;
	}
	
	public V1PodStatus getPodStatus() {
		return podStatus;
	}
	

	public String getReason() {
		return reason;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void putMicroOid(int micro_oid) {
		this.microOid = micro_oid;
	}

	public StringSet getContainerIds() {
		return this.containers;
	}

	public int getMicroOid() {
		return this.microOid;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String ns) {
		this.namespace = ns;
	}

	public MapValue getTags() {
		return tags;
	}

	public void setTags(MapValue podMv) {
		// populateField edits podMv in place and returns it, so tags is the very object the caller
		// passed.
		tags = populateField(podMv);
	}

	// Moves reserved keys out of the tags into the pod fields.
	private MapValue populateField(MapValue tags) {
		// A null map stays null, leaving tags unset.
		if (tags == null)
			return tags;

		for (String reservedField: reservedFields) {
			if (tags.containsKey(reservedField)) {
				Value v = tags.remove(reservedField);
				podFields.put(reservedField, v);
			}
		}

		return tags;
	}

	public MapValue getFields() {
		return this.podFields;
	}
	
	/**
	 * Does nothing while tags is unset; otherwise passes each key with its value as text, and any
	 * exception from the handler propagates.
	 */
	public void iterateTags(H2<String, String> h2) throws Exception {
		if (tags == null)
			return;
		for (String k : tags.keyArray()) {
			h2.process(k, tags.getText(k));
		}
	}

	/**
	 * Requires tags to have been set first, by parse or setTags.
	 */
	public void setTag(String k, String v) {
		tags.put(k, v);	
	}

	public String getReplicaSetName() {
		return replicaSetName;
	}
	
	public String getPodUid() {
		return podUid;
	}

	public String getOwnerUid() {
		return ownerUid;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public String getOwnerKind() {
		return ownerKind;
	}

	public String getDisplayStatus() {
		return displayStatus;
	}

	public int getReadyCount() {
		return readyCount;
	}

	
	/**
	 * False unless parse saw the config switch on and a matching env entry in the deciding
	 * container.
	 */
	public boolean getValvadexTokenToNode() {
		return this.isWriteValvadexTokenToNode;
	}
	
	private void setValvadexTokenToNode(boolean b) {
		this.isWriteValvadexTokenToNode = b;
	}

	public boolean getValvadexAPMPod() {
		return this.isValvadexAPMPod;
	}
	private void setValvadexAPMPod(boolean b) {
		this.isValvadexAPMPod = b;
	}
}
