/*
 * Parameter pack: an int id and a MapValue of named values follow the common header. The put
 * overloads go through MapValue, so a repeated key replaces its value, and toFormatString gives
 * one key=value per line after the id.
 */
package valvadex.lang.pack;

import java.util.Enumeration;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.StringKeyLinkedMap.StringKeyLinkedEntry;

/**
 * Named parameters; map holds them in put order.
 */
public class ParamPack extends AbstractPack {
	public int id;
	public MapValue map = new MapValue();

	@Override
	public short getPackType() {
		return PARAM;
	}

	public void put(String key, String v) {
		map.put(key, v);
	}

	public void put(String key, long v) {
		map.put(key, v);
	}

	public void put(String key, Value v) {
		map.put(key, v);
	}

	public String toFormatString() {
		StringBuilder sb = new StringBuilder("ParamPack id=").append(id);
		Enumeration<StringKeyLinkedEntry<Value>> en = map.entries();
		while (en.hasMoreElements()) {
			StringKeyLinkedEntry<Value> e = en.nextElement();
			sb.append('\n').append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeInt(id);
		out.writeValue(map);
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		id = in.readInt();
		// Replaces map with the decoded one rather than merging, so values put before read are
		// lost.
		map = (MapValue) in.readValue();
	}
}
