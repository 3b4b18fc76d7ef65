/*
 * Builds the Kubernetes client's JSON codec with one extra Gson factory that decodes every
 * container spec as V1ContainerCompat, a V1Container subtype, and encodes each container with the
 * adapter matching its runtime class.
 */
package valvadex.kube;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.kubernetes.client.openapi.JSON;
import io.kubernetes.client.openapi.models.V1Container;

import java.io.IOException;

public final class KubernetesJson {
    private KubernetesJson() {
    }

    public static JSON create() {
        JSON json = new JSON();
        // newBuilder keeps the client's existing Gson configuration and adds the factory on top of
        // it.
        return json.setGson(json.getGson().newBuilder()
                .registerTypeAdapterFactory(new ContainerAdapterFactory())
                .create());
    }

    // Reads every V1Container as V1ContainerCompat so fields unknown to the client model are kept.
    private static final class ContainerAdapterFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Only the exact class is intercepted, so looking up the V1ContainerCompat adapter
            // below cannot re-enter this factory; returning null lets Gson try its other
            // factories.
            if (type.getRawType() != V1Container.class) {
                return null;
            }
            // The delegate skips this factory, so plain V1Container instances are written by the
            // client's normal adapter.
            TypeAdapter<V1Container> legacy = gson.getDelegateAdapter(this, TypeToken.get(V1Container.class));
            TypeAdapter<V1ContainerCompat> compatible = gson.getAdapter(V1ContainerCompat.class);
            return (TypeAdapter<T>) new TypeAdapter<V1Container>() {
                @Override
                public V1Container read(JsonReader in) throws IOException {
                    return compatible.read(in);
                }

                @Override
                public void write(JsonWriter out, V1Container value) throws IOException {
                    if (value instanceof V1ContainerCompat) {
                        compatible.write(out, (V1ContainerCompat) value);
                    } else {
                        legacy.write(out, value);
                    }
                }
            };
        }
    }
}
