/*
 * Marker interface with no members, so implementing it adds nothing.
 */
package com.torsano.lib.http.ible;

public interface IExRedirect {
}
