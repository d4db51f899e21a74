// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// base of every error the library throws.
package co.tophe;

public class TopheException extends Exception {

    public TopheException(String message) {
        super(message);
    }

    public TopheException(String message, Throwable cause) {
        super(message, cause);
    }
}
