/*
 * Checked exception carrying an HTTP status code and a response body, both also folded into the
 * message as "HTTP code: body".
 */
package app.policy;

public final class HttpException extends Exception {
    public final int code;
    public final String body;

    public HttpException(int code, String body) {
        super("HTTP " + code + ": " + body);
        this.code = code;
        this.body = body;
    }
}
