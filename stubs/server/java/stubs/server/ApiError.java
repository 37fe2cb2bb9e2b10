/*
 * Stand-in for the app's back-end (tests and runs only): not part of the app.
 * An error answer: HTTP status = code, body {"code": code, "description": description}.
 */
package stubs.server;

final class ApiError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    final int code;

    ApiError(int code, String description) {
        super(description);
        this.code = code;
    }
}
