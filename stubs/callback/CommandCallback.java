/*
 * Stand-in for the Android Browser Helper library's command callback (Maven Central serves only
 * 2.0.0, which lacks it), which the browser hands in with a command. The project calls none of its
 * members.
 */
package callback;

public interface CommandCallback {
}
