package valvadex.agent.model;

/**
 * Pressure stall information of one cgroup (or of the node). Each group is null when its file is
 * absent.
 */
public class PressureStats {
    public PressureValues cpu;
    public PressureValues memory;
    public PressureValues io;
}
