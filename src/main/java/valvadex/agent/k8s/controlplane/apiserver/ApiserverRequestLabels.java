package valvadex.agent.k8s.controlplane.apiserver;

import valvadex.agent.k8s.controlplane.InstanceRow;

/**
 * The labels shared by the apiserver request series (total and duration histogram rows).
 */
public abstract class ApiserverRequestLabels extends InstanceRow {
    private String component;
    private String dryRun;
    private String group;
    private String resource;
    private String scope;
    private String subresource;
    private String verb;
    private String version;

    public String getComponent() {
        return component;
    }

    public String getDryRun() {
        return dryRun;
    }

    public String getGroup() {
        return group;
    }

    public String getResource() {
        return resource;
    }

    public String getScope() {
        return scope;
    }

    public String getSubresource() {
        return subresource;
    }

    public String getVerb() {
        return verb;
    }

    public String getVersion() {
        return version;
    }
}
