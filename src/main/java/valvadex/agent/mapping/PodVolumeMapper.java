/*
 * Keeps in-memory volume information for pods and their containers, keyed by pod uid and by
 * container id. mapVolumeToPodAndContainer records each volume of a pod with its type, claim name
 * and host path. It then records each collectible container's mounts, using the pod's volumes to
 * label them with a type and claim. A third map from pod uid to container ids lets a later rebuild
 * or removeMappingForDeletedPod find the container entries that belong to a pod. All three maps
 * are static and shared by every caller.
 */
package valvadex.agent.mapping;

import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1Volume;
import io.kubernetes.client.openapi.models.V1VolumeMount;

import java.util.HashMap;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.model.ContainerVolumeMappingEntity;
import valvadex.agent.model.PodVolumeMappingEntity;
import valvadex.kube.PodContainers;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.StringKeyLinkedMap;

/**
 * Pod and container volume mapping
 */
public class PodVolumeMapper {
   
    // Key = podUid, Value = PodVolumeMappingEntity 객체
    private static final StringKeyLinkedMap<PodVolumeMappingEntity> podVolumeMappingStringKeyLinkedMap = new StringKeyLinkedMap<PodVolumeMappingEntity>() {
        @Override
        protected PodVolumeMappingEntity create(String podUid) {
            return new PodVolumeMappingEntity();
        }  
    };

    // Key = containerId, Value = ContainerVolumeMappingEntity 객체
    private static final StringKeyLinkedMap<ContainerVolumeMappingEntity> containerVolumeMappingStringKeyLinkedMap = new StringKeyLinkedMap<ContainerVolumeMappingEntity>() {
        @Override
        protected ContainerVolumeMappingEntity create(String containerId) {
            return new ContainerVolumeMappingEntity();
        }
    };

    /**
     * Returns the live shared map rather than a snapshot, so callers see later updates and any
     * change they make affects the stored state.
     */
    public static StringKeyLinkedMap<PodVolumeMappingEntity> getAllPodVolumeMapping() { 
        return podVolumeMappingStringKeyLinkedMap; 
    }

    /**
     * Returns the live shared container map, with the same sharing as the pod map.
     */
    public static StringKeyLinkedMap<ContainerVolumeMappingEntity> getAllContainerVolumeMapping() { 
        return containerVolumeMappingStringKeyLinkedMap; 
    }

    // Reverse lookup map: podUid -> ids of the pod's collectible containers
    // that have volume mounts. Maintained in mapVolumeToPodAndContainer.
    private static final java.util.HashMap<String, ListValue> podContainerLookup = new java.util.HashMap<>();

