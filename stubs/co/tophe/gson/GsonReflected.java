// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// marks a class that Gson fills by reflection.
package co.tophe.gson;

public interface GsonReflected {
}
