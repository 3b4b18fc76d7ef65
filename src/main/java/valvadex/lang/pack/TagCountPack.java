/*
 * Tagged counter pack: after the common header it writes category, tagHash, okind, then the tags
 * map and the fields map, and read decodes them in that order. The put overloads go through
 * MapValue, so int values are stored as LongValue and a null string becomes a NullValue. Neither
 * put nor putTag touches tagHash.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * put writes to fields, putTag to tags. tagHash is a cached hash of the tags, 0 when not computed.
 */
public class TagCountPack extends AbstractPack {
	public String category;
	public long tagHash;
	public int okind;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();

	@Override
	public short getPackType() {
		return TAG_COUNT;
	}

	public void put(String key, String v) {
		fields.put(key, v);
	}

	public void put(String key, int v) {
		fields.put(key, v);
	}

	public void put(String key, long v) {
		fields.put(key, v);
	}

	public void put(String key, float v) {
		fields.put(key, v);
	}

	public void put(String key, Value v) {
		fields.put(key, v);
	}

	public void putTag(String key, String v) {
		tags.put(key, v);
	}

	public void putTag(String key, int v) {
		tags.put(key, v);
	}

	public void putTag(String key, long v) {
		tags.put(key, v);
	}

	public String getTagString(String key) {
		// Null when the tag is absent or a NullValue; a numeric tag comes back as its decimal
		// text.
		return tags.getText(key);
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(category);
		out.writeLong(tagHash);
		out.writeInt(okind);
		out.writeValue(tags);
		out.writeValue(fields);
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		category = in.readText();
		tagHash = in.readLong();
		okind = in.readInt();
		// Both maps are replaced by the decoded ones rather than merged.
		tags = (MapValue) in.readValue();
		fields = (MapValue) in.readValue();
	}

	@Override
	public String toString() {
		return "TagCountPack " + category + " tags=" + tags + " fields=" + fields;
	}
}
