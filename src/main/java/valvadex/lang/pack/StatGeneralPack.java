/*
 * Columnar stat pack whose type code is given at construction, so one class can serve several pack
 * types. Each column is written as its key, a kind byte, an element count and then the elements.
 * Doubles travel as the long bits from Double.doubleToLongBits and are rebuilt with
 * longBitsToDouble. read mirrors write field by field, so the two must change together.
 */
package valvadex.lang.pack;

import java.util.LinkedHashMap;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.DoubleList;
import valvadex.util.LongList;
import valvadex.util.StringList;

/**
 * Named columns (StringList, DoubleList or LongList) under the pack type it was built with.
 */
public class StatGeneralPack extends AbstractPack {
	private static final byte STRINGS = 1;
	private static final byte DOUBLES = 2;
	private static final byte LONGS = 3;

	private final short packType;
	public String id;
	public long dataStartTime;
	public Map<String, Object> columns = new LinkedHashMap<String, Object>();

	/**
	 * packType is fixed for the pack's life and is what getPackType reports.
	 */
	public StatGeneralPack(short packType) {
		this.packType = packType;
	}

	@Override
	public short getPackType() {
		return packType;
	}

	public void put(String key, StringList v) {
		columns.put(key, v);
	}

	public void put(String key, DoubleList v) {
		columns.put(key, v);
	}

	public void put(String key, LongList v) {
		columns.put(key, v);
	}

	@Override
	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(id);
		out.writeLong(dataStartTime);
		out.writeInt(columns.size());
		for (Map.Entry<String, Object> e : columns.entrySet()) {
			out.writeText(e.getKey());
			Object c = e.getValue();
			if (c instanceof StringList) {
				StringList l = (StringList) c;
				out.writeByte(STRINGS).writeInt(l.size());
				for (int i = 0; i < l.size(); i++) {
					out.writeText(l.get(i));
				}
			} else if (c instanceof DoubleList) {
				DoubleList l = (DoubleList) c;
				out.writeByte(DOUBLES).writeInt(l.size());
				for (int i = 0; i < l.size(); i++) {
					out.writeLong(Double.doubleToLongBits(l.get(i)));
				}
			} else {
				LongList l = (LongList) c;
				out.writeByte(LONGS).writeInt(l.size());
				for (int i = 0; i < l.size(); i++) {
					out.writeLong(l.get(i));
				}
			}
		}
	}

	@Override
	public void read(DataInputX in) {
		super.read(in);
		id = in.readText();
		dataStartTime = in.readLong();
		int n = in.readInt();
		// Decoded columns are added to the existing map, so a repeated key replaces the earlier
		// column while keeping its position.
		for (int c = 0; c < n; c++) {
			String key = in.readText();
			byte kind = in.readByte();
			int size = in.readInt();
			if (kind == STRINGS) {
				StringList l = new StringList();
				for (int i = 0; i < size; i++) {
					l.add(in.readText());
				}
				columns.put(key, l);
			} else if (kind == DOUBLES) {
				DoubleList l = new DoubleList();
				for (int i = 0; i < size; i++) {
					l.add(Double.longBitsToDouble(in.readLong()));
				}
				columns.put(key, l);
			} else {
				LongList l = new LongList();
				for (int i = 0; i < size; i++) {
					l.add(in.readLong());
				}
				columns.put(key, l);
			}
		}
	}
}
