package valvadex.agent.util;

import java.util.Map;

import io.kubernetes.client.openapi.models.V1Node;
import valvadex.agent.Configure;
import valvadex.lang.pack.ParamPack;

/**
 * Adds the node's cloud provider, instance type and infrastructure type to the boot pack.
 */
public class CloudPlatformHelper {
	/**
	 * Reads KubeApiHelper.workerNode, or this node through the API when it is not known yet; does
	 * nothing when the node cannot be read.
	 */
	public static void update(ParamPack param) {
		V1Node node = KubeApiHelper.workerNode;
		try {
			node = node != null ? node : KubeApiHelper.getInstance().getNode(Configure.getNodeName());
		} catch (Exception e) {
			ExceptionUtil.ignore(e);
		}
		if (node == null || node.getSpec() == null) {
			return;
		}
		String providerId = node.getSpec().getProviderID();
		Map<String, String> labels = node.getMetadata() == null ? null : node.getMetadata().getLabels();
		String instanceType = labels == null ? null : labels.get("node.kubernetes.io/instance-type");
		// "aws:///us-east-1a/i-0abc" gives provider "aws"
		int scheme = providerId == null ? -1 : providerId.indexOf("://");
		if (scheme > 0) {
			param.put("cloud.provider", providerId.substring(0, scheme));
		}
		if (instanceType != null) {
			param.put("cloud.instance_type", instanceType);
		}
		param.put("infra.type", InfrastructureTypeResolver.resolve(providerId, instanceType));
	}
}
