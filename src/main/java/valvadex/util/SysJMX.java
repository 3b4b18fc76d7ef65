/*
 * Returns the running JVM's own operating-system process id through ProcessHandle.
 */
package valvadex.util;

public class SysJMX {
    public static long getProcessPID() {
        return ProcessHandle.current().pid();
    }
}
