/*
 * Holds two integer resource identifiers as shared constants.
 */
package app.resids;

public abstract class ResourceIds {

    public static final int idPrimary = 2131230812;
    public static final int idSecondary = 2131230813;
}
