package app.resources;

/**
 * Each id here is read with getString, so it must name a string resource.
 */
public abstract class ResourceIds {
    // String resource holding the host that notification links open.
    public static int appLabelRes = 2131623981;
}
