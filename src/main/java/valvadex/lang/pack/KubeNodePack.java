package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * The node counter pack; the counter tasks put the node summary into fields.
 */
public class KubeNodePack extends AbstractPack {
	public MapValue fields = new MapValue();

	@Override
	public short getPackType() {
		return KUBE_NODE;
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeValue(fields);
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		fields = (MapValue) in.readValue();
	}
}
