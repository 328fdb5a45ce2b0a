package app.endpoint;

/** A request parsed by ResourceServer: its method, path (with query) and Range header (null when absent). */
public final class HttpRequest {
    public String method;
    public String path;
    public String range;
}
