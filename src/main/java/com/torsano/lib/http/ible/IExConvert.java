/*
 * Converts a string or a byte array into an instance of the given class.
 */
package com.torsano.lib.http.ible;

public interface IExConvert {

    <T> T getString2Cls(String str, Class<T> cls);

    <T> T getByte2Cls(byte[] bytes, Class<T> cls);
}
