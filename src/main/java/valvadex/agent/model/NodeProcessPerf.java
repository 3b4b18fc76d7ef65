package valvadex.agent.model;

/**
 * One process of the node as read from /proc/&lt;pid&gt;.
 */
public class NodeProcessPerf {
    public String pid;
    /** Command line with arguments; the short name in brackets for kernel threads. */
    public String cmd1;
}
