package valvadex.agent.sender.tagcount;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import valvadex.agent.SecurityMaster;
import valvadex.agent.confbase.ConfbaseClient;
import valvadex.agent.net.QueuedPacks;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;

class ContainerForeignProjectMappingSenderTest {

    @Test
    void containerMetaGoesToItsNamespaceProjectElseToTheAgentsOwn() {
        MapValue licences = new MapValue();
        licences.put("shop", "5150-secret");
        ConfbaseClient.getInstance().ns2licenseMap = licences;

        new ContainerForeignProjectMappingSender().send(Arrays.asList(meta("shop", "web"), meta("billing", "api")));

        Map<String, Long> pcodeByContainer = new TreeMap<String, Long>();
        long deadline = System.currentTimeMillis() + 3000;
        while (pcodeByContainer.size() < 2 && System.currentTimeMillis() < deadline) {
            for (AbstractPack p : QueuedPacks.drain(200)) {
                if (p instanceof TagCountPack && "kube_container_meta".equals(((TagCountPack) p).category)) {
                    pcodeByContainer.put(((TagCountPack) p).getTagString("containerName"), p.pcode);
                }
            }
        }
        assertEquals(5150L, pcodeByContainer.get("web"));
        assertEquals(SecurityMaster.getInstance().PCODE, pcodeByContainer.get("api"));
    }

    /** A pack as ProcessorMeta builds it. */
    private static TagCountPack meta(String namespace, String containerName) {
        TagCountPack pack = new TagCountPack();
        pack.category = "kube_container_meta";
        pack.putTag("containerName", containerName);
        pack.putTag("podName", containerName + "-0");
        pack.putTag("namespace", namespace);
        return pack;
    }
}
