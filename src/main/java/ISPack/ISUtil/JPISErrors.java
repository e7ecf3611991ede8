package ISPack.ISUtil;

/**
 * Error codes of the ImageServer client. No line reads one yet, so it has no members.
 */
public interface JPISErrors {
}
