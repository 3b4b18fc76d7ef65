/*
 * Callback taking one value; process may throw any checked exception.
 */
package valvadex.lang;

public interface H1<T> {
	void process(T t) throws Exception;
}
