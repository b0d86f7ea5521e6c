/*
 * Supplies a request token; a null token makes VideoRequests fail without calling the server.
 */
package app.api.model;

public interface TokenProvider
{
    String token();
}
