/*
 * Holds a pod's tag and field values captured before enrichment, so the pod can be serialized
 * either as enriched or as it was before. captureLegacyBundle must run first. It takes detached
 * copies of six tags and three fields, and only the first call takes effect. toBytes copies the
 * pack and retargets it to a project. When enriched is false it puts back exactly the captured
 * values for those keys, and it always clears tagHash.
 */
package valvadex.agent.data;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;

public final class VersionedPodPack extends TagCountPack {
	private static final String[] TAGS = {
			"pod_container_enrichment_version",
			"containerIds",
			"containerIdsCount",
			"containerKeys",
			"containerKeysCount",
			"containerNames"
	};
	private static final String[] FIELDS = {
			"con_state",
			"con_state_detail",
			"kube_state"
	};

	private MapValue legacyTags;
	private MapValue legacyFields;

	public void captureLegacyBundle() {
		if (legacyTags != null) {
			return;
		}
		// Both snapshots go through a write and read of the value, so later changes to the live
		// maps do not alter the captured bundle.
		legacyTags = snapshot(tags, TAGS);
		legacyFields = snapshot(fields, FIELDS);
	}

	public byte[] toBytes(boolean enriched, long targetProject) {
		if (legacyTags == null) {
			throw new IllegalStateException("Pod legacy bundle was not captured");
		}
		// toBytes works on a copy, so the pack itself keeps its pcode, its tags and its
		// enrichment.
		TagCountPack copy = (TagCountPack) new DataInputX(DataOutputX.toBytes(this)).readPack();
		copy.pcode = targetProject;
		if (!enriched) {
			// Example: if containerIds was captured but pod_container_enrichment_version was added
			// later, the output has the captured containerIds and no version tag.
			restore(copy.tags, legacyTags, TAGS);
			restore(copy.fields, legacyFields, FIELDS);
		}
		// tagHash is zeroed on every output, enriched or not.
		copy.tagHash = 0L;
		return DataOutputX.toBytes(copy);
	}

	private static MapValue snapshot(MapValue source, String[] keys) {
		MapValue values = new MapValue();
		for (String key : keys) {
			if (source.containsKey(key)) {
				values.put(key, source.get(key));
			}
		}
		return (MapValue) new DataInputX(
				new DataOutputX().writeValue(values).toByteArray()
		).readValue();
	}

	private static void restore(MapValue target, MapValue original, String[] keys) {
		for (String key : keys) {
			if (original.containsKey(key)) {
				target.put(key, original.get(key));
			} else {
				// A key that was absent at capture is removed, so keys added by enrichment do not
				// leak into the non-enriched output.
				target.remove(key);
			}
		}
	}
}
