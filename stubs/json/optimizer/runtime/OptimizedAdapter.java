// Stand-in for the json.optimizer runtime (generated Gson adapters that write numeric field ids):
// marker interface that the generated TypeAdapter classes implement.
package json.optimizer.runtime;

public interface OptimizedAdapter {
}
