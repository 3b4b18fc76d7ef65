/*
 * Forward-only cursor over strings: check hasMoreElements before each nextString call.
 */
package valvadex.util;

public interface StringEnumer {
	boolean hasMoreElements();

	String nextString();
}
