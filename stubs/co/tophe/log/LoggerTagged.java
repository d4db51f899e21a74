// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// a logger whose messages all carry the same tag.
package co.tophe.log;

public interface LoggerTagged {
    int v(String msg);

    int v(String msg, Throwable tr);

    int d(String msg);

    int d(String msg, Throwable tr);

    int i(String msg);

    int i(String msg, Throwable tr);

    int w(String msg);

    int w(String msg, Throwable tr);

    int e(String msg);

    int e(String msg, Throwable tr);

    int wtf(String msg);

    int wtf(String msg, Throwable tr);
}
