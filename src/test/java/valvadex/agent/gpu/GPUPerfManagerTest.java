/*
 * Feeds two comma-separated GPU lines to GPUPerfManager.parse and checks that each becomes one
 * kube_gpu pack. Index, uuid and name become tags, and the numeric columns become float fields.
 */
package valvadex.agent.gpu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.FloatValue;

class GPUPerfManagerTest {

    private static float field(TagCountPack p, String key) {
        return ((FloatValue) p.fields.get(key)).value;
    }

    @Test
    void eachCsvLineBecomesOnePackWithoutUnsupportedValues() {
        // The asserts place gpu_util in the fourth column, gpu_mem_used in the seventh, gpu_temp
        // in the eighth and gpu_power in the ninth.
        List<TagCountPack> packs = GPUPerfManager.parse(List.of(
                "0, GPU-1a2b, NVIDIA A100-SXM4-40GB, 87, 40, 40960, 16384, 61, 250.75",
                "1, GPU-3c4d, NVIDIA T4, 0, 0, 15360, 0, 35, [N/A]"));

        assertEquals(2, packs.size());
        TagCountPack a = packs.get(0);
        assertEquals("kube_gpu", a.category);
        assertEquals("0", a.getTagString("gpuIndex"));
        assertEquals("NVIDIA A100-SXM4-40GB", a.getTagString("gpuName"));
        assertEquals(87f, field(a, "gpu_util"));
        assertEquals(16384f, field(a, "gpu_mem_used"));
        assertEquals(250.75f, field(a, "gpu_power"));
        TagCountPack b = packs.get(1);
        assertEquals("GPU-3c4d", b.getTagString("gpuUuid"));
        assertEquals(35f, field(b, "gpu_temp"));
        // "[N/A]" isn't stored as zero; the field is left out.
        assertFalse(b.fields.containsKey("gpu_power"));
    }
}
