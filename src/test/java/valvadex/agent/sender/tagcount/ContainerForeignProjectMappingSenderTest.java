/*
 * Checks that container meta tag-count packs are queued under the project of their namespace's
 * licence when ns2licenseMap holds one, and under the agent's own project otherwise. It also
 * checks that the sender only reports an active config once ContainerPodsV3 has collected
 * container tags. The test overwrites state held by shared singletons (the licence map, the tag
 * flag and the meta pack list) and reads the packs back from the agent's request queue through
 * QueuedPacks.
 */
package valvadex.agent.sender.tagcount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvadex.agent.SecurityMaster;
import valvadex.agent.confbase.ConfbaseClient;
import valvadex.agent.counter.task.ContainerPodsV3;
import valvadex.agent.net.QueuedPacks;
import valvadex.agent.processor.ProcessorMeta;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;

class ContainerForeignProjectMappingSenderTest {
    /**
     * These three fields capture the singletons' state when the test instance is created; restore
     * writes them back after each test so later tests see the original values.
     */
    private final MapValue licences = ConfbaseClient.getInstance().ns2licenseMap;
    private final boolean tagInitialized = ContainerPodsV3.ContainerTagInitialized;
    private final List<TagCountPack> metaPacks = ProcessorMeta.getInstance().getContainerMetaTagCountPacks();

    @AfterEach
    void restore() {
        ConfbaseClient.getInstance().ns2licenseMap = licences;
        ContainerPodsV3.ContainerTagInitialized = tagInitialized;
        ProcessorMeta.getInstance().setContainerMetaTagCountPacks(metaPacks);
    }

    @Test
    void onceTagsAreCollectedContainerMetaGoesToItsNamespaceProjectElseToTheAgentsOwn() {
        MapValue shop = new MapValue();
        shop.put("shop", "5150-secret");
        // Only namespace "shop" has a licence. The assertion below expects 5150, the number before
        // the dash, as the pcode of shop's packs.
        ConfbaseClient.getInstance().ns2licenseMap = shop;
        // One pack per case: "web" in shop, which has a licence, and "api" in billing, which has
        // none.
        ProcessorMeta.getInstance().setContainerMetaTagCountPacks(Arrays.asList(meta("shop", "web"), meta("billing", "api")));
        ContainerForeignProjectMappingSender sender = new ContainerForeignProjectMappingSender();

        // the sender's loop skips its ticks until ContainerPodsV3 has collected container tags
        ContainerPodsV3.ContainerTagInitialized = false;
        assertFalse(sender.isActiveConfig());
        ContainerPodsV3.ContainerTagInitialized = true;
        assertTrue(sender.isActiveConfig());
        // Sends the initial packs directly instead of waiting for the sender's loop to tick.
        sender.send(sender.initializePacks());

        Map<String, Long> pcodeByContainer = new TreeMap<String, Long>();
        long deadline = System.currentTimeMillis() + 3000;
        // Polls until both containers are seen or 3 s pass; each drain waits up to 200 ms for a
        // first pack, and packs of other categories are skipped.
        while (pcodeByContainer.size() < 2 && System.currentTimeMillis() < deadline) {
            for (AbstractPack p : QueuedPacks.drain(200)) {
                if (p instanceof TagCountPack && "kube_container_meta".equals(((TagCountPack) p).category)) {
                    pcodeByContainer.put(((TagCountPack) p).getTagString("containerName"), p.pcode);
                }
            }
        }
        assertEquals(5150L, pcodeByContainer.get("web"));
        // With no licence for billing, the pack keeps the agent's own PCODE.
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
