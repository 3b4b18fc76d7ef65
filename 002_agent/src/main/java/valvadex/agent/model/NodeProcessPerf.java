package valvadex.agent.model;

/**
 * One process of the node as read from /proc/&lt;pid&gt;.
 */
public class NodeProcessPerf {
    public String pid;
    public String ppid;
    /** Short name from /proc/&lt;pid&gt;/stat. */
    public String name;
    /** Command line with arguments; the name in brackets for kernel threads. */
    public String cmd1;
    public char state;
    public int threads;
    /** Resident memory in bytes. */
    public long rss;
    /** Percent of the whole node's CPU since the previous listing; 0 on the first. */
    public float cpu;
}
