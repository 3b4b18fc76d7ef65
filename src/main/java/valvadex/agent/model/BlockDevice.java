package valvadex.agent.model;

/**
 * Block IO counters of one device, or the sum over a container's devices.
 */
public class BlockDevice {
    public Op read = new Op();
    public Op write = new Op();

    public static class Op {
        /** Number of operations. */
        public long ioServicedRecursive;
        public long ioServiceBytesRecursive;
    }

    void add(BlockDevice d) {
        read.ioServicedRecursive += d.read.ioServicedRecursive;
        read.ioServiceBytesRecursive += d.read.ioServiceBytesRecursive;
        write.ioServicedRecursive += d.write.ioServicedRecursive;
        write.ioServiceBytesRecursive += d.write.ioServiceBytesRecursive;
    }
}
