// Stand-in for the consent SDK's start-up tasks (an outside service). It runs nothing.
package startup;

public class StartupTasks {
    public static void run() {
    }
}
