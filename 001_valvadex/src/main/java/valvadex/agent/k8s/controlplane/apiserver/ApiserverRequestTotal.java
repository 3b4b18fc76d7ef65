package valvadex.agent.k8s.controlplane.apiserver;

/**
 * One row of /apiserver-request-total.
 */
public class ApiserverRequestTotal {
    private String code;
    private String component;
    private String dryRun;
    private String group;
    private String resource;
    private String scope;
    private String subresource;
    private String verb;
    private String version;
    private String instance;
    private double counter;

    public String getCode() {
        return code;
    }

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

    public String getInstance() {
        return instance;
    }

    public double getCounter() {
        return counter;
    }
}
