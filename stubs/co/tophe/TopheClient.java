// Stand-in for the co.tophe HTTP library (the engine the social layer is written on):
// runs requests on the calling thread.
package co.tophe;

public final class TopheClient {
    static CookieManager cookieManager;

    private TopheClient() {
    }

    public static void setCookieManager(CookieManager manager) {
        cookieManager = manager;
    }

    /**
     * Sends the request and returns its parsed answer.
     * @throws SE the parsed error of the server
     */
    public static <T, SE extends ServerException> T parseRequest(TypedHttpRequest<T, SE> request) throws SE, HttpException {
        return new HttpEngine<T, SE>(request, 0).call();
    }
}