    /**
     * Rebuilds the pod's volume entry, its containers' mount entries and the reverse index,
     * replacing the pod's earlier entries. Metadata must be present; only spec and status
     * are null-checked.
     */
    public static void mapVolumeToPodAndContainer(V1Pod pod) { 
        // A pod missing its spec or status leaves every map unchanged.
        if (pod == null || pod.getSpec() == null  || pod.getStatus() == null) return;

        String podUid = pod.getMetadata().getUid();
        String podName = pod.getMetadata().getName();
        String namespace = pod.getMetadata().getNamespace(); 

        List<V1Volume> volumes = pod.getSpec().getVolumes(); // 해당 Pod의 volumes 
        // When the spec has no volume list, the method returns before any map is written. The
        // pod's earlier entries and container entries then stay as they were.
        if(volumes == null) return;

            
        // Built only for this call. Step 2 uses them to label each mount by the volume it names,
        // and only PVC volumes get a claim entry.
        MapValue volumeNameClaimLookup = new MapValue();
        MapValue volumeNameTypeLookup = new MapValue();

        // These four lists run in parallel and get exactly one element per volume. For example,
        // volumes data (PVC claim db) and cfg (ConfigMap) give names [data, cfg], types
        // [PersistentVolumeClaim, ConfigMap], claims [db, ""] and host paths ["", ""].
        ListValue volumeNameList = new ListValue();
        ListValue volumeTypeList = new ListValue();
        ListValue volumeClaimNameList = new ListValue();
        ListValue volumeHostPathList = new ListValue();

        PodVolumeMappingEntity podVolumeMappingEntity = new PodVolumeMappingEntity();
 
        // 1단계: Pod Volume 매핑 생성
        for (V1Volume volume : volumes) {
            String volumeName = volume.getName();
            volumeNameList.add(volumeName);

            // The first matching source in this chain decides the type, in the order PVC,
            // ConfigMap, Secret, HostPath, Projected, EmptyDir. A volume that matches none of
            // these is recorded as Unknown.
            if (volume.getPersistentVolumeClaim() != null) { // volume 정보가 PVC인 경우에만

                volumeTypeList.add("PersistentVolumeClaim");
                volumeNameTypeLookup.put(volumeName, "PersistentVolumeClaim");

                String claimName = volume.getPersistentVolumeClaim().getClaimName(); // PVC volume인 경우만 claimName이 있음
                volumeClaimNameList.add(volume.getPersistentVolumeClaim().getClaimName());
                volumeNameClaimLookup.put(volumeName, claimName);

                // An empty string keeps the host-path list aligned with the other lists for
                // volumes that are not HostPath.
                volumeHostPathList.add("");
            }
            else if(volume.getConfigMap() != null){
                volumeTypeList.add("ConfigMap");
                volumeNameTypeLookup.put(volumeName, "ConfigMap");
                volumeClaimNameList.add("");
                volumeHostPathList.add("");

            }
            else if(volume.getSecret() != null){
                volumeTypeList.add("Secret");
                volumeNameTypeLookup.put(volumeName, "Secret");
                volumeClaimNameList.add("");
                volumeHostPathList.add("");

            }
            else if(volume.getHostPath() != null){
                volumeTypeList.add("HostPath");
                volumeNameTypeLookup.put(volumeName, "HostPath");
                volumeClaimNameList.add("");
                // Only HostPath volumes put a real value in this list.
                volumeHostPathList.add(volume.getHostPath().getPath());

            }
            else if(volume.getProjected() != null){
                volumeTypeList.add("Projected");
                volumeNameTypeLookup.put(volumeName, "Projected");
                volumeClaimNameList.add("");
                volumeHostPathList.add("");

            }
            else if(volume.getEmptyDir() != null){
                volumeNameTypeLookup.put(volumeName, "EmptyDir");
                volumeTypeList.add("EmptyDir");
                volumeClaimNameList.add("");
                volumeHostPathList.add("");

            }
            else{
                volumeTypeList.add("Unknown");
                volumeNameTypeLookup.put(volumeName, "Unknown");
                volumeClaimNameList.add("");
                volumeHostPathList.add("");
            } 
        }
 
        podVolumeMappingEntity.setPodUid(podUid);
        podVolumeMappingEntity.setPodName(podName);
        podVolumeMappingEntity.setNamespace(namespace);
        podVolumeMappingEntity.setVolumeNameList(volumeNameList);
        podVolumeMappingEntity.setVolumeTypeList(volumeTypeList);
        podVolumeMappingEntity.setVolumeClaimNameList(volumeClaimNameList);
        podVolumeMappingEntity.setVolumeHostPathList(volumeHostPathList);

        // Replaces any earlier entry for the same pod uid, so each rebuild overwrites the previous
        // one instead of merging with it.
        podVolumeMappingStringKeyLinkedMap.put(podUid, podVolumeMappingEntity);

        // 2단계: Container Volume 매핑 생성
        // The pod's earlier container entries go first, so an id that changed, as after a
        // container restart, is not left behind.
        ListValue previousIds = podContainerLookup.get(podUid);
        // This step runs only after the volume loop has finished, because the lookups built there
        // are needed to label the mounts.
        if (previousIds != null) {
            for (String cid : previousIds.toStringArray()) {
                containerVolumeMappingStringKeyLinkedMap.remove(cid);
            }
        }
        ListValue containerIdList = new ListValue();

        // Each entry pairs a container spec with its runtime id. The id can be null, and the check
        // below handles that case.
        for (PodContainers.Entry entry : PodContainers.collectible(pod)) {
            V1Container v1container = entry.spec;

            List<V1VolumeMount> volumeMounts = v1container.getVolumeMounts();
            String containerName = v1container.getName();
            String containerId = entry.id;

            // A container with no mounts or no id gets no entry and is left out of the reverse
            // index, so removal later never looks for it.
            if (volumeMounts != null && containerId != null) {

                ContainerVolumeMappingEntity containerVolumeMappingEntity = new ContainerVolumeMappingEntity();
                containerVolumeMappingEntity.setContainerId(containerId);
                containerVolumeMappingEntity.setContainerName(containerName);
                containerVolumeMappingEntity.setNamespace(namespace);
                containerVolumeMappingEntity.setPodUid(podUid);
                containerVolumeMappingEntity.setPodName(podName);
                ListValue volumeMountNameList = new ListValue();
                ListValue volumeMountPathList = new ListValue();
                ListValue volumeMountSubPathList = new ListValue();
                ListValue volumeMountIsReadOnly = new ListValue();
                ListValue volumeMountClaimNameList = new ListValue();
                ListValue volumeMountTypeList = new ListValue();

                for (V1VolumeMount volumeMount : volumeMounts) {
                    volumeMountTypeList.add(volumeNameTypeLookup.get(volumeMount.getName()));
                    volumeMountNameList.add(volumeMount.getName());
                    volumeMountPathList.add(volumeMount.getMountPath());
                    // A missing subPath is stored as "" so that this list stays the same length as
                    // the other mount lists.
                    volumeMountSubPathList.add(volumeMount.getSubPath()!=null ? volumeMount.getSubPath() : "");
                    // A null readOnly counts as false, and the value is stored as the text "true"
                    // or "false".
                    volumeMountIsReadOnly.add(Boolean.toString(volumeMount.getReadOnly() != null && volumeMount.getReadOnly()));

                    // Only mounts of PVC volumes get a claim name, and every other mount gets "",
                    // so the claim list stays aligned with the mount names.
                    if (volumeNameClaimLookup.containsKey(volumeMount.getName())) {
                        volumeMountClaimNameList.add(volumeNameClaimLookup.get(volumeMount.getName()));
                    } else {
                        volumeMountClaimNameList.add("");
                    }
                }

                containerVolumeMappingEntity.setVolumeMountTypeList(volumeMountTypeList);
                containerVolumeMappingEntity.setVolumeMountNameList(volumeMountNameList);
                containerVolumeMappingEntity.setVolumeMountPathList(volumeMountPathList);
                containerVolumeMappingEntity.setVolumeMountSubPathList(volumeMountSubPathList);
                containerVolumeMappingEntity.setVolumeMountIsReadOnly(volumeMountIsReadOnly);
                containerVolumeMappingEntity.setVolumeMountClaimNameList(volumeMountClaimNameList);

                // Keyed by container id, so a container that appears again overwrites its earlier
                // entry.
                containerVolumeMappingStringKeyLinkedMap.put(containerId, containerVolumeMappingEntity);
                // Only ids that actually received an entry are recorded, which keeps the reverse
                // index matching the container map.
                containerIdList.add(containerId);
            }
        }

        // Rebuild reverse index for this pod (replaces previous entry).
        podContainerLookup.put(podUid, containerIdList);
    }


