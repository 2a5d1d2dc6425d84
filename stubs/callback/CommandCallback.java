/*
 * Stand-in for the Android Browser Helper library's command callback (served by no registry
 * here), which the browser hands in with a command. The project calls none of its members.
 */
package callback;

public interface CommandCallback {
}
