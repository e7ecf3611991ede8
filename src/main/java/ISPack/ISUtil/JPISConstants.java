package ISPack.ISUtil;

/**
 * Constants of the ImageServer client. No line reads one yet, so it has no members.
 */
public interface JPISConstants {
}
