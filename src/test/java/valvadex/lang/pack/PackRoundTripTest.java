package valvadex.lang.pack;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import valvadex.agent.data.VersionedPodPack;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.ListValue;
import valvadex.util.DoubleList;
import valvadex.util.StringList;

class PackRoundTripTest {

    private static AbstractPack copy(AbstractPack p) {
        AbstractPack c = new DataInputX(DataOutputX.toBytes(p)).readPack();
        assertNotSame(p, c);
        assertEquals(p.getClass(), c.getClass());
        assertArrayEquals(DataOutputX.toBytes(p), DataOutputX.toBytes(c));
        return c;
    }

    private static void stamp(AbstractPack p) {
        p.pcode = 11;
        p.oid = -3;
        p.onode = 4;
        p.time = 1_700_000_000_000L;
    }

    @Test
    void packsReadBackAsSeparateEqualCopies() {
        TagCountPack t = new TagCountPack();
        stamp(t);
        t.category = "pod";
        t.okind = 6;
        t.tagHash = 99;
        t.putTag("podUid", "u1");
        t.putTag("onode", 4);
        t.put("state", 'r');
        t.put("cpu", 0.5f);
        t.put("ids", new ListValue().add("c1").add((String) null));
        TagCountPack tc = (TagCountPack) copy(t);
        assertEquals(114L, tc.fields.getLong("state"));
        tc.putTag("podUid", "u2");
        tc.pcode = 12;
        assertEquals("u1", t.getTagString("podUid"));
        assertEquals(11, t.pcode);

        ParamPack p = new ParamPack();
        stamp(p);
        p.id = 2;
        p.put("license.pcode", 1234L);
        p.put("ready", new BooleanValue(true));
        ParamPack pc = (ParamPack) copy(p);
        pc.put("license.pcode", "x");
        assertEquals(1234L, p.map.getLong("license.pcode"));

        TextPack x = new TextPack();
        stamp(x);
        x.records.add(new TextPack.TextRec((byte) 1, 5, "select 1"));
        x.records.add(new TextPack.TextRec((byte) 2, 6, new TextPack.SqlParam(0, new byte[] { 1 }, new byte[] { 2, 3 })));
        TextPack xc = (TextPack) copy(x);
        assertEquals("", xc.records.get(1).text);
        xc.records.clear();
        assertEquals(2, x.records.size());

        KubeNodePack k = new KubeNodePack();
        stamp(k);
        k.fields.put("cpu_cores", 8);
        assertEquals(8L, ((KubeNodePack) copy(k)).fields.getLong("cpu_cores"));

        StatGeneralPack s = new StatGeneralPack((short) 2321);
        s.id = "apiserver";
        StringList names = new StringList();
        names.add("GET");
        DoubleList counts = new DoubleList();
        counts.add(2.5);
        s.put("verb", names);
        s.put("count", counts);
        assertEquals(2321, copy(s).getPackType());
    }

    @Test
    void versionedPodPackReadsBackAsTagCountPack() {
        VersionedPodPack v = new VersionedPodPack();
        v.category = "pod";
        v.putTag("containerIds", "c1");
        v.captureLegacyBundle();
        v.putTag("containerIds", "c1,c2");
        AbstractPack c = new DataInputX(v.toBytes(false, 42)).readPack();
        assertEquals(TagCountPack.class, c.getClass());
        assertEquals(42, c.pcode);
        assertEquals("c1", ((TagCountPack) c).getTagString("containerIds"));
    }
}
