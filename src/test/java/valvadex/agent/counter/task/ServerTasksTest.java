/*
 * Exercises node collectors against a temporary folder set as the host path prefix, writing fake
 * proc files before each reading. GeneralTask wraps a collector with an interval given either as a
 * supplier or as a fixed number, and process returns a pack or null depending on the call time.
 * Configure is a shared singleton, so setUp saves its prefix and interval and tearDown restores
 * them after each test.
 */
package valvadex.agent.counter.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.agent.Configure;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.FloatValue;
import valvadex.lang.value.ListValue;

class ServerTasksTest {
	@TempDir
	Path root;
	private String oldPrefix;
	private int oldInterval;

	@BeforeEach
	void setUp() throws IOException {
		oldPrefix = Configure.getInstance().host_path_prefix;
		oldInterval = Configure.getInstance().collect_interval;
		Configure.getInstance().host_path_prefix = root.toString();
		// Files.writeString does not create parent folders, so the proc/1/net folder must exist
		// before net/dev or mounts can be written.
		Files.createDirectories(root.resolve("proc/1/net"));
	}

	@AfterEach
	void tearDown() {
		Configure.getInstance().host_path_prefix = oldPrefix;
		Configure.getInstance().collect_interval = oldInterval;
	}

	private void write(String path, String text) throws IOException {
		Files.writeString(root.resolve(path), text);
	}

	/**
	 * Reads a field as FloatValue; the cast throws if the pack stored another type under that key.
	 */
	private static float f(TagCountPack p, String key) {
		return ((FloatValue) p.fields.get(key)).value;
	}

	private static String list(TagCountPack p, String key) {
		return Arrays.toString(((ListValue) p.fields.get(key)).toStringArray());
	}

	@Test
	void cpuAndMemoryOncePerIntervalBoundaryFromTheLastReading() throws Exception {
		write("proc/stat", "cpu  100 0 100 700 100 0 0 0 0 0\ncpu0 50 0 50 350 50 0 0 0 0 0\ncpu1 50 0 50 350 50 0 0 0 0 0\nintr 1 2\n");
		write("proc/meminfo", "MemTotal:       1000 kB\nMemFree:         100 kB\nMemAvailable:    250 kB\nBuffers:          50 kB\nCached:          100 kB\nSwapTotal:       200 kB\nSwapFree:        150 kB\nHugePages_Total:       0\n");
		Configure conf = Configure.getInstance();
		conf.collect_interval = 5000;
		// The lambda reads conf.collect_interval on each call, so the 5000 set above is the
		// interval in force.
		GeneralTask task = new GeneralTask(new NodeCpuMemInfo(), () -> conf.collect_interval);

		TagCountPack first = (TagCountPack) task.process(10_000);
		assertEquals("node_cpu_mem", first.category);
		assertEquals(10_000, first.time);
		// cpu_core counts the per-core cpuN lines, which is two here.
		assertEquals(2, first.fields.getLong("cpu_core"));
		assertEquals(20f, f(first, "cpu_total"), 0.001f); // since boot: 200 of 1000 busy
		// mem_used = MemTotal - MemAvailable = 1000 - 250 = 750 kB, sent as bytes, and mem_pct =
		// 750 / 1000 = 75.
		assertEquals(750 * 1024, first.fields.getLong("mem_used"));
		assertEquals(75f, f(first, "mem_pct"), 0.001f);
		// 14999 is still before the next boundary at 15000, so no pack is returned.
		assertNull(task.process(14_999));

		// Deltas from the first reading: user 300, system 100, idle 300, iowait 0, for a total of
		// 700. The cpu0 line changes too but doesn't affect cpu_total.
		write("proc/stat", "cpu  400 0 200 1000 100 0 0 0 0 0\ncpu0 1 0 1 1 1 0 0 0 0 0\n");
		TagCountPack second = (TagCountPack) task.process(15_000);
		assertEquals(57.14f, f(second, "cpu_total"), 0.01f); // 400 of 700 busy since the last run
		// 19000 is before the 20000 boundary.
		assertNull(task.process(19_000));
	}

