/*
 * Holds the failure passed to the error callbacks: a readable description, an error category, and
 * the raw server body, which is kept only for non-401 HTTP errors.
 */
package cl.lanrimex.ing.adi.ucursos_api;

public class UcursosError {

    private String description,
            serverResponse;
    private UcursosErrorCodes errorCode;

    public UcursosError(String description, UcursosErrorCodes errorCode) {
        this.description = description;
        this.errorCode = errorCode;
        // Failures with no server reply get an empty body, not null.
        this.serverResponse = "";
    }

    public UcursosError(String description, String serverResponse, UcursosErrorCodes errorCode) {
        this.description = description;
        this.serverResponse = serverResponse;
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public UcursosErrorCodes getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // Only the description appears when logged or concatenated; the code and server body are
        // left out.
        return description;
    }

    public String getServerResponse() {
        return this.serverResponse;
    }
}
