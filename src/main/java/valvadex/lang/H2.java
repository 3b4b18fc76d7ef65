/*
 * Callback taking two values; process may throw any checked exception.
 */
package valvadex.lang;

public interface H2<A, B> {
	void process(A a, B b) throws Exception;
}
