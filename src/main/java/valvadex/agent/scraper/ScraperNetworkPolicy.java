/*
 * Runs a daemon thread that watches NetworkPolicy objects in all namespaces through a Kubernetes
 * shared informer and forwards each add, update or delete to the network policy event controller.
 * It first waits for configuration init and for the pod list to finish. It then loops: while
 * collection is off it keeps the controller disabled and polls each second, and when collection is
 * on it enables the controller, builds and runs a fresh informer, and polls until shutdown or
 * disable. A failure is logged, the informer is stopped, and a new one is built after a
 * five-second backoff. RuntimeState, InformerFactory and CollectionLifecycle carry the outside
 * dependencies, so the package-private constructor can take substitutes.
 */
package valvadex.agent.scraper;

import io.kubernetes.client.informer.ResourceEventHandler;
import io.kubernetes.client.informer.SharedIndexInformer;
import io.kubernetes.client.informer.SharedInformerFactory;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.NetworkingV1Api;
import io.kubernetes.client.openapi.models.V1NetworkPolicy;
import io.kubernetes.client.openapi.models.V1NetworkPolicyList;
import io.kubernetes.client.util.CallGenerator;
import io.kubernetes.client.util.CallGeneratorParams;
import io.kubernetes.client.util.Config;

import java.util.function.BiConsumer;

import okhttp3.Call;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.networkpolicy.NetworkPolicyEventController;
import valvadex.agent.util.KubernetesAPIHelper;
import valvadex.util.ThreadUtil;

public final class ScraperNetworkPolicy extends Thread {
	private static final String THREAD_NAME = "KubernetesScraperNetworkPolicy";
	private static final int POD_CACHE_WAIT_MILLIS = 200;
	private static final int ACTIVE_CHECK_MILLIS = 1000;
	private static final int RETRY_BACKOFF_MILLIS = 5000;

	/**
	 * Set at most once, under the class lock taken by getInstance.
	 */
	private static ScraperNetworkPolicy instance;

	private final RuntimeState runtimeState;
	private final InformerFactory informerFactory;
	private final CollectionLifecycle collectionLifecycle;

	private ScraperNetworkPolicy() {
		this(productionRuntimeState(), productionInformerFactory(), productionCollectionLifecycle());
	}

	ScraperNetworkPolicy(RuntimeState runtimeState, InformerFactory informerFactory,
			CollectionLifecycle collectionLifecycle) {
		this.runtimeState = runtimeState;
		this.informerFactory = informerFactory;
		this.collectionLifecycle = collectionLifecycle;
	}

