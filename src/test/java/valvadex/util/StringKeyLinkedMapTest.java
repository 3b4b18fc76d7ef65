package valvadex.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StringKeyLinkedMapTest {

    @Test
    void internStoresWhatCreateGivesButNotNull() {
        StringKeyLinkedMap<String> m = new StringKeyLinkedMap<String>() {
            @Override
            protected String create(String key) {
                return key.startsWith("x") ? null : key.toUpperCase();
            }
        };
        assertEquals("AB", m.intern("ab"));
        m.put("ab", "kept");
        assertEquals("kept", m.intern("ab"));
        assertNull(m.intern("xy"));
        assertFalse(m.containsKey("xy"));
        assertNull(new StringKeyLinkedMap<String>().intern("a"));
    }

    @Test
    void setMaxEvictsTheOldestAndReplaceKeepsPosition() {
        StringKeyLinkedMap<Integer> m = new StringKeyLinkedMap<Integer>().setMax(2);
        m.put("a", 1);
        m.put("b", 2);
        assertEquals(1, m.put("a", 10));
        m.put("c", 3);
        assertArrayEquals(new String[] { "b", "c" }, m.keyArray());
        assertArrayEquals(new Integer[] { 2, 3 }, m.valueArray(new Integer[0]));
        StringEnumer keys = m.keys();
        assertEquals("b", keys.nextString());
        assertEquals(2, m.remove("b"));
        assertNull(m.remove("b"));
        assertEquals(1, m.size());
    }
}
