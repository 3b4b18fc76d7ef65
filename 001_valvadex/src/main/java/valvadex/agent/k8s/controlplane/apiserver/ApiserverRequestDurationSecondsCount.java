package valvadex.agent.k8s.controlplane.apiserver;

/**
 * One series' sample count; null when the helper has none.
 */
public class ApiserverRequestDurationSecondsCount {
    private String component;
    private String dryRun;
    private String group;
    private String resource;
    private String scope;
    private String subresource;
    private String verb;
    private String version;
    private String instance;
    private Long sampleCount;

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

    public Long getSampleCount() {
        return sampleCount;
    }
}
