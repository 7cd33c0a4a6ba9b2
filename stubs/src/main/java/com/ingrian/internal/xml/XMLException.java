// Stands in for the key manager's client library (com.ingrian.*): written for this project from its
// callers, not the vendor's code. Only the members the project calls are here.
package com.ingrian.internal.xml;

/** Unchecked: the stand-in never parses XML, so nothing throws it. */
public class XMLException extends RuntimeException {
}
