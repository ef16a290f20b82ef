/*
 * Stand-in for the Facebook SDK's GraphResponse: the answer of a Graph request, whose JSON the
 * callback receives beside it.
 */
package com.facebook;

public final class GraphResponse {
    GraphResponse() {
    }
}
