/*
 * One place an update can be downloaded from, and the label of the route it takes ("lan",
 * "tunnel", ...).
 */
package app.bridge;

public final class MirrorSource {
    public final String url;
    public final String via;

    public MirrorSource(String url, String via) {
        this.url = url;
        this.via = via;
    }
}
