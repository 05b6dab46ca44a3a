/*
 * Adds nothing to PrefsUtil; callers reach its static helpers through this name.
 */
package unnamed;

public final class PrefsStore extends PrefsUtil {
}
