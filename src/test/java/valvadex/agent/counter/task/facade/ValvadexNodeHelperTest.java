package valvadex.agent.counter.task.facade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1NodeStatus;
import io.kubernetes.client.openapi.models.V1NodeSystemInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValvadexNodeHelperTest {

    private static V1Node runtime(String version) {
        return new V1Node().status(new V1NodeStatus().nodeInfo(new V1NodeSystemInfo().containerRuntimeVersion(version)));
    }

    @Test
    void nodeFactsFromTheFilesAndNullNodesChangeNothing(@TempDir Path empty) throws Exception {
        Field prefix = ValvadexNodeHelper.class.getDeclaredField("prefix");
        prefix.setAccessible(true);
        Object oldPrefix = prefix.get(null);
        String oldRuntime = ValvadexNodeHelper.getContainerRuntime();
        try {
            ValvadexNodeHelper.setPrefix(Paths.get(getClass().getResource("/node-fixture").toURI()).toString());
            ValvadexNodeHelper.setCgroupVersion();
            ValvadexNodeHelper h = ValvadexNodeHelper.getInstance();
            assertEquals("v2", ValvadexNodeHelper.getCgroupMode());
            assertEquals("vm", ValvadexNodeHelper.getNodeVirtualization());
            assertEquals(2, h.GetCPUNum());

            // KubeApiHelper passes the node straight in, null when no node has this name.
            ValvadexNodeHelper.setContainerRuntime(runtime("containerd://1.7.2"));
            ValvadexNodeHelper.setContainerRuntime(null);
            ValvadexNodeHelper.setAllocatableMemory(null);
            assertEquals("containerd://1.7.2", ValvadexNodeHelper.getContainerRuntime());

            // ContainerPodsV3 falls back to one core on this exception.
            ValvadexNodeHelper.setPrefix(empty.toString());
            assertThrows(IOException.class, h::GetCPUNum);
        } finally {
            prefix.set(null, oldPrefix);
            ValvadexNodeHelper.setContainerRuntime(runtime(oldRuntime));
        }
    }
}
