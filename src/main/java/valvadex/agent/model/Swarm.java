package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * SystemInfo's "Swarm" object. None of its keys is read, so all are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Swarm {
}
