// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// the data of an answer could not be turned into the expected type.
package co.tophe.parser;

public class ParserException extends Exception {
    private final String sourceData;

    public ParserException(String message, Throwable cause, String sourceData) {
        super(message, cause);
        this.sourceData = sourceData;
    }

    /** The text that failed to parse, when it was read. */
    public String getSourceData() {
        return sourceData;
    }
}
