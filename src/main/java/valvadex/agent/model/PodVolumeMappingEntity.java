/*
 * Holds one pod's identity (uid, name, namespace) and its volumes as four ListValues filled
 * through setters. Element i of each list describes the same volume, so whoever fills them must
 * append to all four in step and put "" where a field does not apply. toString shows all seven
 * fields, and "null" for any that were never set.
 */
package valvadex.agent.model;

import valvadex.lang.value.ListValue;

/**
 * The volumes of one pod. The four lists are index-aligned, one element per volume, "" where a
 * field does not apply.
 */
public class PodVolumeMappingEntity {
    private String podUid;
    private String podName;
    private String namespace;
    /**
     * Index i names the volume whose type, claim name and host path sit at index i of the other
     * three lists.
     */
    private ListValue volumeNameList;
    private ListValue volumeTypeList;
    private ListValue volumeClaimNameList;
    private ListValue volumeHostPathList;

    public String getPodUid() {
        return podUid;
    }

    public void setPodUid(String podUid) {
        this.podUid = podUid;
    }

    public String getPodName() {
        return podName;
    }

    public void setPodName(String podName) {
        this.podName = podName;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public ListValue getVolumeNameList() {
        return volumeNameList;
    }

    public void setVolumeNameList(ListValue volumeNameList) {
        this.volumeNameList = volumeNameList;
    }

    public ListValue getVolumeTypeList() {
        return volumeTypeList;
    }

    public void setVolumeTypeList(ListValue volumeTypeList) {
        this.volumeTypeList = volumeTypeList;
    }

    public void setVolumeClaimNameList(ListValue volumeClaimNameList) {
        this.volumeClaimNameList = volumeClaimNameList;
    }

    public void setVolumeHostPathList(ListValue volumeHostPathList) {
        this.volumeHostPathList = volumeHostPathList;
    }

    @Override
    public String toString() {
        // String concatenation prints a field that was never set as "null". The lists print
        // through ListValue's own toString.
        return "PodVolumeMappingEntity{podUid=" + podUid + ", podName=" + podName + ", namespace=" + namespace
                + ", volumeNames=" + volumeNameList + ", volumeTypes=" + volumeTypeList
                + ", claimNames=" + volumeClaimNameList + ", hostPaths=" + volumeHostPathList + "}";
    }
}