	/**
	 * The first call creates, names and starts the thread as a daemon, so it does not keep the JVM
	 * alive; later calls return that same thread.
	 */
	public static synchronized ScraperNetworkPolicy getInstance() {
		if (instance == null) {
			instance = new ScraperNetworkPolicy();
			instance.setName(THREAD_NAME);
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public void run() {
		runtimeState.awaitInitialization();
		// The controller starts disabled so it accepts no events before an informer exists.
		collectionLifecycle.setCollectionEnabled(false);

		// Shutdown also ends this wait, so the thread can exit before the pod list ever finishes.
		while (!runtimeState.isShutdown() && !runtimeState.isPodCacheReady()) {
			runtimeState.sleep(POD_CACHE_WAIT_MILLIS);
		}

		while (!runtimeState.isShutdown()) {
			if (!runtimeState.isCollectionEnabled()) {
				collectionLifecycle.setCollectionEnabled(false);
				runtimeState.sleep(ACTIVE_CHECK_MILLIS);
				continue;
			}

			collectionLifecycle.setCollectionEnabled(true);
			SharedIndexInformer<V1NetworkPolicy> informer = null;
			boolean lifecycleStopped = false;
			try {
				informer = informerFactory.create();
				informer.run();
				// Reached once run returns; polls each second and leaves only on shutdown or when
				// collection is turned off.
				while (!runtimeState.isShutdown() && runtimeState.isCollectionEnabled()) {
					runtimeState.sleep(ACTIVE_CHECK_MILLIS);
				}
				lifecycleStopped = true;
			} catch (Throwable th) {
				Logger.println(THREAD_NAME, th);
			} finally {
				// After a thrown error with collection still on and no shutdown, the controller
				// stays enabled and only the informer is rebuilt after the backoff.
				if (lifecycleStopped || runtimeState.isShutdown() || !runtimeState.isCollectionEnabled()) {
					collectionLifecycle.setCollectionEnabled(false);
				}
				// The informer is null when create threw, and stopInformer skips it.
				stopInformer(informer);
			}

			// Backoff only applies when the loop will retry; after a normal stop one of these
			// checks is already false. Example: a failing create waits 5000 ms before the next
			// attempt.
			if (!runtimeState.isShutdown() && runtimeState.isCollectionEnabled()) {
				runtimeState.sleep(RETRY_BACKOFF_MILLIS);
			}
		}

		collectionLifecycle.setCollectionEnabled(false);
	}

	/**
	 * Flags are read live on each call, so configuration changes take effect at the next poll.
	 */
	private static RuntimeState productionRuntimeState() {
		final Configure conf = Configure.getInstance();
		final KubernetesAPIHelper helper = KubernetesAPIHelper.getInstance();
		return new RuntimeState() {
			public void awaitInitialization() {
				conf.waitForInit();
			}

			public boolean isShutdown() {
				return conf.shutdown;
			}

			public boolean isCollectionEnabled() {
				return conf.collect_network_policy_enabled;
			}

			public boolean isPodCacheReady() {
				return helper.isListAllPodFinished();
			}

			public void sleep(long millis) {
				ThreadUtil.sleep(millis);
			}
		};
	}

	private static InformerFactory productionInformerFactory() {
		return new InformerFactory() {
			public SharedIndexInformer<V1NetworkPolicy> create() throws Exception {
				ApiClient watchClient = Config.fromCluster();
				// A read timeout of 0 means no timeout, so long-running watch calls are not cut
				// off by the client.
				watchClient.setReadTimeout(0);
				final NetworkPolicyEventController controller = NetworkPolicyEventController.getInstance();
				return createInformer(watchClient, new BiConsumer<String, V1NetworkPolicy>() {
					public void accept(String eventType, V1NetworkPolicy policy) {
						controller.onPolicyEvent(eventType, policy);
					}
				});
			}
		};
	}

	private static CollectionLifecycle productionCollectionLifecycle() {
		return new CollectionLifecycle() {
			public void setCollectionEnabled(boolean enabled) {
				NetworkPolicyEventController.getInstance().setCollectionEnabled(enabled);
			}
		};
	}

	/**
	 * Errors from stop are logged and not rethrown, so the retry loop keeps running.
	 */
	private static void stopInformer(SharedIndexInformer<V1NetworkPolicy> informer) {
		if (informer == null) {
			return;
		}
		try {
			informer.stop();
		} catch (Throwable th) {
			Logger.println(THREAD_NAME, th);
		}
	}

	static SharedIndexInformer<V1NetworkPolicy> createInformer(ApiClient watchClient,
			final BiConsumer<String, V1NetworkPolicy> eventConsumer) {
		final NetworkingV1Api api = new NetworkingV1Api(watchClient);
		SharedInformerFactory factory = new SharedInformerFactory(watchClient);
		// The generator passes resourceVersion, timeoutSeconds and watch from params, so one call
		// serves both list and watch; a resync period of 0 turns off periodic resync.
		SharedIndexInformer<V1NetworkPolicy> networkPolicyInformer = factory.sharedIndexInformerFor(
				new CallGenerator() {
					public Call generate(CallGeneratorParams params) throws ApiException {
						return api.listNetworkPolicyForAllNamespacesCall(false, null, null, null, null, null,
								params.resourceVersion, null, params.timeoutSeconds, params.watch, null);
					}
				}, V1NetworkPolicy.class, V1NetworkPolicyList.class, 0L);
		networkPolicyInformer.addEventHandler(new ResourceEventHandler<V1NetworkPolicy>() {
			public void onAdd(V1NetworkPolicy policy) {
				eventConsumer.accept("ADDED", policy);
			}

			// Only the new state is forwarded; the old one is dropped.
			public void onUpdate(V1NetworkPolicy oldPolicy, V1NetworkPolicy newPolicy) {
				eventConsumer.accept("MODIFIED", newPolicy);
			}

			// Forwarded as DELETED whether or not the final state was known.
			public void onDelete(V1NetworkPolicy policy, boolean deletedFinalStateUnknown) {
				eventConsumer.accept("DELETED", policy);
			}
		});
		return networkPolicyInformer;
	}

	interface RuntimeState {
		void awaitInitialization();

		boolean isShutdown();

		boolean isCollectionEnabled();

		boolean isPodCacheReady();

		void sleep(long millis);
	}

	interface InformerFactory {
		SharedIndexInformer<V1NetworkPolicy> create() throws Exception;
	}

	interface CollectionLifecycle {
		void setCollectionEnabled(boolean enabled);
	}
}
