package valvadex.lang.pack;

public class KubeNodePack extends AbstractPack {
	@Override
	public short getPackType() {
		return KUBE_NODE;
	}
}
