// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// name/value parameters of a request, in the URI query or in the body.
package co.tophe;

public interface HttpParameters {
    void add(String name, String value);

    void add(String name, boolean value);

    void add(String name, long value);

    void add(String name, int value);
}
