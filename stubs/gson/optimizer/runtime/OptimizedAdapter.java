// Stand-in for the gson.optimizer runtime (generated Gson adapters that write numeric field ids):
// marker interface that the generated TypeAdapter classes implement.
package gson.optimizer.runtime;

public interface OptimizedAdapter {
}
