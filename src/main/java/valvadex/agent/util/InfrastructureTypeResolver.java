/*
 * Maps a node's provider ID scheme and instance type to "baremetal", "vm" or "unknown", and
 * returns "unknown" for any missing or unrecognised input.
 */
package valvadex.agent.util;

import java.util.Locale;

public final class InfrastructureTypeResolver {
	private InfrastructureTypeResolver() {
	}

	public static String resolve(String providerId, String instanceType) {
		if (providerId == null) {
			return "unknown";
		}

		String normalizedProviderId = providerId.trim().toLowerCase(Locale.ROOT);
		int schemeEnd = normalizedProviderId.indexOf("://");
		if (schemeEnd <= 0) {
			return "unknown";
		}

		String provider = normalizedProviderId.substring(0, schemeEnd);
		// These schemes are decided before the instance type is checked, so they need no type.
		if ("metal3".equals(provider) || "baremetal".equals(provider)) {
			return "baremetal";
		}

		if (instanceType == null || instanceType.trim().isEmpty()) {
			return "unknown";
		}

		String normalizedInstanceType = instanceType.trim().toLowerCase(Locale.ROOT);
		if ("aws".equals(provider)) {
			// Example: "m5.metal" gives baremetal and "m5.large" gives vm.
			return normalizedInstanceType.endsWith(".metal") ? "baremetal" : "vm";
		}
		if ("oci".equals(provider)) {
			// OCI types with neither prefix fall through to unknown.
			if (normalizedInstanceType.startsWith("bm.")) {
				return "baremetal";
			}
			if (normalizedInstanceType.startsWith("vm.")) {
				return "vm";
			}
		}

		return "unknown";
	}
}
