/*
 * HTTP verbs the client can send and record in an observation context.
 */
package kd.ai.nova.http.client;

public enum HttpMethod {

    GET,

    POST,

    DELETE
}
