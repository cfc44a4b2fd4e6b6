package ISPack.ISUtil;

/**
 * Marker of the classes that report ISPack errors; the codes they use are the literals and the
 * constants of JPISConstants.
 */
public interface JPISErrors
{
}
