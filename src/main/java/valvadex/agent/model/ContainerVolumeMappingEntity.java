/*
 * Holds one container's identity (id, name, namespace, pod uid and pod name) together with its
 * volume mount lists, all set through setters. The fields are private and have no getters, so
 * toString is the only method that reads them.
 */
package valvadex.agent.model;

import valvadex.lang.value.ListValue;

/**
 * The volume mounts of one container. The six lists are index-aligned, one element per mount.
 */
public class ContainerVolumeMappingEntity {
    private String containerId;
    private String containerName;
    private String namespace;
    private String podUid;
    private String podName;
    private ListValue volumeMountTypeList;
    private ListValue volumeMountNameList;
    private ListValue volumeMountPathList;
    private ListValue volumeMountSubPathList;
    /**
     * One flag per mount, at the same index as the mount's entry in the other lists.
     */
    private ListValue volumeMountIsReadOnly;
    private ListValue volumeMountClaimNameList;

    /**
     * Each setter stores the given reference as is, so later changes made through the caller's
     * object show here too.
     */
    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setPodUid(String podUid) {
        this.podUid = podUid;
    }

    public void setPodName(String podName) {
        this.podName = podName;
    }

    /**
     * No setter checks list lengths, so the caller must keep the six lists the same size and
     * order.
     */
    public void setVolumeMountTypeList(ListValue volumeMountTypeList) {
        this.volumeMountTypeList = volumeMountTypeList;
    }

    public void setVolumeMountNameList(ListValue volumeMountNameList) {
        this.volumeMountNameList = volumeMountNameList;
    }

    public void setVolumeMountPathList(ListValue volumeMountPathList) {
        this.volumeMountPathList = volumeMountPathList;
    }

    public void setVolumeMountSubPathList(ListValue volumeMountSubPathList) {
        this.volumeMountSubPathList = volumeMountSubPathList;
    }

    public void setVolumeMountIsReadOnly(ListValue volumeMountIsReadOnly) {
        this.volumeMountIsReadOnly = volumeMountIsReadOnly;
    }

    public void setVolumeMountClaimNameList(ListValue volumeMountClaimNameList) {
        this.volumeMountClaimNameList = volumeMountClaimNameList;
    }

    @Override
    public String toString() {
        // Lists print through ListValue's own toString, and any field never set prints as "null".
        return "ContainerVolumeMappingEntity{containerId=" + containerId + ", containerName=" + containerName
                + ", namespace=" + namespace + ", podUid=" + podUid + ", podName=" + podName
                + ", types=" + volumeMountTypeList + ", names=" + volumeMountNameList
                + ", paths=" + volumeMountPathList + ", subPaths=" + volumeMountSubPathList
                + ", readOnly=" + volumeMountIsReadOnly + ", claimNames=" + volumeMountClaimNameList + "}";
    }
}
