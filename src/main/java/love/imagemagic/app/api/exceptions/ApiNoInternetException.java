/*
 * An IOException subtype whose message is the resource string passed to the constructor.
 */
package love.imagemagic.app.api.exceptions;

import java.io.IOException;

public class ApiNoInternetException extends IOException {
    private static final long serialVersionUID = -4945806011569693106L;

    public ApiNoInternetException(String resource) {
        super(resource);
    }
}
