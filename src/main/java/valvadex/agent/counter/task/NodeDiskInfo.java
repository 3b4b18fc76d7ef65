package valvadex.agent.counter.task;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valvadex.agent.Configure;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.TagCountPack;

/**
 * Node disk space summed over the block-device mounts of /proc/1/mounts (the node's mount
 * namespace; each device once, sizes from statvfs), and disk I/O rates of the whole disks in
 * /proc/diskstats.
 */
public class NodeDiskInfo implements IGeneralProcesser {
	// reads, sectors read, writes, sectors written
	private long[] last = new long[4];
	private long lastTime;

	@Override
	public AbstractPack process(long timestamp) throws IOException {
		TagCountPack p = NodeProcFiles.pack("node_disk", timestamp);
		String prefix = Configure.getSysPrefix();
		long total = 0, used = 0, avail = 0;
		Set<String> devices = new HashSet<String>();
		for (String line : NodeProcFiles.read("/proc/1/mounts")) {
			String[] f = line.split(" ");
			if (!f[0].startsWith("/dev/") || !devices.add(f[0])) {
				continue;
			}
			FileStore fs;
			try {
				// /proc/mounts writes a space in a path as \040.
				fs = Files.getFileStore(Paths.get(prefix + f[1].replace("\\040", " ")));
			} catch (IOException e) {
				continue; // not reachable from here
			}
			total += fs.getTotalSpace();
			used += fs.getTotalSpace() - fs.getUnallocatedSpace();
			avail += fs.getUsableSpace();
		}
		p.put("disk_total", total);
		p.put("disk_used", used);
		p.put("disk_free", avail);
		// As df counts it: the space reserved for root is neither used nor available.
		if (used + avail > 0) {
			p.put("disk_pct", 100f * used / (used + avail));
		}

		long[] cur = new long[4];
		List<String> disks = new ArrayList<String>();
		for (String line : NodeProcFiles.read("/proc/diskstats")) {
			String[] f = line.trim().split("\\s+");
			String name = f[2];
			if (name.startsWith("loop") || name.startsWith("ram") || name.startsWith("dm-") || isPartition(disks, name)) {
				continue;
			}
			disks.add(name);
			cur[0] += Long.parseLong(f[3]);
			cur[1] += Long.parseLong(f[5]);
			cur[2] += Long.parseLong(f[7]);
			cur[3] += Long.parseLong(f[9]);
		}
		long millis = lastTime == 0 ? 0 : timestamp - lastTime;
		// Sectors in diskstats are always 512 bytes.
		p.put("disk_riops", NodeProcFiles.rate(cur[0], last[0], millis));
		p.put("disk_rbps", NodeProcFiles.rate(cur[1] * 512, last[1] * 512, millis));
		p.put("disk_wiops", NodeProcFiles.rate(cur[2], last[2], millis));
		p.put("disk_wbps", NodeProcFiles.rate(cur[3] * 512, last[3] * 512, millis));
		last = cur;
		lastTime = timestamp;
		return p;
	}

	// A partition (sda1, nvme0n1p1) is listed after its disk: the disk's name, an optional p, digits.
	private static boolean isPartition(List<String> disks, String name) {
		for (String d : disks) {
			if (name.startsWith(d) && name.substring(d.length()).matches("p?\\d+")) {
				return true;
			}
		}
		return false;
	}
}