    /**
     * Removes the pod's volume entry and then, through the reverse index, the entries of its
     * containers.
     */
    public static void removeMappingForDeletedPod(String podUid) { 
        if (podUid == null || podUid.isEmpty()) {
            if(Configure.getInstance().debug) 
                Logger.println("Pod UID is null or empty. No mapping to remove.");
            return;
        }

        // Container entries and the reverse-index entry are removed only when a pod entry existed.
        // For an unknown uid, neither map is touched.
        PodVolumeMappingEntity removed = podVolumeMappingStringKeyLinkedMap.remove(podUid); 
        if(removed != null) {
            if(Configure.getInstance().debug) 
                Logger.println("PodPvcMapping removed for  "+podUid +": "+ removed.toString());

            // Lookup via reverse index: podUid -> container ids.
            ListValue containerIdList = podContainerLookup.remove(podUid);
            // Null when the pod was stored without a reverse-index entry, in which case no
            // container entries are removed.
            if (containerIdList != null) {
                String[] ids = containerIdList.toStringArray();
                for (String cid : ids) {
                    containerVolumeMappingStringKeyLinkedMap.remove(cid);
                    if (Configure.getInstance().debug) {
                        Logger.println("ContainerVolumeMapping removed for " + podUid + ": " + cid);
                    }
                }
            }
        }
        else if(Configure.getInstance().debug) 
            Logger.println("No PodPvcMapping found for Pod UID "+podUid);
    }

}