	@Test
	void networkExHasOneAlignedRowPerInterfaceOnAFixedInterval() throws Exception {
		write("proc/1/net/dev", "  eth0: 100 1 0 0 0 0 0 0 100 1 0 0 0 0 0 0\n    lo: 1 1 0 0 0 0 0 0 1 1 0 0 0 0 0 0\n  eth1: 10 1 0 0 0 0 0 0 10 1 7 0 0 0 0 0\n");
		Configure.getInstance().collect_interval = 60_000; // not read by a fixed interval
		GeneralTask task = new GeneralTask(new NodeNetworkInfoEx(), 2000L);
		// The first reading only stores counters; its result isn't checked.
		task.process(1000);
		assertNull(task.process(1999));
		write("proc/1/net/dev", "  eth0: 100 1 0 0 0 0 0 0 100 1 0 0 0 0 0 0\n  eth1: 1010 3 0 0 0 0 0 0 10 1 7 0 0 0 0 0\n");
		TagCountPack p = (TagCountPack) task.process(3000);
		assertEquals("node_network_ex", p.category);
		assertEquals("[eth0, eth1]", list(p, "interface"));
		// The rates are bits per second: eth1 received 1010 - 10 = 1000 bytes between 1000 and
		// 3000, and 1000 * 8 / 2 = 4000.
		assertEquals("[0.0, 4000.0]", list(p, "network_rbps")); // 1000 bytes in 2 s
		// eth1's transmit error column is 7 in both readings, yet 7 is reported, so werror is the
		// raw count rather than a delta.
		assertEquals("[0, 7]", list(p, "network_werror"));
	}

	@Test
	void diskCountsEachMountedDeviceOnceAndWholeDisksOnly() throws Exception {
		// The mounts are sda1 at two mount points, tmpfs, and sdb1 at a path with an escaped space
		// that doesn't exist under root.
		write("proc/1/mounts", "/dev/sda1 / ext4 rw 0 0\n/dev/sda1 /var/lib/kubelet ext4 rw 0 0\ntmpfs /run tmpfs rw 0 0\n/dev/sdb1 /not\\040here ext4 rw 0 0\n");
		write("proc/diskstats", "   8       0 sda 10 0 100 0 20 0 200 0 0 0 0\n   8       1 sda1 10 0 100 0 20 0 200 0 0 0 0\n"
				+ "   7       0 loop0 5 0 50 0 0 0 0 0 0 0 0\n 259       0 nvme0n1 1 0 8 0 2 0 16 0 0 0 0\n 259       1 nvme0n1p1 1 0 8 0 2 0 16 0 0 0 0\n");
		NodeDiskInfo disk = new NodeDiskInfo();
		TagCountPack p = (TagCountPack) disk.process(1000);
		// disk_total matches the temp folder's file store counted once, even though sda1 is
		// mounted twice.
		assertEquals(Files.getFileStore(root).getTotalSpace(), p.fields.getLong("disk_total"));
		// The first reading has no earlier counters, so the rates are zero.
		assertEquals(0f, f(p, "disk_riops"));

		write("proc/diskstats", "   8       0 sda 30 0 300 0 20 0 200 0 0 0 0\n   8       1 sda1 30 0 300 0 20 0 200 0 0 0 0\n"
				+ "   7       0 loop0 500 0 5000 0 0 0 0 0 0 0 0\n 259       0 nvme0n1 1 0 8 0 12 0 116 0 0 0 0\n");
		// Two seconds later, sda reads rise from 10 to 30, giving 20 / 2 = 10. Its sectors rise
		// from 100 to 300, giving 200 * 512 / 2 = 51200. nvme0n1 write sectors rise from 16 to
		// 116, giving 100 * 512 / 2 = 25600. sda1 and loop0 also changed, but their changes add
		// nothing.
		p = (TagCountPack) disk.process(3000);
		assertEquals(10f, f(p, "disk_riops"), 0.001f);
		assertEquals(51200f, f(p, "disk_rbps"), 0.001f);
		assertEquals(25600f, f(p, "disk_wbps"), 0.001f);
	}
}
